package com.salesforce.android.chat.core;

import com.salesforce.android.chat.core.model.AvailabilityState;
import com.salesforce.android.service.common.utilities.control.Async;

/**
 * Get the Agent availability of a Requested Pod.
 */
public interface AgentAvailabilityClient {
    /**
     * Queries the agent availability of the requested pod in {@link ChatConfiguration}
     *
     * This API should only be invoked when the developer has no prior knowledge to which pod
     * this deployment belongs it. If the deployment has already been successfully connected to a pod
     * then use {@link AgentAvailabilityClient#verifyLiveAgentPod()}.
     *
     * When this Async returns, it will not guarantee a non null value. The result can be
     * discarded.
     *
     * @return Async representing the result of this availability check.
     */
    Async<AvailabilityState> check();

    /**
     * Verifies that the underlying pod matches the assumed pod.
     *
     * This could check against a very unreliable pod number depending on the situation.
     * It is recommended to continue with the connected flow regardless if a potential mismatch is reported.
     *
     * The result may not give a reliable state.
     *
     * @return Async representing the result of this verification of the pod.
     */
    Async<AvailabilityState> verifyLiveAgentPod();
}
