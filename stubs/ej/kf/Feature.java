// Stand-in for the device's KF runtime.
package ej.kf;

public class Feature {
    public enum State {
        INSTALLED, STARTED, STOPPED, UNINSTALLED
    }

    private final String name;
    private final String version;
    private State state = State.INSTALLED;

    Feature(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return this.name;
    }

    public String getVersion() {
        return this.version;
    }

    public State getState() {
        return this.state;
    }

    public void start() {
        change(State.INSTALLED, State.STARTED);
    }

    /**
     * Stop goes straight through STOPPED to INSTALLED, telling listeners of each step, whereas KF
     * holds STOPPED until the Kernel reclaims the Feature.
     */
    public void stop() {
        change(State.STARTED, State.STOPPED);
        change(State.STOPPED, State.INSTALLED);
    }

    synchronized void change(State from, State to) {
        if (this.state != from) {
            throw new IllegalStateException(this.name + " is " + this.state);
        }
        if (to == State.UNINSTALLED) {
            Kernel.FEATURES.remove(this);
        }
        this.state = to;
        for (FeatureStateListener listener : Kernel.LISTENERS) {
            listener.stateChanged(this, from);
        }
    }
}
