/*
 * Shows one image full screen with a close button. start() packs the URL key, the ShaChecksum and
 * the MIME type into the intent. onCreate reads all three back, failing fast if any is missing. It
 * passes them with the blog base URL to a ShaVerifiedBitmapLoader run through CallbackTaskBuilder.
 * Only a successful load reaches showImage, which puts the bitmap into the image view.
 */
package ch.admin.babs.alertswiss

import alerts.ShaVerifiedBitmapLoader
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import ch.admin.babs.alertswiss.shared.signing.ShaChecksum
import loader.CallbackTaskBuilder
import loader.LoadListener
import app.aldavia.form.BlogUrls
import app.alerts.ui.DeviceUtils

class FullscreenImageActivity : FragmentActivity() {

    companion object {
        /**
         * Keys are prefixed with the class name so they cannot clash with other extras in the same
         * intent.
         */
        private const val ARG_IMG_DIGEST = "ch.admin.babs.alertswiss.FullscreenImageActivity.ARG_IMG_DIGEST"
        private const val ARG_IMG_CHECKSUM = "ch.admin.babs.alertswiss.FullscreenImageActivity.ARG_IMG_CHECKSUM"
        private const val ARG_MIME_TYPE = "ch.admin.babs.alertswiss.FullscreenImageActivity.ARG_MIME_TYPE"

        fun start(context: Context, urlKey: String, checksum: ShaChecksum, mimeType: String) {
            // The checksum travels as a Serializable extra, which is why onCreate reads it back
            // with getSerializableExtra.
            context.startActivity(
                Intent(context, FullscreenImageActivity::class.java)
                    .putExtra(ARG_IMG_DIGEST, urlKey)
                    .putExtra(ARG_IMG_CHECKSUM, checksum)
                    .putExtra(ARG_MIME_TYPE, mimeType)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Tablets follow the sensor and user settings; phones are locked to portrait.
        requestedOrientation =
                    if (DeviceUtils.isTablet(this)) {
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                    else {
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }

        setContentView(R.layout.activity_fullscreen_image)
        findViewById<View>(R.id.close).setOnClickListener(::finishOnClick)

        // A missing or mistyped extra throws IllegalArgumentException, so the activity crashes on
        // launch rather than loading without its data.
        val digest = intent.getStringExtra(ARG_IMG_DIGEST)
            ?: throw IllegalArgumentException("No valid url key provided for FullscreenImageActivity")
        val checksum = intent.getSerializableExtra(ARG_IMG_CHECKSUM) as? ShaChecksum
            ?: throw IllegalArgumentException("No valid checksum provided for FullscreenImageActivity")
        val mimeType = intent.getStringExtra(ARG_MIME_TYPE)
            ?: throw IllegalArgumentException("No valid mimeType provided for FullscreenImageActivity")

        val imageView = findViewById<ImageView>(R.id.fullscreen_image)
        // The image view stays empty until onSuccess delivers the bitmap.
        CallbackTaskBuilder<Bitmap>()
            .onSuccess { bitmap, loadListener -> showImage(imageView, bitmap, loadListener) }
            .execute(
                ShaVerifiedBitmapLoader(BlogUrls.baseUrl(), digest, checksum, mimeType)
            )
    }

    private fun finishOnClick(v: View?) {
        finish()
    }

    private fun showImage(imageView: ImageView, bitmap: Bitmap, loadListener: LoadListener<*>?) {
        imageView.setImageBitmap(bitmap)
    }
}
