/*
 * Gives fixed answers: display view is always available, and event injection never is.
 */
package com.mivilin.rescuesdk.internal.streaming;

public class SdkFeatureAvailablityChecker implements FeatureAvailabilityChecker {
	
	@Override
	public boolean isDisplayViewAvailable() {
		return true;
	}
	
	@Override
	public boolean isEventInjectionAvailable() {
		return false;
	}
}
