// Stand-in for the device's KF runtime: loads features in the feature format.
package ej.kf;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class Kernel {
    static final List<Feature> FEATURES = new CopyOnWriteArrayList<>();
    static final List<FeatureStateListener> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Empty here; in KF, Kernel.enter switches the calling thread into the Kernel's context.
     */
    public static void enter() {
    }

    public static Object getContextOwner() {
        // Fixed here; in KF it returns the current context's owner, possibly a feature.
        return Kernel.class;
    }

    public static synchronized Feature install(InputStream inputStream) throws IOException, InvalidFormatException,
            AlreadyLoadedFeatureException, IncompatibleFeatureException {
        Properties properties = new Properties();
        properties.load(new InputStreamReader(inputStream, "UTF-8"));
        String name = properties.getProperty("name");
        String version = properties.getProperty("version");
        if (name == null || version == null) {
            throw new InvalidFormatException();
        }
        for (Feature feature : FEATURES) {
            if (feature.getName().equals(name)) {
                throw new AlreadyLoadedFeatureException();
            }
        }
        Feature feature = new Feature(name, version);
        FEATURES.add(feature);
        return feature;
    }

    public static void uninstall(Feature feature) {
        feature.change(Feature.State.INSTALLED, Feature.State.UNINSTALLED);
    }

    public static Feature[] getAllLoadedFeatures() {
        return FEATURES.toArray(new Feature[0]);
    }

    public static void addFeatureStateListener(FeatureStateListener listener) {
        LISTENERS.add(listener);
    }

    public static void removeFeatureStateListener(FeatureStateListener listener) {
        LISTENERS.remove(listener);
    }
}
