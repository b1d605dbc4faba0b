/*
 * Maps each KF feature to its application wrapper and fixes the install path that subclasses
 * complete. installApplication lets the subclass turn the wrapped stream into a command stream,
 * reads the identifier and version from its head, and hands that same stream, now past the header,
 * to installSignedFeature. getApplications builds wrappers lazily for every feature the Kernel
 * reports as loaded. The package-private accessors let other classes of the package register, look
 * up or drop a wrapper, all through the one concurrent map.
 */
package com.bravetor.wadapps.kf;

import ej.kf.Feature;
import ej.kf.Kernel;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationOperationException;
import ej.wadapps.admin.ApplicationsManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Common part of the KF {@link ApplicationsManager}: keeps the application of each feature.
 */
public abstract class ApplicationsManagerKFCommon implements ApplicationsManager {
    /**
     * Shared by getApplications and the package accessors; a ConcurrentHashMap accepts no null key
     * or value.
     */
    private final Map<Feature, ModuleApplication<?>> applications = new ConcurrentHashMap<>();

    /**
     * Installs the application of a wrapped install command.
     */
    public void installApplication(InputStream wrappedCommandInputStream, boolean persistent, int streamLength,
            IProgressMonitor monitor) throws IOException, ApplicationOperationException {
        InputStream commandInputStream = preProcessWrappedCommand(wrappedCommandInputStream, persistent,
                streamLength, monitor);
        // Arguments are evaluated left to right, so the metadata constructor consumes the
        // identifier and version before installSignedFeature reads the rest of the stream.
        installSignedFeature(new InstallCommandMetadata(commandInputStream), commandInputStream);
    }

    /**
     * @return the application of every feature loaded in the Kernel.
     */
    public List<Application> getApplications() {
        Kernel.enter();
        List<Application> list = new ArrayList<>();
        for (Feature feature : Kernel.getAllLoadedFeatures()) {
            // A feature that already has a wrapper keeps it; otherwise createFeatureApplication
            // builds one and stores it, so repeated calls return the same object for the same
            // feature.
            list.add(this.applications.computeIfAbsent(feature, this::createFeatureApplication));
        }
        return list;
    }

    ModuleApplication<?> getApplication(Feature feature) {
        // Gives null when no wrapper has been stored for the feature.
        return this.applications.get(feature);
    }

    void putApplication(Feature feature, ModuleApplication<?> application) {
        this.applications.put(feature, application);
    }

    void removeModule(Feature feature) {
        // If the feature is still loaded, the next getApplications call builds a fresh wrapper for
        // it.
        this.applications.remove(feature);
    }

    /**
     * Returns the stream that the identifier, version and signed command are then read from.
     */
    protected abstract InputStream preProcessWrappedCommand(InputStream wrappedCommandInputStream,
            boolean persistent, int streamLength, IProgressMonitor monitor) throws IOException;

    protected abstract void installSignedFeature(InstallCommandMetadata installCommandMetadata,
            InputStream commandInputStream) throws IOException, ApplicationOperationException;

    public abstract ModuleApplication<?> installUnsignedFeature(InputStream inputStream, String applicationIdentifier,
            String applicationVersion) throws IOException, ApplicationOperationException;

    protected abstract FeatureApplicationCommon createFeatureApplication(Feature feature);
}
