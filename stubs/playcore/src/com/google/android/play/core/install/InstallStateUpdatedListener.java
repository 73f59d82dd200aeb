// Stand-in for the Play Core library (not served by any registry here), written for this app: it always answers that no update is available.
package com.google.android.play.core.install;

/**
 * Told about each change of an update's install state. With this stand-in no update ever
 * starts, so it is never called.
 */
public interface InstallStateUpdatedListener {

    void onStateUpdate(InstallState state);
}
