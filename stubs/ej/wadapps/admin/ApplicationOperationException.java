// Stand-in for the device's application admin API.
package ej.wadapps.admin;

public class ApplicationOperationException extends Exception {
    public ApplicationOperationException(Throwable cause) {
        super(cause);
    }
}
