// Stand-in for the Play Core library (not served by any registry here), written for this app: it always answers that no update is available.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * What the store says about an update for this app: here always that none is available, no
 * install is in progress, and no update type is allowed.
 */
public class AppUpdateInfo {

    AppUpdateInfo() {
    }

    /** Always UpdateAvailability.UPDATE_NOT_AVAILABLE. */
    public int updateAvailability() {
        return UpdateAvailability.UPDATE_NOT_AVAILABLE;
    }

    /** Always InstallStatus.UNKNOWN: no update is being installed. */
    public int installStatus() {
        return InstallStatus.UNKNOWN;
    }

    /** Always 0: there is no newer version. */
    public int availableVersionCode() {
        return 0;
    }

    /** Always false: with no update, no flow can start. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return false;
    }
}
