/*
 * Drives a serial port through a native library. A configuration post sets the baud rate and fills
 * a table of named hex commands. A post naming a control looks up one entry, converts its hex text
 * to bytes and writes them with sendCommand. When the entry has a repeat count, the same byte
 * array is resent through mHandler, each message carrying the remaining count and the delay, so
 * one request produces repeatCount + 1 writes. doGet reports the current baud rate and default
 * repeat settings, and doUninit releases the native side and empties the table.
 */
package com.norrelio.driver.rs232;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norrelio.driver.BaseDriverService;
import com.norrelio.driver.BaseHardware;
import com.norrelio.driver.Constants;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NorreLioRS232 extends BaseHardware {
    private static final String TAG = "NorreLioRS232";

    static {
        Log.d(TAG, "Loading libraries...");
        // The native methods declared at the end of the class are bound from this library, so it
        // is loaded once when the class is first initialized, before any instance can call them.
        System.loadLibrary("rs232_service");
    }

    /**
     * Message code for resend messages: arg1 holds how many resends remain after this one and arg2
     * the delay in milliseconds.
     */
    private static final int MSG_COUNTER = 100;
    /**
     * One table entry. cmd is hex text that may contain spaces and may be null, in which case
     * posting its id sends nothing. repeatCount is the number of extra sends after the first, and
     * repeatInterval is the delay in milliseconds between them.
     */
    class RS232Cmd {
        public String cmd;
        public int repeatCount;
        public int repeatInterval;
    }

    private int baudrate = 0;
    private int defaultRepeatCount = 0;
    private int defaultRepeatInterval = 0;

    /**
     * Command table keyed by the JSON id; it is rebuilt from scratch on every configuration post
     * and cleared on uninit.
     */
    private HashMap<String, RS232Cmd> m_Cmds = new HashMap<String, RS232Cmd>();

    private final int mHardwareId;

    /**
     * Built without a Looper, so messages run on the looper of the thread that constructs this
     * driver.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_COUNTER) {
                // Resend the command until the repeat count runs out
                byte[] bcmd = (byte[])msg.obj;
                sendCommand(bcmd, bcmd.length);
                int repeatCount = msg.arg1;
                // Example with repeatCount 2: doPost writes once and queues arg1 = 1; this handler
                // writes and queues arg1 = 0; it writes again and stops, three writes in all.
                if (repeatCount > 0 ){
                    Message newmsg = mHandler.obtainMessage(MSG_COUNTER, repeatCount - 1, msg.arg2, bcmd);
                    mHandler.sendMessageDelayed(newmsg, msg.arg2);
                }
            }

            super.handleMessage(msg);
        }
    };

    public NorreLioRS232(
            BaseDriverService aDriverService,
            int aHardwareId
    ) {
        super(aDriverService, Constants.TYPE_RS232);
        mHardwareId = aHardwareId;
    }

    @Override
    protected final boolean doProbe(Bundle aOptions, int[] aPreferredHardwareId) {
        // Reports success exactly as the native probe does; the options and preferred ids are not
        // consulted.
        boolean res = nativeProbe();
        if (res) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void doUninit() {
        // Frees the native side first, then drops the command table and any queued resends.
        release();
        m_Cmds.clear();
        mHandler.removeMessages(MSG_COUNTER);
    }

    @Override
    protected final Bundle doGet() {
        Log.i(TAG, "NorreLioRS232 doGet!!!");
        // The baud rate and default repeat settings are those of the last configuration post, or
        // zero before one.
        Bundle res = new Bundle();
        res.putInt("baudrate", baudrate);
        res.putInt("repeatCount", defaultRepeatCount);
        res.putInt("repeatInterval", defaultRepeatInterval);

        String controls = "\'controls\':[";
        Iterator iter = m_Cmds.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            RS232Cmd cmd = m_Cmds.get(key);
            String tmp = "{\'id\':" + key + ",";
            if (cmd.cmd != null) {
                tmp = tmp + "\'command\':\'" + cmd.cmd + "\',";
            }
            tmp = tmp + "\'repeatCount\':" + cmd.repeatCount + ",";
            tmp = tmp + "\'repeatInterval\':" + cmd.repeatInterval;
            tmp = tmp + "},";
            controls = controls + tmp;
        }
        controls = controls + "]";

        return res;
    }

    @Override
    protected final Bundle doPost(Bundle aData) {
        Log.i(TAG, "NorreLioRS232 doPost!!!");
        Bundle res = new Bundle();
        // A non-null control selects the send path; without it the post is treated as a new
        // configuration.
        String control  = aData.getString("control");
        if (control != null) {
            Log.i(TAG, "NorreLioRS232 send command!!!");
            RS232Cmd cmd = m_Cmds.get(control);
            // An unknown id returns a bundle whose control value is Not found, and nothing is
            // written.
            if (cmd == null) {
                Log.i(TAG, "NorreLioRS232 command: " + control + "not found!!");
                res.putString("control", "Not found");
                return res;
            }
            boolean ret;
            try {
                if(cmd.cmd != null){
                    // Spaces are removed, so a command such as 0A FF becomes 0AFF, which converts
                    // to the two bytes 0x0A and 0xFF.
                    String s = cmd.cmd.replace(" ", "");
                    Log.d(TAG, "sendCommand - " + s);
                    byte[] bcmd = hexStringToByteArray(s);
                    ret = sendCommand(bcmd, bcmd.length);
                    // The control name is echoed, and the repeat chain started, only when the
                    // native write reports success; after a failed write the result is an empty
                    // bundle.
                    if (ret) {
                        res.putString("control", control);

                        if (cmd.repeatCount > 0) {
                            // The queued message is the first resend, so arg1 holds the resends
                            // left after it; a repeatCount of 1 queues arg1 = 0 and gives exactly
                            // one extra write.
                            Message msg = mHandler.obtainMessage(MSG_COUNTER, cmd.repeatCount - 1, cmd.repeatInterval, bcmd);
                            mHandler.sendMessageDelayed(msg, cmd.repeatInterval);
                        }
                    }
                }
            } catch (Exception e) {
                // Conversion and write errors, such as an odd-length hex string, are logged here
                // and leave the result without a control entry.
                Log.i(TAG, "NorreLioRS232 sendcommand Exception - " + e);
            }

        } else {
            Log.i(TAG, "NorreLioRS232 updateTable!!!");
            // The old table is dropped before anything is parsed, so a post whose controls fail to
            // parse leaves the table empty.
            m_Cmds.clear();
            String str = aData.getString("baudrate");
            if (str != null) {
                // A value that is not a decimal integer throws NumberFormatException out of
                // doPost; init is called with the new rate on every post that carries one.
                baudrate = Integer.valueOf(str).intValue();
                init(baudrate);
            }

            // The defaults are read before the controls because parseCmdArray uses them for any
            // entry that omits its own repeat fields.
            str = aData.getString("repeatCount");
            if (str != null) {
                defaultRepeatCount = Integer.valueOf(str).intValue();
            }
            str = aData.getString("repeatInterval");
            if (str != null) {
                defaultRepeatInterval = Integer.valueOf(str).intValue();
            }

            JSONArray array = null;
            str = aData.getString("controls");
            Log.i(TAG, "NorreLioRS232 updateTable - controls: !!!" + str);
            try {
                // A malformed or missing controls string leaves array null, and no entries are
                // added.
                if (str != null) {
                    array = new JSONArray(str);
                }
            } catch (JSONException je) {
                Log.e(TAG, "JSONArray failed!");
            }
            if (array != null) {
                parseCmdArray(array);
            }

            // The reply is a copy of every key the caller posted.
            res.putAll(aData);
        }

        return res;
    }

    /**
     * Reads two hex digits per byte, high nibble first, so 7F01 gives 0x7F then 0x01. With an odd
     * length the final charAt(i + 1) reads past the end and throws
     * StringIndexOutOfBoundsException.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Returns null instead of throwing when the key is absent, which lets parseCmdArray treat
     * missing fields as defaults.
     */
    private String getString(JSONObject obj, String key) {
        try {
            return obj.getString(key);
        } catch (JSONException je) {
            return null;
        }
    }

    /**
     * Returns null when the element is not a JSON object, so parseCmdArray skips it.
     */
    private JSONObject getJSONObject(JSONArray obj, int index) {
        try {
            return obj.getJSONObject(index);
        } catch (JSONException je) {
            return null;
        }
    }

    /**
     * Adds one entry per JSON object, filling absent repeat fields from the current defaults. With
     * defaults 2 and 500, an entry giving only id and command gets repeatCount 2 and
     * repeatInterval 500. A later entry with the same id replaces the earlier one, and an entry
     * without an id is stored under the null key.
     */
    private void parseCmdArray(JSONArray array) {
        for (int i = 0; i < array.length(); i ++) {
            JSONObject obj = getJSONObject(array, i);
            if (obj == null) {
                continue;
            }

            RS232Cmd cmd = new RS232Cmd();
            String id = getString(obj, "id");
            cmd.cmd = getString(obj, "command");
            String str = getString(obj, "repeatCount");
            cmd.repeatCount =  str == null ? defaultRepeatCount : Integer.valueOf(str).intValue();
            str = getString(obj, "repeatInterval");
            cmd.repeatInterval =  str == null ? defaultRepeatInterval : Integer.valueOf(str).intValue();

            m_Cmds.put(id, cmd);
        }

        Log.d(TAG, "cmd table ================================================");
        Log.d(TAG, "baudrate: " + baudrate + ", default repeat count: "+defaultRepeatCount+", default repeat interval: "+defaultRepeatInterval);
        Iterator iter = m_Cmds.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            RS232Cmd cmd = m_Cmds.get(key);
            Log.d(TAG, key + " : " + cmd.cmd + ", " + cmd.repeatCount + ", " + cmd.repeatInterval);
        }
        Log.d(TAG, "cmd table ================================================");
    }


    private void logVerbose(String logMessage) {
        Log.v(TAG, logMessage);
    }

    private void logInfo(String logMessage) {
        Log.i(TAG, logMessage);
    }

    private void logError(String logMessage) {
        Log.e(TAG, logMessage);
    }

    private native boolean init(int baudrate);

    private native boolean nativeProbe();

    private native void release();

    private native int nativeGet(int aHardwareId, Bundle outBundle);

    private native int nativePost(int aHardwareId, Bundle aIn, Bundle aOut);

    /**
     * Writes len bytes of cmd; doPost and the resend handler both use it, and only the first
     * write's result decides the reply.
     */
    private native boolean sendCommand(byte[] cmd, int len);
}
