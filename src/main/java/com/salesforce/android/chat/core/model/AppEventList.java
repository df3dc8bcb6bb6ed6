package com.salesforce.android.chat.core.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * A list of events and the interested paths for the specific event.
 */
public class AppEventList implements Serializable {
    private String mScheme;
    /**
     * Paths and expressions share this one map. It stays null until the first add, so getPaths
     * returns null for an empty list. Insertion order is kept, and re-adding a key replaces its
     * description but keeps its position.
     */
    private LinkedHashMap<String, String> mPaths;

    /**
     * Use with care and only if you know what your doing.
     *
     * @param scheme The name of the event you want to scope your paths to.
     */
    public AppEventList(String scheme) {
        this.mScheme = scheme;
    }

    /**
     * Add a path to the current list for the currently defined scheme.
     *
     * @param path        The actual path you wish to bind to.
     * @param description A description that describes the behavior this path should invoke.
     * @return Always true.
     */
    public Boolean addDescriptionForPath(String path, String description) {
        if (this.mPaths == null)
            this.mPaths = new LinkedHashMap<>();

        this.mPaths.put(path, description);
        return true;
    }

    /**
     * Add an expression to the current list for the defined scheme.
     *
     * @param expression  The expression to store for the scheme.
     * @param description A description that describes the behavior this expression should invoke.
     * @return Always true.
     */
    public Boolean addDescriptionForExpression(String expression, String description) {
        if (this.mPaths == null)
            this.mPaths = new LinkedHashMap<>();
        this.mPaths.put(expression, description);

        return true;
    }

    public String getScheme() {
        return mScheme;
    }

    /**
     * Set a scheme to control the paths this event list holds onto.
     *
     * @param scheme - The scheme for paths you wish to bind to
     */
    public void setScheme(String scheme) {
        this.mScheme = scheme;
    }

    /**
     * This returns the live map, not a copy, so changes a caller makes show up in this list.
     */
    public LinkedHashMap<String, String> getPaths() {
        return mPaths;
    }
}
