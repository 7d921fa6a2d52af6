package io.flutter.embedding.engine;

import unnamed.EngineExecutor;

/**
 * Stand-in for the embedded engine, which cannot run here. It only holds the executor whose
 * messenger carries the channel calls.
 */
public final class a {
    public final EngineExecutor c = new EngineExecutor();
}
