package unnamed;

import java.util.Map;

/**
 * Stand-in for the engine's method channel: a name on the messenger and the handler that answers
 * the calls sent to it.
 */
public final class NamedChannel {
    private final EngineExecutor.Messenger messenger;
    private final String name;

    public NamedChannel(EngineExecutor.Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setCallHandler(CallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    public interface CallHandler {
        void onMethodCall(Call call, Result result);
    }

    public interface Result {
        void success(Object value);

        void notImplemented();
    }

    public static final class Call {
        public final String method;
        private final Map<String, Object> arguments;

        Call(String method, Map<String, Object> arguments) {
            this.method = method;
            this.arguments = arguments;
        }

        public Object argument(String key) {
            return arguments == null ? null : arguments.get(key);
        }
    }
}
