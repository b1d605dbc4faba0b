/*
 * Verifies and installs a signed command made of a 4-byte feature length, the feature bytes and an
 * SHA256withECDSA signature over those bytes. The trusted key is read from a system property as
 * Base64 X.509 text, and only a feature whose signature verifies is passed to Kernel.install.
 */
package com.bravetor.wadapps.kf;

import com.bravetor.security.command.InvalidCommandFormatException;
import com.bravetor.security.command.InvalidSignatureException;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;
import ej.kf.Kernel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

/**
 * Installs the feature of a signed command once its signature verifies against the trusted key.
 */
class SignedCommandHelper {
    static final String PUBLIC_KEY_PROPERTY = "com.bravetor.wadapps.kf.publicKey";

    static Feature install(InputStream commandInputStream) throws IOException, InvalidSignatureException,
            InvalidCommandFormatException, InvalidFormatException, AlreadyLoadedFeatureException,
            IncompatibleFeatureException {
        // The whole rest of the command is read into memory.
        byte[] command = commandInputStream.readAllBytes();
        // With fewer than four bytes the length is set to -1 so the check below rejects it;
        // ByteBuffer reads big-endian, as DataOutputStream.writeInt writes.
        int length = command.length < Integer.BYTES ? -1 : ByteBuffer.wrap(command).getInt();
        // Comparing with command.length - Integer.BYTES keeps Integer.BYTES + length from
        // overflowing; e.g. 6 bytes left after the header give room for 2, so a declared length of
        // 20 is rejected.
        if (length < 0 || length > command.length - Integer.BYTES) {
            throw new InvalidCommandFormatException("Command cut short or of negative length");
        }
        byte[] feature = Arrays.copyOfRange(command, Integer.BYTES, Integer.BYTES + length);
        String publicKey = System.getProperty(PUBLIC_KEY_PROPERTY);
        if (publicKey == null) {
            throw new InvalidSignatureException("No trusted key in " + PUBLIC_KEY_PROPERTY);
        }
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            signature.update(feature);
            // Whatever follows the feature is taken as the signature; a malformed or empty one
            // either fails here or throws a SignatureException, which the catch below turns into
            // InvalidSignatureException.
            if (!signature.verify(Arrays.copyOfRange(command, Integer.BYTES + length, command.length))) {
                throw new InvalidSignatureException("The signature does not verify");
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // IllegalArgumentException comes from Base64 decoding of a malformed key property.
            throw new InvalidSignatureException("Cannot verify the signature: " + e);
        }
        // Installs from the verified copy, not from the original stream.
        return Kernel.install(new ByteArrayInputStream(feature));
    }
}
