/*
 * Holds a single BitmapFactory.Options that config() sets in place and build() returns, so every
 * build() hands back the same object.
 */
package bitmap

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Builds the options for BitmapFactory's decode calls.
 */
class BitmapOptionsBuilder {
    private val options = BitmapFactory.Options()

    fun config(config: Bitmap.Config): BitmapOptionsBuilder = apply { options.inPreferredConfig = config }

    fun build(): BitmapFactory.Options = options
}
