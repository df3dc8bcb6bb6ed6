package com.mivilin.rescuesdk.internal.streaming;

import com.mivilin.rescuesdk.internal.streaming.screenstreaming.pixelformat.InputPixelFormat;

/**
 * Each instance fixes its own source pixel format and scaler; destroy() frees its resources.
 */
public interface ScreenshotProvider {
	
	/**
	 * Provides a listener which should be called, if the screen capture has been stopped by the OS.
	 */
	public interface OnStopListener {
		public void onStop();
	}
	
	/**
	 * Returns a screenshot of the screen in FrameBuffer format.
	 * @return a screenshot in FrameBuffer format
	 */
	public Screenshot screenshot();

    /**
     * We store the information here because
     * the source pixel format is strongly tied to the
     * given instance of the screen provider.
     * This way we will not have to use instance of-s to
     * check whether we need to inject a converter.
     * @return The source pixel format.
     * @see InputPixelFormat
     */
    InputPixelFormat getSourcePixelFormat();

    /**
	 * Returns a screenshot of the screen in FrameBuffer format in the desired resolution (potentially downscaled)
	 * @param quality current quality settings for which the screenshot needs to be taken
	 * @return a screenshot in FrameBuffer format
	 */
	default Screenshot screenshot(final Quality quality) {
		// By default quality is ignored and no downscaling happens, which matches the identity
		// scaler below.
		return screenshot();
	}
    
    /**
     * Most image processing components, like converters, encoders, etc, 
     * work with downgraded resolution frames. But the user most of the time 
     * reason in the origonal resolution, for example if the user points at 
     * a UI element, the coordinates that will provide the MotionEvent are 
     * in the origonal resolution. This is why we need a scaler, to communicate 
     * coodinates between different components of streaming; and this is why the scaler
     * needs to be exposed by the screen capture object. 
     * @return The scaler component to make scaling up or down easier
     */
    default Scaler getScaler() {
        // A new instance on every call, so a caller that needs one shared scaler should keep the
        // returned object.
        return new IdentityScaler();
    }

	/**
	 * Destroys the provider and frees all resources.
	 */
	public void destroy();
	
	/**
	 * Sets a <code>OnStopListener</code> which is notified, if the screen capture has been stopped by the OS.
	 * @param onStopListener the <code>OnStopListener</code> to notify
	 */
	public void setOnStopListener(OnStopListener onStopListener);
	
	/**
	 * Returns true, if this provider queries the remote screen in the
	 * background which means screenshot() can return the same image.
	 * This is only a hint to the outside world.
	 * @return The background screenshot awareness flag.
	 */
	public boolean shouldReportBackgroundState();
	
}
