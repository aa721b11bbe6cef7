/*
 * Loaded image returned by the delegate, reporting its error status and its image and texture
 * sizes separately, and able to attach itself to a GL texture.
 */
package ch.admin.babs.alertswiss.shared.map;

public abstract class TextureHolder {

    public abstract void attachToGLTexture();

    public abstract TextureDownloadStatus getErrorStatus();

    public abstract int getImageHeight();

    public abstract int getImageWidth();

    public abstract int getTextureHeight();

    public abstract int getTextureWidth();

}
