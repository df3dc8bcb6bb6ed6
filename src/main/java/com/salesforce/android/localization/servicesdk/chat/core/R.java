package com.salesforce.android.localization.servicesdk.chat.core;

public final class R {
    private R() {}

    public static final class string {

        private string() {}

        public static final int chat_service_description = 2131755226;

        public static final int chat_service_notification_channel_id = 2131755227;

        public static final int chat_service_notification_channel_name = 2131755228;

        public static final int chat_service_title = 2131755229;
    }
}
