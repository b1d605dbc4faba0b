/*
 * Presents a kernel Feature as an Application, with identifier and version taken either from the
 * feature's own name and version or from the values supplied at install. start, stop, uninstall
 * and getState each enter the kernel context and then act on the feature returned by getModule().
 */
package com.bravetor.wadapps.kf;

import ej.kf.Feature;
import ej.kf.Kernel;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationOperationException;

import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;

class FeatureApplication extends FeatureApplicationCommon {
    private final Logger logger = Logger.getLogger(FeatureApplication.class.getName());

    /**
     * Set only by the constructors and returned unchanged by getIdentifier and getVersion.
     */
    String featureId;
    String featureVersion;

    FeatureApplication(Feature feature) {
        super(feature);
        this.featureId = feature.getName();
        this.featureVersion = feature.getVersion();
        this.logger.info("new FeatureApplication : " + this.featureId + " " + this.featureVersion);
    }

    FeatureApplication(Feature feature, String featureId, String featureVersion) {
        super(feature);
        this.featureId = featureId;
        this.featureVersion = featureVersion;
        this.logger.info("new FeatureApplication : " + this.featureId + " " + this.featureVersion);

    }

    @Override
    public String getIdentifier() {
        return this.featureId;
    }

    @Override
    public String getVersion() {
        return this.featureVersion;
    }

    @Override
    public void start(IProgressMonitor monitor) throws IllegalStateException, ApplicationOperationException {
        Kernel.enter();
        getModule().start();
    }

    @Override
    public void stop() throws IllegalStateException, ApplicationOperationException {
        // Stopping is refused when the calling context is owned by this feature itself; an
        // AssertionError is thrown and the feature is not stopped.
        if (Kernel.getContextOwner().equals(getModule())) {
            throw new AssertionError("Known-limitation: WI19706");
        }

        Kernel.enter();
        stopFeature();
    }

    @Override
    public void uninstall() throws IllegalStateException, ApplicationOperationException {
        Kernel.enter();
        Kernel.uninstall(getModule());
    }

    @Override
    public Application.State getState() {
        Kernel.enter();
        // The Kernel feature state is mapped to Application.State by the inherited convert method.
        return convert(getModule().getState());
    }
}
