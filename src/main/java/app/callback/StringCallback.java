/*
 * Callback interface whose one method receives a single string value.
 */
package app.callback;

public interface StringCallback {
    void accept(String nonNullValue);
}
