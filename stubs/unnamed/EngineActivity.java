package unnamed;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the engine's host activity. It creates the engine, keeps it where the start can
 * reach it, and hands it to configureEngine.
 */
public class EngineActivity extends Activity {
    public io.flutter.embedding.engine.a engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new io.flutter.embedding.engine.a();
        configureEngine(engine);
    }

    public void configureEngine(io.flutter.embedding.engine.a engine) {
    }
}
