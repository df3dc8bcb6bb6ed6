/*
 * Integer key-code constants, held as implicit public static final fields of an interface, so they
 * are compile-time constants usable in switch labels. Most runs start from one literal base, and
 * each later name is the previous one plus one. Each run is therefore contiguous, and changing a
 * base shifts every name chained after it.
 */
package com.mivilin.rescuesdk.internal.streaming.remoteinput;

public interface VirtualKeyCodes {
    int VK_DEL = 0x08;
    int VK_TAB = 0x09;
    int VK_RETURN = 0x0D;
    int VK_SHIFT = 0x10;
    /**
     * Chained to VK_SHIFT, so 0x10 + 1 = 0x11.
     */
    int VK_CONTROL = VK_SHIFT + 1;
    int VK_ESCAPE = 0x1B;
    int VK_SPACE = 0x20;
    int VK_END = 0x23;
    int VK_HOME = VK_END + 1;
    int VK_LEFT = VK_HOME + 1;
    int VK_UP = VK_LEFT + 1;
    int VK_RIGHT = VK_UP + 1;
    /**
     * Chain from VK_END: HOME 0x24, LEFT 0x25, UP 0x26, RIGHT 0x27, so DOWN is 0x28.
     */
    int VK_DOWN = VK_RIGHT + 1;
    int VK_INSERT = 0x2D;
    /**
     * Distinct from VK_DEL (0x08); the two names hold different codes.
     */
    int VK_DELETE = 0x2E;
    int VK_NUM0 = 0x30;
    int VK_NUM1 = VK_NUM0 + 1;
    int VK_NUM2 = VK_NUM1 + 1;
    int VK_NUM3 = VK_NUM2 + 1;
    int VK_NUM4 = VK_NUM3 + 1;
    int VK_NUM5 = VK_NUM4 + 1;
    int VK_NUM6 = VK_NUM5 + 1;
    int VK_NUM7 = VK_NUM6 + 1;
    int VK_NUM8 = VK_NUM7 + 1;
    /**
     * Digits run 0x30 to 0x39, so a digit's code is VK_NUM0 plus the digit; for example, 7 gives
     * 0x37.
     */
    int VK_NUM9 = VK_NUM8 + 1;
    int VK_A = 0x41;
    int VK_B = VK_A + 1;
    int VK_C = VK_B + 1;
    int VK_D = VK_C + 1;
    int VK_E = VK_D + 1;
    int VK_F = VK_E + 1;
    int VK_G = VK_F + 1;
    int VK_H = VK_G + 1;
    int VK_I = VK_H + 1;
    int VK_J = VK_I + 1;
    int VK_K = VK_J + 1;
    int VK_L = VK_K + 1;
    int VK_M = VK_L + 1;
    int VK_N = VK_M + 1;
    int VK_O = VK_N + 1;
    int VK_P = VK_O + 1;
    int VK_Q = VK_P + 1;
    int VK_R = VK_Q + 1;
    int VK_S = VK_R + 1;
    int VK_T = VK_S + 1;
    int VK_U = VK_T + 1;
    int VK_V = VK_U + 1;
    int VK_W = VK_V + 1;
    int VK_X = VK_W + 1;
    int VK_Y = VK_X + 1;
    /**
     * Letters run 0x41 to 0x5A, one per letter in alphabet order.
     */
    int VK_Z = VK_Y + 1;
    int VK_LWIN = 0x5B;
    int VK_RWIN = VK_LWIN + 1;
    int VK_NUMPAD0 = 0x60;
    int VK_NUMPAD1 = VK_NUMPAD0 + 1;
    int VK_NUMPAD2 = VK_NUMPAD1 + 1;
    int VK_NUMPAD3 = VK_NUMPAD2 + 1;
    int VK_NUMPAD4 = VK_NUMPAD3 + 1;
    int VK_NUMPAD5 = VK_NUMPAD4 + 1;
    int VK_NUMPAD6 = VK_NUMPAD5 + 1;
    int VK_NUMPAD7 = VK_NUMPAD6 + 1;
    int VK_NUMPAD8 = VK_NUMPAD7 + 1;
    int VK_NUMPAD9 = VK_NUMPAD8 + 1;
    int VK_MULTIPLY = VK_NUMPAD9 + 1;
    int VK_ADD = VK_MULTIPLY + 1;
    int VK_SEPARATOR = VK_ADD + 1;
    int VK_SUBTRACT = VK_SEPARATOR + 1;
    int VK_DECIMAL = VK_SUBTRACT + 1;
    int VK_DIVIDE = VK_DECIMAL + 1;
    /**
     * Chain from VK_NUMPAD0: pad digits take 0x60 to 0x69 and the six operator names take 0x6A to
     * 0x6F, so VK_F1 is 0x70.
     */
    int VK_F1 = VK_DIVIDE + 1;
    int VK_F2 = VK_F1 + 1;
    int VK_F3 = VK_F2 + 1;
    int VK_F4 = VK_F3 + 1;
    int VK_F5 = VK_F4 + 1;
    int VK_F6 = VK_F5 + 1;
    int VK_F7 = VK_F6 + 1;
    int VK_F8 = VK_F7 + 1;
    int VK_F9 = VK_F8 + 1;
    int VK_F10 = VK_F9 + 1;
    int VK_F11 = VK_F10 + 1;
    int VK_F12 = VK_F11 + 1;
    int VK_F13 = VK_F12 + 1;
    int VK_F14 = VK_F13 + 1;
    int VK_F15 = VK_F14 + 1;
    int VK_F16 = VK_F15 + 1;
    int VK_F17 = VK_F16 + 1;
    int VK_F18 = VK_F17 + 1;
    int VK_F19 = VK_F18 + 1;
    int VK_F20 = VK_F19 + 1;
    int VK_F21 = VK_F20 + 1;
    int VK_F22 = VK_F21 + 1;
    int VK_F23 = VK_F22 + 1;
    /**
     * VK_F24 ends the chain at 0x70 + 23 = 0x87.
     */
    int VK_F24 = VK_F23 + 1;
    int VK_NUMLOCK = 0x90;
    int VK_SCROLL = VK_NUMLOCK + 1;
    int VK_LSHIFT = 0xA0;
    int VK_RSHIFT = VK_LSHIFT + 1;
    int VK_LCONTROL = VK_RSHIFT + 1;
    int VK_RCONTROL = VK_LCONTROL + 1;
    int VK_LMENU = VK_RCONTROL + 1;
    /**
     * Left/right pairs from 0xA0 in order SHIFT, CONTROL, MENU, so VK_LMENU is 0xA4 and VK_RMENU
     * is 0xA5.
     */
    int VK_RMENU = VK_LMENU + 1;
    int VK_VOLUME_MUTE = 0xAD;
    int VK_VOLUME_DOWN = VK_VOLUME_MUTE + 1;
    int VK_VOLUME_UP = VK_VOLUME_DOWN + 1;
    int VK_OEM_1 = 0xBA;
    int VK_OEM_PLUS = VK_OEM_1 + 1;
    int VK_OEM_COMMA = VK_OEM_PLUS + 1;
    int VK_OEM_MINUS = VK_OEM_COMMA + 1;
    int VK_OEM_PERIOD = VK_OEM_MINUS + 1;
    int VK_OEM_2 = VK_OEM_PERIOD + 1;
    int VK_OEM_3 = VK_OEM_2 + 1;
    /**
     * Restarts at a literal base; the chain above ends with VK_OEM_3 at 0xC0.
     */
    int VK_OEM_4 = 0xDB;
    int VK_OEM_5 = VK_OEM_4 + 1;
    int VK_OEM_6 = VK_OEM_5 + 1;
    int VK_OEM_7 = VK_OEM_6 + 1;
    int VK_OEM_102 = 0xE2;
}
