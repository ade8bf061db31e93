/*
 * Looks up the bold, light and regular Montserrat typefaces from the app's font resources through
 * ResourcesCompat, using the given context.
 */
package com.alvivo.android.movistarrecargas.ui;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.alvivo.android.movistarrecargas.R;

public class AppFonts {

    /**
     * ResourcesCompat.getFont throws Resources.NotFoundException if the font resource cannot be
     * retrieved.
     */
    public static Typeface getBold(Context c) {
        return ResourcesCompat.getFont(c, R.font.montserrat_bold);
    }

    public static Typeface getLight(Context c) {
        return ResourcesCompat.getFont(c, R.font.montserrat_light);
    }

    public static Typeface getRegular(Context c) {
        return ResourcesCompat.getFont(c, R.font.montserrat_regular);
    }

}
