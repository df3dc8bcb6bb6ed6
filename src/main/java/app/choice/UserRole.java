/*
 * Two user roles as an enum that Moshi handles without a generated adapter.
 */
package app.choice;

import com.squareup.moshi.JsonClass;

@JsonClass(generateAdapter = false)
public enum UserRole {
    ANALYST,
    USER;
}
