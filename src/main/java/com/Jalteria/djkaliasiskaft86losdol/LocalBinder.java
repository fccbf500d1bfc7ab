package com.Jalteria.djkaliasiskaft86losdol;

import android.os.Binder;

/**
 * Hands a bound service within this process back to the component that bound it.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
