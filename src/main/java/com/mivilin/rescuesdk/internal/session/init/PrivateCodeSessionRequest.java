package com.mivilin.rescuesdk.internal.session.init;

import com.mivilin.rescuesdk.internal.session.config.PinCode;

/**
 * A session named by the PIN code (private code) the technician gave the customer.
 */
public final class PrivateCodeSessionRequest {
    private PrivateCodeSessionRequest() {
    }

    public static class Factory extends SessionRequestFactory {
        private final PinCode pinCode;

        public Factory(PinCode pinCode) {
            this.pinCode = pinCode;
        }

        @Override
        protected void addIdentity(SessionRequest request) {
            request.put("privateCode", pinCode.getValue());
        }

        @Override
        public String toString() {
            return "PIN code session";
        }
    }
}
