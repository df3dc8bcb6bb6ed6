/*
 * Shared integer codes for the RC protocol: packet IDs, link types, compression and pixel format
 * codes, and control event codes. The packet classes pass these IDs to PacketBuilder.
 * ScreenDeltaPacket writes its ID, link type and compression fields from here, and checks the ID
 * and link type when parsing. Values are grouped by purpose, not by number, so new codes must be
 * checked against every group for clashes.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

public interface RcPacketConstants {
    int HEADER_SIZE = 8;

    int ID_SCREENINFO = 101;
    int ID_SCREENINIT = 102;
    int ID_SCREENDELTA = 104;
    int ID_KBD = 301;
    int ID_MOUSE = 302;
    int ID_SPECIAL = 305;
    int ID_SETSCREEN = 306;

    int ID_PAUSED = 133;
    int ID_RESUMED = 134;
    int ID_BACKGROUND = 135;
    int ID_FOREGROUND = 136;
    int ID_MEDIA_STREAM_FROZEN = 137;
    int ID_MEDIA_STREAM_UNFROZEN = 138;
    int ID_FLASH_ON = 139;
    int ID_FLASH_OFF = 140;
    int ID_CALL_INCOMING = 141;
    int ID_CALL_DISCONNECTED = 142;
    int ID_CUSTOMER_MUTED = 143;
    int ID_CUSTOMER_UNMUTED = 144;
    int ID_ACK = 201;

    int ID_MEDIA_SESSION_MESSAGE = 320;
    int ID_WHITEBOARD_SEGMENT_POINT = 321;
    int ID_WHITEBOARD_SEGMENT_CLEAR = 322;
    int ID_WHITEBOARD_SEGMENT_TRANSFORMATION = 323;
    int ID_MEDIA_STREAM_RESOLUTION = 324;

    /**
     * Link type codes. ScreenDeltaPacket always writes SLOW_LINK_PACKET and returns null for a
     * parsed delta with any other value.
     */
    int FAST_LINK_PACKET = 0;
    int SLOW_LINK_PACKET = 1;

    /**
     * Compression codes stored in a screen delta header: createZipped stores ZIP and createRaw
     * stores NONE.
     */
    int COMPRESSION_NONE = 0;
    int COMPRESSION_ZIP = 1;
    int COMPRESSION_LZF = 2;

    int FORMAT_4GRAY = 1;
    int FORMAT_8GRAY = 2;
    int FORMAT_8OPT = 3;
    int FORMAT_15RGB = 4;
    int FORMAT_24RGB = 5;
    int FORMAT_32RGBA = 6;
    /**
     * The default aliases FORMAT_8OPT, so both equal 3.
     */
    int FORMAT_DEFAULT = FORMAT_8OPT;

    /**
     * The event codes are not contiguous or sorted, so each must be matched by exact value, for
     * example when comparing ControlEventPacket.getEvent.
     */
    int EVENT_WANTSSLOWLINK = 21;
    int EVENT_WANTSFASTLINK = 23;
    int EVENT_WANTSQUALITYAUTO = 24;
    int EVENT_WANTSQUALITYLOW = 25;
    int EVENT_WANTSQUALITYHIGH = 26;
    int EVENT_WANTSQUALITYMED = 27;
    int EVENT_WANTSQUALITYDIALUP = 31;
    int EVENT_WANTSQUALITYJPEG = 42;
    int EVENT_LASERPOINTER_OFF = 33;
    int EVENT_LASERPOINTER_ON = 32;
    int EVENT_DRAWMODE_CLS = 30;
    int EVENT_DRAWMODE_OFF = 29;
    int EVENT_DRAWMODE_ON = 28;
    int EVENT_FOCUSLOST = 19;
    int EVENT_DISCONNECT = 20;
    int EVENT_REQUEST_FREEZE_MEDIA_STREAM = 60;
    int EVENT_REQUEST_UNFREEZE_MEDIA_STREAM = 61;
}
