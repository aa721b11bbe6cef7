package app.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import loader.CallbackTaskBuilder;

/**
 * Runs an {@link ImageLoadTask}, shows the bitmap in an image view and then hands it to the
 * onLoaded callback when one is set (BlogDetailFragment fades the shown image in there).
 */
public class ImageBinder<T> {
    private CallbackTaskBuilder.SuccessCallback<T> loadedCallback;

    public ImageBinder<T> onLoaded(CallbackTaskBuilder.SuccessCallback<T> callback) {
        this.loadedCallback = callback;
        return this;
    }

    @SuppressWarnings("unchecked")
    public void bind(ImageLoadTask task, ImageView imageView) {
        new CallbackTaskBuilder<Bitmap>()
                .onSuccess((bitmap, loader) -> {
                    imageView.setImageBitmap(bitmap);
                    if (loadedCallback != null) {
                        loadedCallback.onSuccess((T) bitmap, loader);
                    }
                })
                .execute(task);
    }
}
