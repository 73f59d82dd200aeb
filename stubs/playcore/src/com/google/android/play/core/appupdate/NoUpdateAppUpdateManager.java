// Stand-in for the Play Core library (not served by any registry here), written for this app: it always answers that no update is available.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/** The AppUpdateManager that always answers that no update is available. */
class NoUpdateAppUpdateManager implements AppUpdateManager {

    private final List<InstallStateUpdatedListener> listeners =
            new ArrayList<InstallStateUpdatedListener>();

    @Override
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return CompletedTask.succeeded(new AppUpdateInfo());
    }

    @Override
    public synchronized void registerListener(InstallStateUpdatedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public synchronized void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType,
            Activity activity, int requestCode) throws IntentSender.SendIntentException {
        return false;
    }

    @Override
    public Task<Void> completeUpdate() {
        return CompletedTask.failed();
    }
}
