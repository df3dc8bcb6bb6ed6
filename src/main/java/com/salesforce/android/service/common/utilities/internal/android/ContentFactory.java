package com.salesforce.android.service.common.utilities.internal.android;

import android.content.ContentValues;

/**
 * This factory will abstract the creation of Content from the framework.
 * This allows the classes that use this ContentFactory to be more unit testable
 * because it avoids the instantiation of late-linking constructors and also improves readability
 * and documentation by providing a union of methods to use, and standardizes behaviors.
 */
public class ContentFactory {
    /**
     * @return an empty {@link ContentValues} instance for storing name/value pairs.
     */
    public ContentValues newContentValues() {
        // Returns a new instance on every call, so callers never share stored name/value pairs.
        return new ContentValues();
    }
}
