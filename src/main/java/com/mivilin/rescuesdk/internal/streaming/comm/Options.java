/*
 * Holds the outcome of one option exchange: whether SENDCONNTYPE was requested, the default
 * quality, and the set of confirmed RcOption values. The setters are package-private, so only code
 * in this package, such as OptionHandlerImpl, fills it in. equals and hashCode combine all three
 * fields, and quality is compared by reference.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

import com.google.common.base.Objects;
import com.mivilin.rescuesdk.internal.streaming.Quality;

import java.util.HashSet;
import java.util.Set;

public class Options {

    private boolean sendConnType;
    /**
     * Stays null when the peer sent no recognised DEFAULTQUALITY option.
     */
    private Quality defaultQuality;
    private Set<RcOption> confirmedOptions = new HashSet<>();

    public Quality getDefaultQuality() {
        return defaultQuality;
    }

    void setDefaultQuality(Quality defaultQuality) {
        this.defaultQuality = defaultQuality;
    }

    public boolean isSendConnType() {
        return sendConnType;
    }

    void setSendConnType(boolean sendConnType) {
        this.sendConnType = sendConnType;
    }

    void optionConfirmed(RcOption option) {
        confirmedOptions.add(option);
    }

    /**
     * Returns the live set rather than a copy.
     */
    public Set<RcOption> confirmedOptions() {
        return confirmedOptions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Options)) return false;
        Options options = (Options) o;
        return isSendConnType() == options.isSendConnType() &&
                getDefaultQuality() == options.getDefaultQuality() &&
                Objects.equal(confirmedOptions, options.confirmedOptions);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(isSendConnType(), getDefaultQuality(), confirmedOptions);
    }
}
