package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the engine's executor. Its messenger keeps each channel's handler under its name
 * and lets the screens' side send a call and get back what the handler answered.
 */
public final class EngineExecutor {
    public final Messenger messenger = new Messenger();

    public static final class Messenger {
        /** The reply to a method that no handler implements. */
        public static final Object NOT_IMPLEMENTED = new Object() {
            @Override
            public String toString() {
                return "not implemented";
            }
        };

        final Map<String, NamedChannel.CallHandler> handlers = new HashMap<>();

        public Object send(String channel, String method, Map<String, Object> arguments) {
            Object[] reply = {NOT_IMPLEMENTED};
            NamedChannel.CallHandler handler = handlers.get(channel);
            if (handler != null) {
                handler.onMethodCall(new NamedChannel.Call(method, arguments), new NamedChannel.Result() {
                    @Override
                    public void success(Object value) {
                        reply[0] = value;
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = NOT_IMPLEMENTED;
                    }
                });
            }
            return reply[0];
        }
    }
}
