package com.bellaro.ApplaudeSounds;

/** The LocalBinder a service hands to its clients from onBind. */
public class ServiceBinder<T> extends LocalBinder<T> {

    public ServiceBinder(T service) {
        super(service);
    }
}
