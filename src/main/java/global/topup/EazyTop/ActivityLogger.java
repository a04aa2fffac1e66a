/*
 * Writes one info log line, tagged ActivityLogger, naming the given activity's class as opened.
 */
package global.topup.EazyTop;

import android.app.Activity;
import android.util.Log;

public class ActivityLogger {

    public ActivityLogger(Activity activity, String userKey) {
        Log.i("ActivityLogger", activity.getClass().getSimpleName() + " opened");
    }
}
