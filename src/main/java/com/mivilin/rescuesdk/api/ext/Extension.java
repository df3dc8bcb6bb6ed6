package com.mivilin.rescuesdk.api.ext;

/**
 * Marker of the optional parts a session can be created with
 * ({@code SessionFactory.useExtension}) and later fetched from it ({@code Session.getExtension}).
 */
public interface Extension {
}
