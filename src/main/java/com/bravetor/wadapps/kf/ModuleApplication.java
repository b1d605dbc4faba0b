package com.bravetor.wadapps.kf;

import ej.kf.Feature;
import ej.wadapps.admin.Application;

/**
 * An application backed by a module of the Kernel.
 */
public abstract class ModuleApplication<T> implements Application {
    private final T module;

    protected ModuleApplication(T module) {
        this.module = module;
    }

    public T getModule() {
        return this.module;
    }

    /** @return whether this change of the module's state must be told to the listeners. */
    public abstract boolean notifyApplicationState(Feature.State state, Feature.State previousState);
}
