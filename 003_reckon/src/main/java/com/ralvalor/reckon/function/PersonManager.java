/*
 * Stores the person ID under one shared-preferences key and reads it back. isExistPersonID treats
 * an empty stored value the same as a missing one.
 */
package com.ralvalor.reckon.function;

import android.content.Context;
import android.text.TextUtils;

import com.ralvalor.reckon.share.SharePrefUtil;

public class PersonManager extends BaseManager {

    /**
     * 在本地存在
     * @param context
     * @return
     */
    public static boolean isExistPersonID(Context context) {
        String personID = SharePrefUtil.getString(context, "person_id", null);
        return !TextUtils.isEmpty(personID);
    }

    public static void savePersonID(Context context, String id) {
        // ReckonService calls this on every startReport, so each call overwrites the earlier ID.
        SharePrefUtil.saveString(context, "person_id", id);
    }

    public static String getLocalPersonID(Context context){
        return SharePrefUtil.getString(context, "person_id",null);
    }
}
