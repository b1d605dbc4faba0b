/*
 * Installs kernel features from signed or unsigned streams, wraps each resulting Feature in a
 * FeatureApplication, records the mapping with putApplication and announces the new application to
 * lifecycle listeners on an executor thread. Each added ApplicationLifecycleListener is wrapped in
 * a FeatureStateListenerKFDefault and registered with the Kernel, so that later feature state
 * changes reach it. The manager also listens to the Kernel itself and drops the module mapping
 * when a feature becomes UNINSTALLED. The listener list is shared between the synchronized add and
 * remove methods and the notification task, which copies it under the same monitor.
 */
package com.bravetor.wadapps.kf;

import com.bravetor.security.command.InvalidCommandFormatException;
import com.bravetor.security.command.InvalidSignatureException;

import ej.components.dependencyinjection.ServiceLoaderFactory;
import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.FeatureStateListener;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;
import ej.kf.Kernel;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationLifecycleListener;
import ej.wadapps.admin.ApplicationOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Concrete implementation of {@link ej.wadapps.admin.ApplicationsManager} for BRAVETOR Platform (KF version).
 */
public class ApplicationsManagerKFDefault extends ApplicationsManagerKFCommon implements FeatureStateListener {
    private final Logger logger = Logger.getLogger(ApplicationsManagerKFDefault.class.getName());

    /**
     * Wrappers for registered lifecycle listeners, guarded by this manager's monitor; add removes
     * earlier wrappers first, so each listener instance has at most one wrapper here.
     */
    private final List<FeatureStateListenerKFDefault> listeners = new ArrayList<>(2);

    /**
     * Runs new-application notifications off the installing thread; the constructor refuses to
     * finish without one.
     */
    private final Executor executor;

    /**
     * Adapts Kernel feature callbacks to an ApplicationLifecycleListener, forwarding only features
     * that have a registered application.
     */
    private final class FeatureStateListenerKFDefault implements FeatureStateListener {
        final ApplicationLifecycleListener appLifecycleListener;
        private final Logger logger = Logger.getLogger(FeatureStateListenerKFDefault.class.getName());

        private FeatureStateListenerKFDefault(ApplicationLifecycleListener appLifecycleListener) {
            this.appLifecycleListener = appLifecycleListener;
        }

        @Override
        public void stateChanged(Feature feature, Feature.State previousState) {
            logger.finer("feature :: " + feature + " : " + feature.getState());
            ModuleApplication<?> application = getApplication(feature);
            logger.finer("application :: " + application + " : " +
                    (application != null && application.notifyApplicationState(feature.getState(), previousState)));
            // A change is forwarded only when notifyApplicationState reports one; features with no
            // mapped application are ignored.
            if (application != null && application.notifyApplicationState(feature.getState(), previousState)) {
                this.appLifecycleListener.stateChanged(application);
            }
        }
    }

    /**
     * Constructor.
     */
    public ApplicationsManagerKFDefault() {
        // Registering the manager lets stateChanged see UNINSTALLED transitions and remove the
        // matching module.
        Kernel.addFeatureStateListener(this);

        // retrieve executor from the service loader
        this.executor = ServiceLoaderFactory.getServiceLoader().getService(Executor.class);
        // fireApplication depends on this executor, so a missing service fails construction with a
        // RuntimeException.
        if (this.executor == null) {
            throw new RuntimeException("Cannot find an implementation of " + Executor.class);
        }
    }

    @Override
    protected InputStream preProcessWrappedCommand(InputStream wrappedCommandInputStream, boolean persistent,
            int streamLength, IProgressMonitor monitor) throws IOException {
        this.logger.finest("Command preProcessed (persistent: " + persistent + ", streamLength: " + streamLength + ")");
        // The stream is passed through unchanged; persistent and streamLength are only logged.
        return wrappedCommandInputStream;
    }

    @Override
    protected void installSignedFeature(final InstallCommandMetadata installCommandMetadata,
            InputStream commandInputStream) throws IOException, ApplicationOperationException {
        String applicationIdentifier = installCommandMetadata.getAppId();
        String applicationVersion = installCommandMetadata.getAppVersion();
        this.logger.finer("Installing signed feature " + applicationIdentifier + " " + applicationVersion);
        // Entering the kernel context before installing makes the kernel the context owner for the
        // install and for the objects created afterwards.
        Kernel.enter();
        try {
            Feature feature = SignedCommandHelper.install(commandInputStream);
            // The strings are copied after Kernel.enter(), so the stored identifier and version
            // are instances created in the kernel context and are not the caller's own objects.
            applicationIdentifier = new String(applicationIdentifier);
            applicationVersion = new String(applicationVersion);
            ModuleApplication<?> featureApp = new FeatureApplication(feature, applicationIdentifier, applicationVersion);
            // The mapping is stored before the notification is queued.
            putApplication(feature, featureApp);
            fireApplication(featureApp);
        } catch (InvalidFormatException | AlreadyLoadedFeatureException | IncompatibleFeatureException
                | InvalidSignatureException | InvalidCommandFormatException e) {
            // Format, compatibility, duplicate-load, signature and command-format failures all
            // surface as a single ApplicationOperationException.
            throw new ApplicationOperationException(e);
        }
    }

