package com.salesforce.android.service.common.utilities.internal.android;

import android.content.Context;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

/**
 * This factory will abstract the creation of Cursors from the framework.
 * This allows the classes that use this CursorFactory to be more unit testable
 * because it avoids the instantiation of late-linking constructors and also improves readability
 * and documentation by providing a union of methods to use, and standardizes behaviors.
 */
public class CursorFactory {
    /**
     * @param context         The context used to construct the cursor loader.
     * @param uri             The URI of the content provider to query.
     * @param projection      The columns that will be returned.
     * @param selection       The query selection criteria.
     * @param selectionArgs   You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection.
     * @param sortOrder       How to order the rows.
     * @return A CursorLoader within the specified parameters.
     */
    public CursorLoader newCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only constructs the loader; no query runs until the loader is started. All arguments are
        // passed through as given, so null projection, selection, selectionArgs or sortOrder keep
        // their CursorLoader meaning.
        return new CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder);
    }
}
