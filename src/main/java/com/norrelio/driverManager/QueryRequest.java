/*
 * Holds the hardware type and id a query targets; its result is a Bundle, and subclasses supply
 * the query itself.
 */
package com.norrelio.driverManager;

import android.os.Bundle;

public abstract class QueryRequest extends BaseRequest<Bundle> {
    private final int mHardwareType;
    private final int mHardwareId;

    public QueryRequest(int aHardwareType, int aHardwareId) {
        mHardwareType = aHardwareType;
        mHardwareId = aHardwareId;
    }

    public final int getHardwareId() {
        return mHardwareId;
    }
}
