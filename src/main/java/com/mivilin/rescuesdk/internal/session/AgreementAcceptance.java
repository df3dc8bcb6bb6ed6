package com.mivilin.rescuesdk.internal.session;

import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;

/**
 * Kind of pre-session condition the checker runs after all others.
 */
abstract class AgreementAcceptance implements PreSessionCondition<SessionDescriptor> {
}
