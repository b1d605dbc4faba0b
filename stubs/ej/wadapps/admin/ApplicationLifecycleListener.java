// Stand-in for the device's application admin API.
package ej.wadapps.admin;

public interface ApplicationLifecycleListener {
    void stateChanged(Application application);
}
