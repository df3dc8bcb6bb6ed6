package com.mivilin.rescuesdk.internal.streaming;

/**
 * Base of providers that capture the whole device screen. They see the screen whatever app is in
 * front, so they have no background state to report.
 */
public abstract class DeviceScreenshotProvider implements ScreenshotProvider {
    @Override
    public boolean shouldReportBackgroundState() {
        return false;
    }
}
