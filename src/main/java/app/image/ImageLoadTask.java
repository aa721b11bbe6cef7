/*
 * Fetches an image into the file cache through CachedFileLoader, then decodes the cached file into
 * a Bitmap.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import errors.CoroutineSuspension;

import http.Request;

import java.io.IOException;

import loader.CachedFileLoader;

/**
 * Loads an image through the file cache and decodes it.
 */
public class ImageLoadTask extends CachedFileLoader<Bitmap> {
    public ImageLoadTask(Request request) {
        super(request);
    }

    @Override
    public Bitmap load() throws IOException, CoroutineSuspension {
        super.load();
        Bitmap bitmap = BitmapFactory.decodeFile(getFile().getPath());
        // decodeFile returns null for data it cannot decode. Turning that null into an IOException
        // reports it as a load failure that names the URL.
        if (bitmap == null) {
            throw new IOException("Cannot decode " + getRequest().getUrl());
        }
        return bitmap;
    }
}
