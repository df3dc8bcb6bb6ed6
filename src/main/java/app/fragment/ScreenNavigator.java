/*
 * Screen-switching contract for the three screens, implemented with fragment transactions by
 * FragmentScreenNavigator.
 */
package app.fragment;

public interface ScreenNavigator {
    void showCameraPreScreen();

    void showScreenShare();

    void showPinEntry();
}
