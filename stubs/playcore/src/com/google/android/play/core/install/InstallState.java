// Stand-in for the Play Core library (not served by any registry here), written for this app: it always answers that no update is available.
package com.google.android.play.core.install;

/** The progress of an update's download and install. */
public abstract class InstallState {

    /** One of the InstallStatus constants. */
    public abstract int installStatus();
}
