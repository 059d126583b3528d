package com.galvedor.server.upload;

import com.galvedor.timeout.ITimerEngine;

/**
 * Timeout queue based on a timer engine.
 */
public final class TimerEngineTimeouts implements ITimeouts {

    private final ITimerEngine engine;

    /**
     * Initialises.
     * @param engine Timer engine used by the manager.
     */
    public TimerEngineTimeouts(ITimerEngine engine) {
        if (engine == null) {
            throw new NullPointerException("engine");
        }
        this.engine = engine;
    }

    @Override
    public IHandle schedule(long delayMilliseconds, String label, Runnable task) {
        if (task == null) {
            throw new NullPointerException("task");
        }
        // A negative delay is clamped to zero; the returned handle cancels the engine registration
        // through a method reference.
        return engine.registerTimeout(Math.max(0L, delayMilliseconds), label, task::run)::cancel;
    }

}
