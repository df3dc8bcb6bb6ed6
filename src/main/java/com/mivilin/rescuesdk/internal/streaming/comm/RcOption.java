/*
 * Option names matched by RcOption.valueOf against the text after OPTION:. Each constant's
 * spelling must equal the incoming text exactly, case included.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

public enum RcOption {
    LASERPOINTER,
    ACCEPTREDIRECTS,
    BITFIELDS,
    CHAT,
    CONNECTMSGS,
    DRAWMODE,
    FILEXFER,
    JPEG,
    LZFONLY,
    MONITOREX,
    MOUSEWHEEL,
    MSGBOX,
    NOBACKBUFFER,
    NOVISUALEFFECTS,
    PRINTERFONTS,
    PROGRESSIVECHAN,
    QUALITYCTRL,
    QUALITYDIALUP,
    QUALITYSCALE,
    SMALLINITPACKET,
    STRREQSCREEN,
    WANTMOVES,
    WANTMOVESBB,

    //Custom options
    ADVANCED_WHITEBOARD,
    FREEZE_MEDIA_STREAM,
    AUDIO_STREAM,
    DEVICETEXT
}
