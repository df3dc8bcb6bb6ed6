/*
 * Fills gaps in a server parameter map. Each feature in the injected available-feature set that
 * the server did not send is added with the injected disabled value. Entries that were sent, and
 * keys outside the set, pass through untouched.
 */
package com.mivilin.rescuesdk.internal.session;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MissingKeyDisablerSessionParameterMapEnricher {

	private final Set<String> setOfAvailableFeatures;
	private final String disabled;

	@Inject
	public MissingKeyDisablerSessionParameterMapEnricher(
			@AvailableFeatureSet Set<String> setOfAvailableFeatures,
			@DisabledValue String disabled) {

		this.setOfAvailableFeatures = setOfAvailableFeatures;
		this.disabled = disabled;
	}

	/**
	 * Works on a copy, so the caller's map is left unchanged; for example features {a, b} and
	 * input {a=on} give {a=on, b=<disabled value>}.
	 */
	public Map<String, String> newEnrichedMap(Map<String, String> rawMivilinServerParametersMap) {
		Map<String, String> enrichedMap = new HashMap<>(rawMivilinServerParametersMap);

		for (String featureName : setOfAvailableFeatures) {

			// containsKey is true even when a key maps to null, so such a key keeps its null and
			// is not disabled.
			boolean shouldBeDisabled = ! enrichedMap.containsKey(featureName);
			if (shouldBeDisabled) {
				enrichedMap.put(featureName, disabled);
			}
		}

		return enrichedMap;
	}

}
