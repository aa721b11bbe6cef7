/*
 * Loads map type icons from the assets, choosing the file variant that fits the screen density and
 * using a fallback name when the preferred file is missing. The constructor indexes the folder's
 * file names once, so loadIcon can check that a file exists without opening it. When compose is
 * set, an enclosing icon named after the base name, if present, is combined with the result.
 */
package app.alerts.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ch.admin.babs.alertswiss.shared.cap.MeldungIcon;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MapTypeIconLoader {

    private Set<String> assetNames;

    public MapTypeIconLoader(final Context context) {
        try {
            assetNames = new HashSet<>();
            // If listing throws, the set stays empty, so every lookup falls back to the fallback
            // name.
            assetNames.addAll(Arrays.asList(context.getAssets().list("metadata/maptypeicons")));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Bitmap loadIcon(final Context context, final MeldungIcon meldungIcon, final boolean compose) {
        try {
            // The density is rounded, so 1.5 becomes 2 and picks @2x, 0.75 becomes 1 and picks
            // plain .png, and 3.5 or more picks @4x.
            int density = Math.round(context.getResources().getDisplayMetrics().density);

            String scale;
            if (density <= 1) {
                scale = ".png";
            } else if (density >= 4) {
                scale = "@4x" + ".png";
            } else {
                scale = "@" + density + "x" + ".png";
            }
            String assetBaseName = meldungIcon.getIconName();
            String fallbackAssetBaseName = meldungIcon.getFallbackName();

            String baseName;
            if (!assetNames.contains(assetBaseName + scale)) {
                // The fallback name is not checked against the set; if it is missing too, open
                // throws and the method returns null.
                baseName = fallbackAssetBaseName;
            } else {
                baseName = assetBaseName;
            }

            Bitmap icon;
            try (InputStream in = context.getAssets().open("metadata/maptypeicons/" + baseName + scale)) {
                icon = BitmapFactory.decodeStream(in);
            }

            if (compose) {
                // The enclosing asset takes its name from the first two characters of the chosen
                // base name, at the same scale.
                String enclosingBaseName = baseName.length() >= 2 ? baseName.substring(0, 2) : null;
                if (enclosingBaseName != null && assetNames.contains(enclosingBaseName + scale)) {
                    Bitmap enclosing;
                    try (InputStream in = context.getAssets().open("metadata/maptypeicons/" + enclosingBaseName + scale)) {
                        enclosing = BitmapFactory.decodeStream(in);
                    }
                    Bitmap composedBitmap = BitmapComposer.compose(enclosing, icon);
                    // Both source bitmaps are recycled after composing, so only the composed
                    // bitmap may be used afterwards.
                    icon.recycle();
                    enclosing.recycle();

                    return composedBitmap;
                }
            }

            return icon;
        } catch (Exception e) {
            // Any failure, including a missing asset, is logged and yields null, so callers must
            // handle a null icon.
            e.printStackTrace();
            return null;
        }
    }
}
