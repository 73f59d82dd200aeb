/*
 * Swaps one of Typeface's static typeface fields for a font loaded from the app's assets, using
 * reflection.
 */
package com.cyrinix.book.housingapp;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class typefaceutil {

    public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
        try {
            final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);

            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);
            // The field is static, so the target object is null. A missing asset or an unknown
            // field name is only logged, and the default font stays in place.
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
            Log.d("MM",e.toString());
            Log.d("MM","Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride);


        }
    }

}
