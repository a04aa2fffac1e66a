/*
 * Only logs, at info level, the app's package name when constructed.
 */
package global.topup.EazyTop;

import android.app.Activity;
import android.util.Log;

public class AppUpdater {

    public AppUpdater(Activity activity) {
        Log.i("AppUpdater", "update check for " + activity.getPackageName());
    }
}
