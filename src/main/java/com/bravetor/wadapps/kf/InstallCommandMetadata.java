package com.bravetor.wadapps.kf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The application identifier and version at the head of a wrapped install command.
 */
class InstallCommandMetadata {
    private final String appId;
    private final String appVersion;

    InstallCommandMetadata(InputStream inputStream) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        this.appId = dataInputStream.readUTF();
        this.appVersion = dataInputStream.readUTF();
    }

    String getAppId() {
        return this.appId;
    }

    String getAppVersion() {
        return this.appVersion;
    }
}
