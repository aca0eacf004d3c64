/*
 * Reads and writes small files by path, reporting failure as an empty result or false instead of
 * throwing. Reading fills one 64 KiB buffer in a loop and trims it to the bytes read. The string
 * reader decodes those bytes as UTF-8, and the writer encodes its value the same way.
 */
package com.norrelio.driver;

import com.google.common.base.Charsets;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class AdapiUtility
{
    
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[] {};

    public static byte[] readSysClassAsByteArray(String aPath)
    {
        InputStream in    = null;

        try
        {
            byte[] buffer = new byte[1024 * 64];
            int    pos    = 0;

            in = new FileInputStream(aPath);

            for(;;)
            {
                // The requested length is the space left in the buffer, so once pos reaches 65536
                // the read asks for 0 bytes, returns 0, and the loop ends with at most 64 KiB.
                int len = in.read(buffer, pos, buffer.length - pos);
                if(len <= 0)
                    break;

                pos += len;
            }

            // An empty file returns the shared empty array, not a new copy.
            return pos > 0 ? Arrays.copyOf(buffer, pos) : EMPTY_BYTE_ARRAY;
        }
        catch(IOException aE)
        {
            // A missing file or a read error gives the same empty array as an empty file.
            return EMPTY_BYTE_ARRAY;
        }
        finally
        {
            if(in != null)
                try
                {
                    in.close();
                }
                catch(IOException aE)
                {
                }
        }
    }

    public static String readSysClassAsString(String aPath)
    {
        return new String(readSysClassAsByteArray(aPath), Charsets.UTF_8);
    }

    public static boolean writeSysClass(String aPath, String aValue)
    {
        OutputStream out = null;

        boolean      ret = false;

        try
        {
            out = new FileOutputStream(aPath);
            out.write(aValue.getBytes("utf-8"));

            // True only once the whole encoded value was written; an error while closing does not
            // change the result.
            ret = true;
        }
        catch(IOException aE)
        {
        }
        finally
        {
            if(out != null)
                try
                {
                    out.close();
                }
                catch(IOException aE)
                {
                    ;// Nothing.
                }
        }
        return ret;
    }
}
