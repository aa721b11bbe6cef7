/*
 * Abstract hooks that measure label text and draw it into a texture for the city overlay.
 */
package ch.admin.babs.alertswiss.shared.map;

import io.openmobilemaps.mapscore.shared.graphics.objects.TextureHolderInterface;

public abstract class CityOverlayCallbacks {

    public abstract TextureHolderInterface drawLabel(int scale, int size, String text);

    public abstract TextureSize measureLabel(String text);

}
