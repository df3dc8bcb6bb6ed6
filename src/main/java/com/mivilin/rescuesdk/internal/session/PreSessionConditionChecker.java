/*
 * Collects pre-session conditions and tests a descriptor against them. The result is true only if
 * every condition accepts it, checked in the order produced by the sort.
 */
package com.mivilin.rescuesdk.internal.session;

import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class PreSessionConditionChecker {

	/**
	 * A CopyOnWriteArrayList lets conditions be added while check is copying the list on another
	 * thread.
	 */
	private List<PreSessionCondition> preSessionConditions;

	public PreSessionConditionChecker() {
		preSessionConditions = new CopyOnWriteArrayList<>();
	}

	public void addPreSessionCondition(PreSessionCondition preSessionCondition) {
		preSessionConditions.add(preSessionCondition);
	}

	/**
	 * Each call sorts a fresh copy and stops at the first condition whose enforce returns false,
	 * so later conditions never run; with no conditions the result is true.
	 */
	public boolean check(final SessionDescriptor sessionDescriptor) {
		for (PreSessionCondition preSessionCondition : sort(preSessionConditions)) {
			if (!preSessionCondition.enforce(sessionDescriptor)) {
				return false;
			}
		}
		return true;
	}

	private List<PreSessionCondition> sort(List<PreSessionCondition> list) {
		List<PreSessionCondition> sortedList = new ArrayList<>(list);

		// The comparator looks only at r1: it answers 1 (r1 after r2) when r1's exact class is
		// AgreementAcceptance or TrialWarningAcceptance, and -1 otherwise.
		Collections.sort(sortedList, (r1, r2) -> {
			if (isAcceptAgreement(r1) || isAcceptTrialExpiration(r1)) {
				return 1;
			} else if (isAcceptTrialExpiration(r1)) {
				return 1;
			}

			return -1;
		});

		return sortedList;
	}

	/**
	 * Compares classes for equality, so a subclass of AgreementAcceptance does not match.
	 */
	private boolean isAcceptAgreement(PreSessionCondition r) {
		return r.getClass().equals(AgreementAcceptance.class);
	}

	private boolean isAcceptTrialExpiration(PreSessionCondition r) {
		return r.getClass().equals(TrialWarningAcceptance.class);
	}
}
