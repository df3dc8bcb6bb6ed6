/*
 * Picks the flag provider by SDK level, because FLAG_IMMUTABLE exists only from API 23; older
 * devices get the ZaltaRoNotifications base.
 */
package app.flags;

import android.os.Build;

public final class PendingIntentFlagsFactory {
    public static ZaltaRoNotifications createFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new PendingIntentFlagsApi23() : new ZaltaRoNotifications();
    }
}
