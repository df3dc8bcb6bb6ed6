package app.flags;

public final class PendingIntentFlagsApi23 extends ZaltaRoNotifications {
    @Override
    public final int getPendingIntentFlags() {
        // Two flag bits ORed together: 67108864 | 134217728 = 201326592.
        return 67108864 | 134217728;
    }
}
