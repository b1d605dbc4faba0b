/*
 * Builds signed install commands for features read from files and drives them through the KF
 * applications manager. offerServices must run before the manager is built: it creates an EC key
 * pair, publishes the public key and names DirectExecutor as the Executor implementation, and the
 * tests show that the manager constructor throws without an Executor. main takes its arguments in
 * triples, installs each wrapped command, then starts, stops and uninstalls every listed
 * application. wrap lays out identifier, version, feature length, feature bytes and signature, in
 * that order.
 */
package com.bravetor.wadapps.kf.example;

import com.bravetor.wadapps.kf.ApplicationsManagerKFDefault;

import ej.wadapps.admin.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.Executor;

/**
 * Plays the device's Kernel for the applications named on the command line.
 */
public class KernelExample {

    /** The platform's Executor service: runs each task at once. */
    public static class DirectExecutor implements Executor {
        @Override
        public void execute(Runnable command) {
            // Runs the command on the caller's thread, so the work is finished when execute
            // returns.
            command.run();
        }
    }

    /** Offers the Executor service and a fresh trusted key. @return the key pair. */
    public static KeyPair offerServices() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        // getEncoded gives the X.509 form, which SignedCommandHelper decodes with
        // X509EncodedKeySpec after Base64.
        System.setProperty("com.bravetor.wadapps.kf.publicKey",
                Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        // The property is named after the interface and holds the class name, which the service
        // loader instantiates with the no-argument constructor.
        System.setProperty(Executor.class.getName(), DirectExecutor.class.getName());
        return keys;
    }

    public static void main(String[] args) throws Exception {
        KeyPair keys = offerServices();
        ApplicationsManagerKFDefault manager = new ApplicationsManagerKFDefault();
        manager.addApplicationLifecycleListener(application -> System.out.println(
                application.getIdentifier() + " " + application.getVersion() + ": " + application.getState()));
        // Arguments go in triples (identifier, version, feature file); an incomplete last triple
        // makes args[i + 1] or args[i + 2] throw.
        for (int i = 0; i < args.length; i += 3) {
            byte[] command = wrap(args[i], args[i + 1], Files.readAllBytes(Paths.get(args[i + 2])),
                    keys.getPrivate());
            manager.installApplication(new ByteArrayInputStream(command), false, command.length, null);
        }
        for (Application application : manager.getApplications()) {
            application.start(null);
            application.stop();
            application.uninstall();
        }
    }

    /** @return the wrapped install command of the feature, signed with the key. */
    public static byte[] wrap(String identifier, String version, byte[] feature, PrivateKey key) throws Exception {
        // The signature covers only the feature bytes, not the identifier or version.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(feature);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeUTF writes a 2-byte length before the bytes, so "app.bad" and "2.0" take 2+7+2+3 =
        // 14 bytes, the length int fills offsets 14 to 17 and the feature starts at 18.
        out.writeUTF(identifier);
        out.writeUTF(version);
        out.writeInt(feature.length);
        out.write(feature);
        out.write(signature.sign());
        return bytes.toByteArray();
    }
}
