/*
 * Maps a country code to the drawable resource of the same name in the app package; getIdentifier
 * returns 0 when no such drawable exists.
 */
package im.sum.store.synchronization;

import android.content.Context;

public class CountryCode {

    private final Context context;

    public CountryCode(Context context) {
        this.context = context;
    }

    public int getResource(String code) {
        return context.getResources().getIdentifier("drawable/" + code, null, context.getPackageName());
    }
}
