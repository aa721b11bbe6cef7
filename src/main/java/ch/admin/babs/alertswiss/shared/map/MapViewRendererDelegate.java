package ch.admin.babs.alertswiss.shared.map;

/**
 * Callbacks the native renderer uses for drawing and textures. There is no proxy, so a subclass
 * must implement all of them.
 */
public abstract class MapViewRendererDelegate {

    public abstract void bindMainDrawable();

    public abstract TextureHolder loadCopyright(int widthPixels, int heightPixels);

    public abstract TextureHolder loadImageToTexture(String path, boolean transparent);

    public abstract void invalidate();

    public abstract TextureSize measureCopyright();

}
