// Stand-in for the device's KF runtime.
package ej.kf;

public class IncompatibleFeatureException extends Exception {
}
