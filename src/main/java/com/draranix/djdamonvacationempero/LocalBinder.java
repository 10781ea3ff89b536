package com.draranix.djdamonvacationempero;

import android.os.Binder;

/**
 * Binder for clients in the same process: it hands them the bound service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(final T service) {
        this.service = service;
    }

    /**
     * Returns the same instance each time, so the client calls the service directly.
     */
    public T getService() {
        return service;
    }
}
