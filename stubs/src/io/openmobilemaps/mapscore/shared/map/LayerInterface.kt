// Stand-in for the Open Mobile Maps renderer (io.openmobilemaps, not served by any registry):
// a layer keeps only whether it is shown.
package io.openmobilemaps.mapscore.shared.map

open class LayerInterface {
    var isHidden: Boolean = false
        private set

    open fun show() {
        isHidden = false
    }

    open fun hide() {
        isHidden = true
    }
}
