/*
 * Kind of shared stream, camera or screen, as an enum Moshi handles without a generated adapter.
 */
package app.remote;

import com.squareup.moshi.JsonClass;

@JsonClass(generateAdapter = false)
public enum ShareType {
    CAMERA_SHARE,
    SCREEN_SHARE;
}
