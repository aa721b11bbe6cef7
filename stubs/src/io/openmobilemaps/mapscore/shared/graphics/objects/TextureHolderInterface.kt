// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry):
// a texture the renderer would upload; here it only reports its size.
package io.openmobilemaps.mapscore.shared.graphics.objects

abstract class TextureHolderInterface {
    abstract fun getImageWidth(): Int

    abstract fun getImageHeight(): Int
}
