/*
 * Supplies PendingIntent flags for API 23 and later, making the intent immutable and replacing
 * extras on an existing matching intent.
 */
package app.flags;

import android.app.PendingIntent;

public final class PendingIntentFlagsApi23 extends ZaltaRoNotifications {
    @Override
    public final int getPendingIntentFlags() {
        return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
