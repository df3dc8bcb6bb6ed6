package com.mivilin.rescuesdkdeviceinfo;

public final class R {

    private R() {}

    public static final class string {
        public static final int rescuesdk_PERMISSION_MESSAGE = 2131755868;
        public static final int rescuesdk_PERMISSION_TITLE = 2131755869;

        private string() {}
    }
}
