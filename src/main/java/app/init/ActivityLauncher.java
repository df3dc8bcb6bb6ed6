/*
 * Starts a session from the given activity using a PIN code.
 */
package app.init;

import android.app.Activity;

public interface ActivityLauncher {
    void launchSession(Activity activity, String pinCode);
}
