package com.mirenix.salimbahananjuz30;

import android.os.Binder;

/**
 * The Binder a service returns from onBind, handing the service itself to the client that bound.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
