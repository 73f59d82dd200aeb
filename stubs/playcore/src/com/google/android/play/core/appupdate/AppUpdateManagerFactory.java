// Stand-in for the Play Core library (not served by any registry here), written for this app: it always answers that no update is available.
package com.google.android.play.core.appupdate;

import android.content.Context;

/** Makes the AppUpdateManager. */
public final class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new NoUpdateAppUpdateManager();
    }
}
