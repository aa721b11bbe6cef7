package ch.admin.babs.alertswiss.shared.map

import ch.admin.babs.alertswiss.shared.cap.City
import io.openmobilemaps.mapscore.shared.graphics.objects.TextureHolderInterface
import io.openmobilemaps.mapscore.shared.map.LayerInterface
import io.openmobilemaps.mapscore.shared.map.coordinates.Coord
import io.openmobilemaps.mapscore.shared.map.coordinates.CoordinateSystemIdentifiers

/**
 * City labels: each city's name is measured and drawn into a texture by the callbacks and placed at
 * the city's position.
 */
class CityOverlay(callbacks: CityOverlayCallbacks, cities: List<City>) : LayerInterface() {

    data class Label(val city: City, val position: Coord, val size: TextureSize, val texture: TextureHolderInterface?)

    val labels: List<Label> = cities.map { city ->
        val size = callbacks.measureLabel(city.name)
        Label(
            city,
            Coord(CoordinateSystemIdentifiers.EPSG4326(), city.longitude, city.latitude, 0.0),
            size,
            callbacks.drawLabel(size.width, size.height, city.name)
        )
    }
}
