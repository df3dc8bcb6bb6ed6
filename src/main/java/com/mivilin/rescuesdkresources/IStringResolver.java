/*
 * Declares a one-method contract that turns any resource object into a String.
 */
package com.mivilin.rescuesdkresources;

public interface IStringResolver {
    String resolve(Object resource);
}
