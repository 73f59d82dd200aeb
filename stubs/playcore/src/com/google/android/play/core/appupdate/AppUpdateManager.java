// Stand-in for the Play Core library (not served by any registry here), written for this app: it always answers that no update is available.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.tasks.Task;

/** Asks the store about updates for this app and runs in-app update flows. */
public interface AppUpdateManager {

    /** The update information; its success listeners run on the main thread. */
    Task<AppUpdateInfo> getAppUpdateInfo();

    void registerListener(InstallStateUpdatedListener listener);

    void unregisterListener(InstallStateUpdatedListener listener);

    /**
     * Starts an update flow whose result comes back to the activity's onActivityResult with
     * requestCode. Returns false when no flow was started, as here always.
     */
    boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType,
            Activity activity, int requestCode) throws IntentSender.SendIntentException;

    /**
     * Installs a flexible update that has finished downloading. With nothing downloaded the
     * returned task fails, so its success listeners are never called.
     */
    Task<Void> completeUpdate();
}
