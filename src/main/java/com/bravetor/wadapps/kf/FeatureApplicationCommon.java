/*
 * Wraps a Kernel feature as an application, folding the feature's four states onto the
 * application's three and deciding which feature changes reach listeners.
 */
package com.bravetor.wadapps.kf;

import ej.kf.Feature;
import ej.wadapps.admin.Application;

/**
 * An application backed by a Kernel {@link Feature}.
 */
abstract class FeatureApplicationCommon extends ModuleApplication<Feature> {

    FeatureApplicationCommon(Feature feature) {
        super(feature);
    }

    void stopFeature() {
        getModule().stop();
    }

    static Application.State convert(Feature.State state) {
        return switch (state) {
        case STARTED -> Application.State.STARTED;
        case UNINSTALLED -> Application.State.UNINSTALLED;
        // STOPPED and INSTALLED both become INSTALLED.
        default -> Application.State.INSTALLED;
        };
    }

    @Override
    public boolean notifyApplicationState(Feature.State state, Feature.State previousState) {
        // Feature.stop goes STARTED to STOPPED (told, since STARTED differs from INSTALLED), then
        // STOPPED to INSTALLED (not told), so a stop is reported once.
        return convert(state) != convert(previousState);
    }
}
