/*
 * Fills compose views on a warning's detail screen: one with warnKantonOverview for the warning's
 * cantons, one with its list of images. For each image, imageContent builds an OkHttp client
 * around a ChecksumInterceptor made for that image, swaps it into Coil's loader and requests the
 * image with a remembered retry count as a parameter. The painter's state then picks what shows:
 * the image, a progress indicator over it while loading, or an error panel whose retry button
 * bumps the count. Taps on a shown image go to onImageClick, which showImages routes to
 * FullscreenImageActivity.
 */
@file:JvmName("WarnungenDetailImageContent")

package app.warnungen

import android.view.View
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.aldavia.form.BlogUrls
import ch.admin.babs.alertswiss.FullscreenImageActivity
import ch.admin.babs.alertswiss.R
import ch.admin.babs.alertswiss.shared.cap.MeldungDetail
import ch.admin.babs.alertswiss.shared.cap.MeldungImage
import coil.Coil
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import theme.TextStyles

/**
 * Sets the view's whole content; calling again with another detail replaces what it showed before.
 */
fun showCantons(composeView: ComposeView, md: MeldungDetail) = composeView.setContent {
    warnKantonOverview(md.cantons)
}

/**
 * Composes the image list of one detail and opens a tapped image full screen, started from the
 * host view's context with the same key, checksum and MIME type as the inline request.
 */
fun showImages(composeView: ComposeView, md: MeldungDetail, view: View) = composeView.setContent {
    imageContent(md) { image ->
        FullscreenImageActivity.start(view.context, image.urlKey, image.checksum, image.mimeType)
    }
}

@Composable
fun imageContent(detail: MeldungDetail, onImageClick: (MeldungImage) -> Unit) {
    // A detail without images composes nothing, not even the column or a divider.
    if (detail.images.isEmpty()) return
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The divider comes before each image, so the first image also has one above it.
        for (image in detail.images) {
            // divider between images
            Divider(thickness = 1.5.dp, color = colorResource(R.color.divider_line))
            // With no title, the image follows the divider directly; SelectionContainer lets the
            // title be selected and copied.
            image.title?.let { title ->
                SelectionContainer(Modifier.fillMaxWidth()) {
                    Text(title, Modifier.padding(30.dp), style = TextStyles.imageTitle())
                }
            }
            // The retry count goes into the request under "retry_hash"; the retry button only
            // increments it, so a changed value is what makes the request differ from the failed one.
            var retryCount by remember { mutableStateOf(0) }
            val context = LocalContext.current
            // The client is built per image because its interceptor is made from this image.
            val okHttpClient = WarnungenDetailViewHelper.INSTANCE.buildHttpClient(context, WarnungenDetailViewHelper.ChecksumInterceptor(image))
            // newBuilder keeps the settings of Coil's shared loader and changes only the HTTP
            // client.
            val imageLoader = Coil.imageLoader(context).newBuilder().okHttpClient(okHttpClient).build()
            // The URL is the base URL, the key, a dot and the MIME type field as given.
            val imageUrl = BlogUrls.baseUrl() + image.urlKey + '.' + image.mimeType
            val request = ImageRequest.Builder(context).data(imageUrl).crossfade(true)
                .setParameter("retry_hash", retryCount).build()
            // A request that differs from the last one starts a new load, so a retryCount going
            // from 0 to 1 gives retry_hash 1 and a new fetch.
            val painter = rememberAsyncImagePainter(request, imageLoader)
            Box {
                // The image stays composed in every state but Error, so while loading the progress
                // indicator is drawn over it in the same Box.
                if (painter.state !is AsyncImagePainter.State.Error) {
                    // A null description gives an empty content description; only a composed image
                    // can be tapped.
                    Image(
                        painter,
                        image.descriptionText ?: "",
                        Modifier.fillMaxWidth().height(200.dp).padding(horizontal = 30.dp).clickable { onImageClick(image) },
                        contentScale = ContentScale.Fit,
                    )
                }
                // retry state handling
                when (painter.state) {
                    is AsyncImagePainter.State.Loading -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = colorResource(R.color.main_color_info), strokeWidth = 4.dp)
                    }
                    is AsyncImagePainter.State.Error -> Column(
                        Modifier.fillMaxWidth().background(colorResource(R.color.surface_alert)).padding(20.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(stringResource(R.string.dialog_loading_error_title), style = TextStyles.errorTitle())
                        Spacer(Modifier.height(10.dp))
                        Text(stringResource(R.string.IOError_message2), style = TextStyles.errorMessage())
                        Spacer(Modifier.height(20.dp))
                        // Incrementing the remembered count recomposes this image with a changed
                        // request; the other images are not reloaded.
                        Button(
                            onClick = { retryCount++ },
                            shape = RoundedCornerShape(2.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.text_color_alarm)),
                        ) {
                            Text(stringResource(R.string.dialog_retry))
                        }
                    }
                    else -> Unit
                }
            }
            // Like the title, the description is shown only when present and is selectable.
            image.descriptionText?.let { description ->
                SelectionContainer(Modifier.fillMaxWidth()) {
                    Text(description, Modifier.padding(30.dp), style = TextStyles.imageDescription())
                }
            }
        }
    }
}
