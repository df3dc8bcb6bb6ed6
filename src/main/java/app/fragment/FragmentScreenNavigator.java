/*
 * Switches the screen in the R.id.container view by replacing its fragment, with one method per
 * screen. Every transaction uses the same tag, so the current screen can be found by that tag
 * whichever screen it is. A null FragmentManager turns each call into a no-op instead of throwing.
 */
package app.fragment;

import androidx.fragment.app.FragmentManager;

import com.garvimex.sdk.support.R;

import b0.PrimaryScreenFragment;
import support.remote.ui.PinScreenFragment;
import app.zaltaro.ZaltaRoFragment;

public final class FragmentScreenNavigator implements ScreenNavigator {
    public final FragmentManager fragmentManager;

    public FragmentScreenNavigator(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public final void showCameraPreScreen() {
        if (fragmentManager == null) {
            return;
        }
        // The camera pre-screen is recorded on the back stack, so Back undoes this replacement and
        // shows the previous fragment again.
        fragmentManager.beginTransaction()
                .replace(R.id.container, new PrimaryScreenFragment(), "com.garvimex.sdk.support.remote.FRAGMENT_TAG")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public final void showScreenShare() {
        if (fragmentManager == null) {
            return;
        }
        // Earlier stacked screens are popped first; this one is not added to the back stack, so
        // Back cannot return to the replaced screen.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.container, new ZaltaRoFragment(), "com.garvimex.sdk.support.remote.FRAGMENT_TAG")
                .commit();
    }

    @Override
    public final void showPinEntry() {
        if (fragmentManager == null) {
            return;
        }
        // Not added to the back stack, so Back cannot undo this replacement; unlike
        // showScreenShare, entries already stacked are kept.
        fragmentManager.beginTransaction()
                .replace(R.id.container, new PinScreenFragment(), "com.garvimex.sdk.support.remote.FRAGMENT_TAG")
                .commit();
    }
}
