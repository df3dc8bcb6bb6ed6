package com.salesforce.android.service.common.utilities.internal.android;

import java.util.UUID;

/**
 * This provider abstracts access to the framework's UUID to enable unit testing.
 */
public class UUIDProvider {
    /**
     * Static factory to retrieve a type 4 (pseudo randomly generated) UUID. The {@code UUID} is generated using a cryptographically strong pseudo random number generator.
     *
     * @return A randomly generated {@code UUID}.
     */
    public UUID randomUUID() {
        // Every call returns a new random value. Tests can substitute a subclass that returns
        // fixed UUIDs.
        return UUID.randomUUID();
    }
}
