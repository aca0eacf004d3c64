/*
 * Message codes for driver manager requests and their replies, plus the manager's log tag.
 */
package com.norrelio.driverManager;

public final class ManagerConstants {
    public static final int MSG_INIT = 1;
    public static final int MSG_BIND_DRIVER = 2;

    public static final int MSG_LIST_IDS_BY_TYPE = 0x00010001;
    public static final int MSG_QUERY_GET = 0x00020001;
    public static final int MSG_QUERY_POST = 0x00020002;

    /**
     * Each reply code is its request code with the top bit set; for example MSG_QUERY_GET_REPLY is
     * 0x80020001.
     */
    public static final int MSG_LIST_IDS_BY_TYPE_REPLY = MSG_LIST_IDS_BY_TYPE | 0x80000000;
    public static final int MSG_QUERY_GET_REPLY = MSG_QUERY_GET | 0x80000000;
    public static final int MSG_QUERY_POST_REPLY = MSG_QUERY_POST | 0x80000000;

    public static final String LOG_TAG = "DriverManagerService";
}