    /**
     * Same flow as the signed path, but the stream goes straight to Kernel.install with no
     * signature check, and the new application is returned to the caller.
     */
    @Override
    public ModuleApplication<?> installUnsignedFeature(InputStream inputStream, String applicationIdentifier,
            String applicationVersion)
            throws IOException, ApplicationOperationException, UnsupportedOperationException, SecurityException {
        Kernel.enter();
        try {
            Feature feature = Kernel.install(inputStream);
            applicationIdentifier = new String(applicationIdentifier);
            applicationVersion = new String(applicationVersion);
            ModuleApplication<?> featureApp = new FeatureApplication(feature, applicationIdentifier, applicationVersion);
            putApplication(feature, featureApp);
            fireApplication(featureApp);
            return featureApp;
        } catch (InvalidFormatException | IncompatibleFeatureException | AlreadyLoadedFeatureException e) {
            throw new ApplicationOperationException(e);
        }
    }

    /**
     * Notification is asynchronous: the method returns before listeners run, and listeners added
     * after the snapshot is taken miss this event.
     */
    void fireApplication(final Application application) {
        Kernel.enter();
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                FeatureStateListenerKFDefault[] listeners;
                // The snapshot is taken under the manager's monitor, the same one held by the add
                // and remove methods, so the copy never sees a half-modified list; callbacks then
                // run outside the lock.
                synchronized (ApplicationsManagerKFDefault.this) {
                    listeners = ApplicationsManagerKFDefault.this.listeners
                            .toArray(new FeatureStateListenerKFDefault[ApplicationsManagerKFDefault.this.listeners.size()]);
                }
                for (FeatureStateListenerKFDefault listener : listeners) {
                    listener.appLifecycleListener.stateChanged(application);
                }
            }
        });
    }

    /**
     * Add a new {@link ApplicationLifecycleListener} inside the Kernel context (call
     * {@link ApplicationLifecycleListener#stateChanged(Application)} methods inside the Kernel context).
     * <p>
     * The parameters of {@link ApplicationLifecycleListener#stateChanged(Application)} will be a
     * {@link FeatureApplication}.
     *
     * @param appLifecycleListener
     *            the {@link ApplicationLifecycleListener} to notify state changes.
     */
    @Override
    public synchronized void addApplicationLifecycleListener(ApplicationLifecycleListener appLifecycleListener) {
        // Removing first means adding the same listener twice leaves a single wrapper and a single
        // Kernel registration.
        removeApplicationLifecycleListener(appLifecycleListener);
        Kernel.enter();
        FeatureStateListenerKFDefault featureStateListener = new FeatureStateListenerKFDefault(appLifecycleListener);
        this.listeners.add(featureStateListener);
        Kernel.addFeatureStateListener(featureStateListener);
    }

    /**
     * Remove an existing {@link ApplicationLifecycleListener} inside the Kernel context.
     *
     * @param appLifecycleListener
     *            the {@link ApplicationLifecycleListener} to notify state changes.
     */
    @Override
    public synchronized void removeApplicationLifecycleListener(ApplicationLifecycleListener appLifecycleListener) {
        Kernel.enter();
        Iterator<FeatureStateListenerKFDefault> it = this.listeners.iterator();
        while (it.hasNext()) {
            FeatureStateListenerKFDefault featureStateListener = it.next();
            // Matching is by identity, not equals, so only the exact instance that was added is
            // removed.
            if (featureStateListener.appLifecycleListener == appLifecycleListener) {
                it.remove();
                // Unregistering the wrapper from the Kernel stops further feature events for this
                // listener.
                Kernel.removeFeatureStateListener(featureStateListener);
            }
        }
    }

    @Override
    protected FeatureApplicationCommon createFeatureApplication(Feature feature) {
        // The application's identifier and version come from the feature's own name and version,
        // because no install metadata is supplied here.
        Kernel.enter();
        return new FeatureApplication(feature);
    }

    @Override
    public void stateChanged(Feature feature, Feature.State previousState) {
        this.logger.finer(feature + " : " + feature.getState());
        // Only UNINSTALLED triggers cleanup; every other state change is just logged by this
        // listener.
        if (feature.getState() == Feature.State.UNINSTALLED) {
            removeModule(feature);
        }
    }
}
