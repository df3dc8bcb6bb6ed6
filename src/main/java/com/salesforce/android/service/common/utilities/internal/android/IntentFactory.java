package com.salesforce.android.service.common.utilities.internal.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * This factory will abstract the creation of Intents from the framework.
 * This allows the classes that use this IntentFactory to be more unit testable
 * because it avoids the instantiation of late-linking constructors and also improves readability
 * and documentation by providing a union of methods to use, and standardizes behaviors.
 */
public class IntentFactory {
    /**
     * Creates an Intent from a given context and class.
     * @param packageContext Context the intent is relative to, same as {@link Intent}.
     * @param cls The component class that is to be used for the intent, same as {@link Intent}.
     * @return New Intent instance.
     */
    public Intent createIntent(Context packageContext, Class<?> cls) {
        // Builds an explicit intent that targets cls, so no intent resolution by action is
        // involved.
        return new Intent(packageContext, cls);
    }

    /**
     * Creates an IntentFilter that can be set on a BroadcastReceiver.
     * @param action The Intent action we want the IntentFilter to pickup, same as {@link IntentFilter}.
     * @return New IntentFilter instance.
     */
    public IntentFilter createIntentFilter(String action) {
        // The filter matches this single action only. Add further actions or categories on the
        // returned instance.
        return new IntentFilter(action);
    }

    /**
     * Retrieves a PendingIntent by working with the existing Intent.
     * @param context Application context, same as {@link PendingIntent}.
     * @param requestCode Private request code, same as {@link PendingIntent}.
     * @param intent Intent used to retrieve the PendingIntent, same as {@link PendingIntent}.
     * @param flags Flags that are used to determine the existence of a PendingIntent, same as {@link PendingIntent}.
     * @return PendingIntent used to fulfil the request.
     */
    public PendingIntent createActivityPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass the caller's flags
        // unchanged. From API 23 on it is always added, so the intent held by the PendingIntent
        // cannot be filled in by whoever sends it. Android 12 and higher reject PendingIntents
        // that set neither FLAG_IMMUTABLE nor FLAG_MUTABLE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return PendingIntent.getActivity(context, requestCode, intent, flags);
        } else {
            // Adding FLAG_IMMUTABLE for Android Marshmallow and above.
            flags |= PendingIntent.FLAG_IMMUTABLE;
            return PendingIntent.getActivity(context, requestCode, intent, flags);
        }
    }
}
