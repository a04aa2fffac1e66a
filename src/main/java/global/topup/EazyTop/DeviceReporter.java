/*
 * Only logs, at info level, the device maker, model and Android release when constructed.
 */
package global.topup.EazyTop;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

public class DeviceReporter {

    public DeviceReporter(Activity activity) {
        Log.i("DeviceReporter", Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
    }
}
