/*
 * Holds the settings for one session: a target site and a SessionRequestFactory. Each static
 * create method picks the request factory for one way of finding the session: PIN code, channel
 * id, or channel name plus company id. It stamps the factory with the shared static customerName
 * and wraps it in a new config. SessionDescriptorFetcherTask later reads getSite and the factory
 * to build its request.
 */
package com.mivilin.rescuesdk.internal.session;

import com.mivilin.rescuesdk.api.session.config.SessionConfig;
import com.mivilin.rescuesdk.internal.session.config.ChannelId;
import com.mivilin.rescuesdk.internal.session.config.ChannelNameAndCompanyId;
import com.mivilin.rescuesdk.internal.session.config.PinCode;
import com.mivilin.rescuesdk.internal.session.init.ChannelIdSessionRequest;
import com.mivilin.rescuesdk.internal.session.init.ChannelNameAndCompanyIdSessionRequest;
import com.mivilin.rescuesdk.internal.session.init.PrivateCodeSessionRequest;
import com.mivilin.rescuesdk.internal.session.init.SessionRequestFactory;

import java.io.Serializable;

public class SessionConfigInternal extends SessionConfig implements Serializable{
    private static final String LIVE_SITE = "secure.logmeinrescue.com";

    /**
     * Static and shared by every instance. The create methods read it at call time, so it must be
     * set before the create call to reach the request factory, and later changes do not reach
     * factories already made.
     */
    public static String customerName;

    /**
     * Starts at the built-in host. It should be a bare host name, because
     * SessionDescriptorFetcherTask puts the https scheme in front of it.
     */
    private String site = LIVE_SITE;
    private final SessionRequestFactory sessionRequestFactory;

    public SessionConfigInternal(SessionRequestFactory sessionRequestFactory) {
        this.sessionRequestFactory = sessionRequestFactory;
    }

    public String getSite() {
        return site;
    }

    /**
     * Override default server
     *
     * @param site domain name
     */
    public void setSite(String site) {
        this.site = site;
    }

    public SessionRequestFactory getSessionRequestFactory() {
        return sessionRequestFactory;
    }

    public static SessionConfigInternal createWithPinCode(String pinCode) {
        PrivateCodeSessionRequest.Factory sessionRequestFactory = new PrivateCodeSessionRequest.Factory(new PinCode(pinCode));
        sessionRequestFactory.setCustomerName(customerName);
        return new SessionConfigInternal(sessionRequestFactory);
    }

    public static SessionConfigInternal createWithChannelId(String channelId) {
        ChannelIdSessionRequest.Factory sessionRequestFactory = new ChannelIdSessionRequest.Factory(new ChannelId(channelId));
        sessionRequestFactory.setCustomerName(customerName);
        return new SessionConfigInternal(sessionRequestFactory);
    }

    public static SessionConfigInternal createWithChannelNameAndCompanyId(String channelName, String customerCode) {
        ChannelNameAndCompanyIdSessionRequest.Factory sessionRequestFactory = new ChannelNameAndCompanyIdSessionRequest.Factory(
                new ChannelNameAndCompanyId(channelName, customerCode));
        sessionRequestFactory.setCustomerName(customerName);
        return new SessionConfigInternal(sessionRequestFactory);
    }

    /**
     * Describes the config through its request factory only; the site is not included.
     */
    @Override
    public String toString() {
        return sessionRequestFactory.toString();
    }

}
