/*
 * Holds an Android Context and a debug flag that starts as true and can be read or changed through
 * its accessors.
 */
package com.ralvalor.reckon;

import android.content.Context;

public class ReckonAnalyticsConfig {

    private Context context;

    private boolean isDebugModel=true;

    public ReckonAnalyticsConfig(Context context) {
        this.context = context;
    }

    public boolean isDebugModel() {
        return isDebugModel;
    }

    public void setDebugModel(boolean debugModel) {
        isDebugModel = debugModel;
    }
}
