// Stand-in for the device's KF runtime.
package ej.kf;

public interface FeatureStateListener {
    void stateChanged(Feature feature, Feature.State previousState);
}
