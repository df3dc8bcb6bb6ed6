/*
 * Runtime-retained annotation for types, carrying a string array value that can be read through
 * reflection.
 */
package com.mivilin.rescuesdk.internal.session;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Reject {

	String[] value();
}
