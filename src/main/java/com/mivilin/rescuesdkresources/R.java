package com.mivilin.rescuesdkresources;

public final class R {

    private R() {}

    public static final class string {
        public static final int rescuesdk_ACTION_L1CONNECTION = 2131755830;
        public static final int rescuesdk_ACTION_L1MOBILENETWORK = 2131755831;
        public static final int rescuesdk_ACTION_L1SYSTEM = 2131755832;
        public static final int rescuesdk_ACTION_TYPE_BATTERYINFO = 2131755833;
        public static final int rescuesdk_ACTION_TYPE_DRIVELIST = 2131755834;
        public static final int rescuesdk_ACTION_TYPE_MEMINFO = 2131755835;
        public static final int rescuesdk_ACTION_TYPE_OSINFO = 2131755836;
        public static final int rescuesdk_CAMERA_FROZEN = 2131755837;
        public static final int rescuesdk_CAMERA_PAUSED = 2131755838;
        public static final int rescuesdk_CAMERA_STOPPED = 2131755839;
        public static final int rescuesdk_CAMERA_STREAMING = 2131755840;
        public static final int rescuesdk_CHAT_DISCONNECTED = 2131755841;
        public static final int rescuesdk_CHAT_HOLD = 2131755842;
        public static final int rescuesdk_CHAT_SAYS = 2131755843;
        public static final int rescuesdk_CHAT_URLPUSH = 2131755844;
        public static final int rescuesdk_DEVICEINFO_REQUESTED = 2131755845;
        public static final int rescuesdk_DEVICEINFO_SENT = 2131755846;
        public static final int rescuesdk_DIALOG_CANTCONNECT = 2131755847;
        public static final int rescuesdk_DIALOG_ENTERPIN = 2131755848;
        public static final int rescuesdk_DIALOG_INVALIDPIN = 2131755849;
        public static final int rescuesdk_DIALOG_PINEXPIRED = 2131755850;
        public static final int rescuesdk_DIALOG_PRIVACYPOLICY = 2131755851;
        public static final int rescuesdk_DIALOG_UPDATE = 2131755852;
        public static final int rescuesdk_DR_LOCAL = 2131755853;
        public static final int rescuesdk_DR_NETWORK = 2131755854;
        public static final int rescuesdk_DR_REMOTE = 2131755855;
        public static final int rescuesdk_DR_TECHCLOSE = 2131755856;
        public static final int rescuesdk_DR_TRANSFER = 2131755857;
        public static final int rescuesdk_ERROR = 2131755858;
        public static final int rescuesdk_ERROR_NO_TECHNICIAN = 2131755859;
        public static final int rescuesdk_GENERAL_ACCEPT = 2131755860;
        public static final int rescuesdk_GENERAL_CANCEL = 2131755861;
        public static final int rescuesdk_GENERAL_DECLINE = 2131755862;
        public static final int rescuesdk_GENERAL_OK = 2131755863;
        public static final int rescuesdk_GENERAL_UPDATE = 2131755864;
        public static final int rescuesdk_GW_CLOSED = 2131755865;
        public static final int rescuesdk_INCORRECT_APP_FOR_PINCODE = 2131755866;
        public static final int rescuesdk_INVALID_PIN = 2131755867;
        public static final int rescuesdk_PRIVACY_1 = 2131755870;
        public static final int rescuesdk_PRIVACY_2 = 2131755871;
        public static final int rescuesdk_RC_ENDDV = 2131755872;
        public static final int rescuesdk_RC_ENDRC = 2131755873;
        public static final int rescuesdk_RC_PAUSEDDV = 2131755874;
        public static final int rescuesdk_RC_PAUSEDRC = 2131755875;
        public static final int rescuesdk_RC_RESUMEDDV = 2131755876;
        public static final int rescuesdk_RC_RESUMEDRC = 2131755877;
        public static final int rescuesdk_RC_STARTEDDV = 2131755878;
        public static final int rescuesdk_RC_STARTEDRC = 2131755879;
        public static final int rescuesdk_SERVICE_UNAVAILABLE = 2131755880;
        public static final int rescuesdk_SESSION_SESSIONACTIVE = 2131755881;
        public static final int rescuesdk_STATUS_CONNECTED = 2131755882;
        public static final int rescuesdk_STATUS_CONNECTING = 2131755883;
        public static final int rescuesdk_STATUS_DISCONNECTED_SHORT = 2131755884;
        public static final int rescuesdk_STATUS_DISCONNECTING = 2131755885;
        public static final int rescuesdk_STATUS_RECONNECTING = 2131755886;
        public static final int rescuesdk_STATUS_TRANSFER = 2131755887;
        public static final int rescuesdk_STATUS_TYPING = 2131755888;
        public static final int rescuesdk_STATUS_WAITING_FOR_TECHNICIAN = 2131755889;

        private string() {}
    }
}
