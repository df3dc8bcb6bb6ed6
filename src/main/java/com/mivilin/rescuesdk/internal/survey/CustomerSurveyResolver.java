package com.mivilin.rescuesdk.internal.survey;

import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;

/**
 * Knows the page of the survey the customer is offered after the session.
 */
public class CustomerSurveyResolver {
    private final SessionDescriptor descriptor;

    public CustomerSurveyResolver(SessionDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public String getUrl() {
        return descriptor.getSurveyUrl();
    }

    public interface Factory {
        CustomerSurveyResolver create(SessionDescriptor descriptor);
    }
}
