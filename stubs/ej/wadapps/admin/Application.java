// Stand-in for the device's application admin API.
package ej.wadapps.admin;

import org.eclipse.core.runtime.IProgressMonitor;

public interface Application {
    enum State {
        INSTALLED, STARTED, UNINSTALLED
    }

    String getIdentifier();

    String getVersion();

    State getState();

    void start(IProgressMonitor monitor) throws ApplicationOperationException;

    void stop() throws ApplicationOperationException;

    void uninstall() throws ApplicationOperationException;
}
