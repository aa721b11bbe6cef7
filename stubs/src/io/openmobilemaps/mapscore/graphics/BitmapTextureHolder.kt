// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry):
// keeps the bitmap it is given.
package io.openmobilemaps.mapscore.graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import io.openmobilemaps.mapscore.shared.graphics.objects.TextureHolderInterface

class BitmapTextureHolder(val bitmap: Bitmap) : TextureHolderInterface() {

    constructor(drawable: Drawable) : this(
        Bitmap.createBitmap(
            maxOf(drawable.intrinsicWidth, 1), maxOf(drawable.intrinsicHeight, 1), Bitmap.Config.ARGB_8888
        ).also { bitmap ->
            drawable.setBounds(0, 0, bitmap.width, bitmap.height)
            drawable.draw(Canvas(bitmap))
        }
    )

    override fun getImageWidth(): Int = bitmap.width

    override fun getImageHeight(): Int = bitmap.height
}
