/*
 * Shared integer constants for the driver layer: hardware ID markers, hardware type codes, and the
 * message codes used for requests and for their results.
 */
package com.norrelio.driver;

public final class Constants {
    // hardware IDs
    public final static int HARDWARE_ID_OVERRIDE = 0;
    public final static int HARDWARE_ID_AUTO = -0x10000;
    public final static int HARDWARE_ID_WEAK = 0x10000;

    // hardware types
    public final static int TYPE_DISPLAY = 1;
    public final static int TYPE_LIGHT = 2;
    public final static int TYPE_RS232 = 3;

    // messages
    public final static int MSG_INIT = 0x1adea000;
    public final static int MSG_REGISTER_HARDWARE = 0x1adea002;
    public final static int MSG_ATTACH_HARDWARE = 0x1adea003;
    public final static int MSG_DETACH_HARDWARE = 0x1adea004;
    public final static int MSG_QUERY = 0x1adea100;

    // result messages
    public final static int MSG_INIT_COMPLETE = 0x1adea001;
    public final static int MSG_QUERY_RESULT = 0x1adea101;

}
