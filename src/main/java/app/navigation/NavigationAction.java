/*
 * Navigation commands: Empty means there is nothing to do, and NavigateToPinEntry requests the PIN
 * screen and may carry the SessionError that caused it. The int constructors ignore their argument
 * and only delegate to the no-argument forms.
 */
package app.navigation;

import app.init.SessionError;

public abstract class NavigationAction {
    public NavigationAction() {
    }

    public NavigationAction(int i) {
        this();
    }

    public static final class Empty extends NavigationAction {
        /**
         * Empty holds no data, so this shared instance can be used instead of creating new ones.
         */
        public static final Empty INSTANCE = new Empty();

        public Empty() {
            super(0);
        }
    }

    public static final class NavigateToPinEntry extends NavigationAction {
        public final SessionError error;

        public NavigateToPinEntry() {
            this(0);
        }

        public NavigateToPinEntry(int i) {
            // Ignores i and builds an action that has no error.
            this(null);
        }

        public NavigateToPinEntry(SessionError sessionError) {
            super(0);
            this.error = sessionError;
        }

        public final SessionError getError() {
            return this.error;
        }

        @Override
        public final String toString() {
            return "NavigateToPinEntryScreen(error=" + this.error + ')';
        }

        @Override
        public final int hashCode() {
            SessionError sessionError = this.error;
            // A null error hashes to 0, so every action without an error shares one hash value.
            if (sessionError == null) {
                return 0;
            }
            return sessionError.hashCode();
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof NavigateToPinEntry)) {
                return false;
            }
            // Errors are compared by reference rather than equals(), so two actions match only
            // when they hold the same SessionError object or both hold null.
            return this.error == ((NavigateToPinEntry) obj).error;
        }
    }
}
