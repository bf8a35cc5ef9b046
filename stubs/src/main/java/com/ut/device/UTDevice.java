/*
 * Stand-in for the outside device-id library's UTDevice.getUtdid call, which can't be had here.
 * It makes a random id once and keeps it in the app's SharedPreferences, so the id stays the
 * same for the app's lifetime on this phone.
 */
package com.ut.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UTDevice {
    private static final String PREFS = "ut_device";
    private static final String KEY_UTDID = "utdid";

    public static synchronized String getUtdid(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String utdid = prefs.getString(KEY_UTDID, null);
        if (utdid == null) {
            utdid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_UTDID, utdid).commit();
        }
        return utdid;
    }
}
