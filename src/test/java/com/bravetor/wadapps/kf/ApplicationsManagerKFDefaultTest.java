/*
 * Exercises ApplicationsManagerKFDefault against the stub Kernel. setUp calls
 * KernelExample.offerServices before building each manager, which also restores the Executor and
 * key properties that some tests clear, and registers a listener that records "identifier state"
 * strings. The stub Kernel keeps loaded features in a static list across tests, so each test uses
 * its own feature name; a repeated name would throw AlreadyLoadedFeatureException. Failures reach
 * the test as ApplicationOperationException, and assertCause compares the exact class of the
 * wrapped cause.
 */
package com.bravetor.wadapps.kf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.bravetor.security.command.InvalidCommandFormatException;
import com.bravetor.security.command.InvalidSignatureException;
import com.bravetor.wadapps.kf.example.KernelExample;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.InvalidFormatException;
import ej.kf.Kernel;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationLifecycleListener;
import ej.wadapps.admin.ApplicationOperationException;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class ApplicationsManagerKFDefaultTest {
    private final List<String> told = new ArrayList<>();
    /**
     * Records each notification as the identifier and the application state at the time of the
     * call.
     */
    private final ApplicationLifecycleListener listener = a -> this.told.add(a.getIdentifier() + " " + a.getState());
    private KeyPair keys;
    private ApplicationsManagerKFDefault manager;

    @Before
    public void setUp() throws Exception {
        this.keys = KernelExample.offerServices();
        this.manager = new ApplicationsManagerKFDefault();
        this.manager.addApplicationLifecycleListener(this.listener);
    }

    private static ByteArrayInputStream feature(String name) {
        // A feature in the stub Kernel's format: name and version properties.
        return new ByteArrayInputStream(("name=" + name + "\nversion=1.0").getBytes());
    }

    private byte[] command(String name) throws Exception {
        // The command carries version "2.0" while the feature inside says "1.0".
        return KernelExample.wrap("app." + name, "2.0", feature(name).readAllBytes(), this.keys.getPrivate());
    }

    private void install(byte[] command) throws Exception {
        this.manager.installApplication(new ByteArrayInputStream(command), false, command.length, null);
    }

    private Application find(String identifier) {
        return this.manager.getApplications().stream().filter(a -> a.getIdentifier().equals(identifier))
                .findFirst().orElse(null);
    }

    private static void assertCause(Class<?> cause, ThrowingRunnable runnable) {
        assertSame(cause, assertThrows(ApplicationOperationException.class, runnable).getCause().getClass());
    }

    @Test
    public void managerNeedsAnExecutor() {
        System.clearProperty(Executor.class.getName());
        assertEquals("Cannot find an implementation of " + Executor.class,
                assertThrows(RuntimeException.class, ApplicationsManagerKFDefault::new).getMessage());
    }

    @Test
    public void installsSignedCommand() throws Exception {
        install(command("signed"));
        // The command's "2.0", not the feature's "1.0", is what the application reports.
        assertEquals("2.0", find("app.signed").getVersion());
    }

    @Test
    public void refusesBadSignedCommands() throws Exception {
        byte[] command = command("bad");
        byte[] tampered = command.clone();
        // "app.bad" and "2.0" take 14 header bytes and the length takes 4 more, so byte 18 is the
        // first feature byte; flipping it changes the signed data.
        tampered[18] ^= 1;
        assertCause(InvalidSignatureException.class, () -> install(tampered));
        // Keeps the 14-byte header, the 4-byte length and 2 feature bytes, so the declared length
        // of 20 exceeds what is left.
        assertCause(InvalidCommandFormatException.class, () -> install(Arrays.copyOf(command, 20)));
        // Four bytes cannot hold the whole identifier, so reading the header hits end of stream
        // and the EOFException escapes unwrapped.
        assertThrows(EOFException.class, () -> install(Arrays.copyOf(command, 4)));
        System.clearProperty(SignedCommandHelper.PUBLIC_KEY_PROPERTY);
        // Without the key property, SignedCommandHelper throws before it checks anything else.
        assertCause(InvalidSignatureException.class, () -> install(command));
    }

    @Test
    public void installsUnsignedFeature() throws Exception {
        // Identifier and version come from the caller, since an unsigned feature has no command
        // header.
        Application application = this.manager.installUnsignedFeature(feature("plain"), "unsigned", "3.0");
        assertSame(application, find("unsigned"));
        assertEquals("3.0", application.getVersion());
        assertCause(AlreadyLoadedFeatureException.class,
                () -> this.manager.installUnsignedFeature(feature("plain"), "again", "1"));
        assertCause(InvalidFormatException.class,
                () -> this.manager.installUnsignedFeature(new ByteArrayInputStream(new byte[1]), "noname", "1"));
    }

    @Test
    public void operatesApplicationAndTellsEachChangeOnce() throws Exception {
        // The listener is now registered twice, yet the expected list below has one entry per
        // change.
        this.manager.addApplicationLifecycleListener(this.listener);
        install(command("run"));
        Application application = find("app.run");
        application.start(null);
        assertEquals(Application.State.STARTED, application.getState());
        // The stub Feature allows start only from INSTALLED, and the stub Kernel allows uninstall
        // only from INSTALLED.
        assertThrows(IllegalStateException.class, () -> application.start(null));
        assertThrows(IllegalStateException.class, application::uninstall);
        application.stop();
        assertThrows(IllegalStateException.class, application::stop);
        this.manager.removeApplicationLifecycleListener(this.listener);
        // The listener is gone, so this restart adds nothing to the list.
        application.start(null);
        assertEquals(List.of("app.run INSTALLED", "app.run STARTED", "app.run INSTALLED"), this.told);
    }

    @Test
    public void listsFeaturesLoadedByTheKernelUntilUninstalled() throws Exception {
        // Loaded directly through the stub Kernel, not through the manager, so its application
        // appears only through getApplications.
        var feature = Kernel.install(feature("own"));
        Application application = find("own");
        assertEquals("1.0", application.getVersion());
        // getApplications returns the stored wrapper again rather than a new one.
        assertSame(application, find("own"));
        application.uninstall();
        // After uninstall the manager holds no wrapper and the stub Kernel no longer lists the
        // feature.
        assertNull(this.manager.getApplication(feature));
        assertNull(find("own"));
    }
}
