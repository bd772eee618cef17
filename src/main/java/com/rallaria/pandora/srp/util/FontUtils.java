package com.rallaria.pandora.srp.util;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Sets a typeface on a text view, or on every text view under a view group.
 */
public class FontUtils {
    private static final FontUtils sInstance = new FontUtils();

    public static FontUtils getInstance() {
        return sInstance;
    }

    /** A font in the assets of the view's own context. */
    public void replaceFontFromAsset(View root, String fontPath) {
        replaceFont(root, Typeface.createFromAsset(root.getContext().getAssets(), fontPath));
    }

    /** A font in the application's assets. */
    public void replaceFontFromApplicationAsset(View root, String fontPath) {
        replaceFont(root, Typeface.createFromAsset(
                root.getContext().getApplicationContext().getAssets(), fontPath));
    }

    /** A font file on storage. */
    public void replaceFontFromFile(View root, String fontPath) {
        replaceFont(root, Typeface.createFromFile(fontPath));
    }

    private void replaceFont(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                replaceFont(group.getChildAt(i), typeface);
            }
        }
    }
}
