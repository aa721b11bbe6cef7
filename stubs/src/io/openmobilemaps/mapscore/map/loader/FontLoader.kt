// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry): the font
// loader of vector layers; with nothing drawn it only keeps its scale.
package io.openmobilemaps.mapscore.map.loader

import android.content.Context

class FontLoader(context: Context, val dpFactor: Float)
