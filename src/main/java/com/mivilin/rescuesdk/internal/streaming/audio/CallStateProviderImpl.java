/*
 * Reports whether a phone call is in progress by reading the TelephonyManager call state.
 */
package com.mivilin.rescuesdk.internal.streaming.audio;

import android.telephony.TelephonyManager;

import com.google.inject.Inject;

public class CallStateProviderImpl implements CallStateProvider {
    private TelephonyManager telephonyManager;

    @Inject
    public CallStateProviderImpl(TelephonyManager telephonyManager) {
        this.telephonyManager = telephonyManager;
    }

    @Override
    public boolean isCallActive() {
        int callState = telephonyManager.getCallState();
        // Ringing and off-hook both count as active; only the idle state returns false.
        return callState != TelephonyManager.CALL_STATE_IDLE;
    }
}
