// Stand-in for the device's application admin API.
package ej.wadapps.admin;

public interface ApplicationsManager {
    void addApplicationLifecycleListener(ApplicationLifecycleListener listener);

    void removeApplicationLifecycleListener(ApplicationLifecycleListener listener);
}
