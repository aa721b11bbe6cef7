/*
 * Fills a warning detail screen from a MeldungDetail: type icon, headline, cantons and images
 * (handed to Compose views), body text, instruction boxes with animated pictograms, contact text
 * and web links, identifier, a date and sender line, and a translation toggle. populateView does
 * this in one pass over views found by id under the given root. It empties the instruction and
 * link containers before refilling them, so the same root can be populated again without
 * duplicates. Each web link gets one LinkClickListener shared by its click listener and a
 * TouchListener, and that listener's 500 ms gate keeps the double dispatch from opening the link
 * twice. ChecksumInterceptor is an OkHttp interceptor that can be passed to buildHttpClient.
 */
package app.warnungen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.compose.ui.platform.ComposeView;

import app.alerts.ui.MapTypeIconLoader;
import app.alerts.ui.TextLinkifier;
import app.data.DataManagerProvider;
import app.aldavia.form.BlogUrls;

import ch.admin.babs.alertswiss.FullscreenImageActivity;
import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.shared.cap.CapType;
import ch.admin.babs.alertswiss.shared.cap.MeldungContactWeb;
import ch.admin.babs.alertswiss.shared.cap.MeldungDetail;
import ch.admin.babs.alertswiss.shared.cap.MeldungImage;
import ch.admin.babs.alertswiss.shared.cap.MeldungInstruction;
import ch.admin.babs.alertswiss.shared.signing.XmlVerifierInterface;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import labels.CapTypeLabels;

import network.HttpClientFactory;

import theme.MeldungColors;
import theme.TextStyles;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

/**
 * Holds technical code for populating the warning detail views.
 */
public final class WarnungenDetailViewHelper {
    /**
     * Single shared instance; the private constructor below keeps it the only one.
     */
    public static final WarnungenDetailViewHelper INSTANCE = new WarnungenDetailViewHelper();
    /**
     * Shared formatter whose locale is taken once, when the class loads, so day names follow that
     * locale rather than any later change.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd.MM.yyyy, HH:mm", Locale.getDefault());
    private static final float IMAGE_HEIGHT = 200;
    private static final float IMAGE_HORIZONTAL_PADDING = 30;

    private WarnungenDetailViewHelper() {
    }

    /**
     * The touch listener set on each web link is why the accessibility lint is suppressed.
     * translationClickListener may be null, which hides the translation button.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void populateView(
            View view,
            MeldungDetail md,
            View.OnClickListener translationClickListener
    ) {
        Context ctx = view.getContext();
        LayoutInflater inflater = LayoutInflater.from(ctx);

        // type icon
        ImageView typeIconView = view.findViewById(R.id.warnung_detail_type_icon);
        Bitmap bitmap = new MapTypeIconLoader(ctx).loadIcon(ctx, md.getIcon(), false);
        typeIconView.setImageBitmap(bitmap);

        // headline (header)
        TextView headlineView = view.findViewById(R.id.warnung_detail_headline);
        headlineView.setText(md.getHeadline());
        headlineView.setTextColor(MeldungColors.colorOf(md));
        ComposeView kantonsComposeView = view.findViewById(R.id.warnung_kantons_list);
        WarnungenDetailImageContent.showCantons(kantonsComposeView, md);

        // area
        TextView areaView = view.findViewById(R.id.warnung_detail_area);
        areaView.setText(md.getArea());

        // Meldung body
        TextView descriptionView = view.findViewById(R.id.warnung_detail_description);
        // The view is hidden when the body is null or empty, but the linkifier call below still
        // runs.
        descriptionView.setVisibility(TextUtils.isEmpty(md.getBody()) ? View.GONE : View.VISIBLE);
        TextLinkifier.setLinkifiedText(descriptionView, md.getBody());

        // Images
        ComposeView imageComposeView = view.findViewById(R.id.warnung_image_compose_view);
        WarnungenDetailImageContent.showImages(imageComposeView, md, view);

        // Instructions
        View verhaltensempfehlungen = view.findViewById(R.id.warnung_detail_instructions_section);
        if (!md.getInstruction().isEmpty()) {
            verhaltensempfehlungen.setVisibility(View.VISIBLE);
            TextView instructionsTitle = view.findViewById(R.id.warnung_detail_instructions_title);
            // ALARM messages get the "instructions" title; every other type gets the
            // "recommendations" title.
            instructionsTitle.setText(md.getType() == CapType.ALARM ? R.string.title_verhaltensanweisungen : R.string.title_verhaltensempfehlungen);
        } else {
            verhaltensempfehlungen.setVisibility(View.GONE);
        }
        ViewGroup instructionsContainer = view.findViewById(R.id.warnung_detail_instructions);
        // Cleared first so that calling populateView again on the same view does not stack old
        // instruction boxes.
        instructionsContainer.removeAllViews();

        for (MeldungInstruction instruction : md.getInstruction()) {
            // Frame files are numbered from 1: for an id "p" the loop opens p-1.png, p-2.png and
            // so on until opening a file throws IOException.
            int pictogrammNummer = 1;
            String pictogrammId = instruction.getPictogrammId();
            AnimationDrawable animation = new AnimationDrawable();

            // load the numbered frames until no further file exists
            try {
                while (true) {
                    final String pictoName = pictogrammId + "-" + pictogrammNummer + ".png";
                    InputStream iStream = DataManagerProvider.openBundleFile(view.getContext(), DataManagerProvider.BundleType.pictograms, pictoName);
                    Drawable drawable = Drawable.createFromStream(iStream, pictogrammId);
                    // The stream is closed before the null check, so a file that cannot be decoded
                    // still has its stream closed.
                    iStream.close();
                    if (drawable == null) {
                        // This exception is not an IOException, so the catch below does not stop
                        // it and it leaves populateView.
                        throw new IllegalArgumentException("Required value was null.");
                    }
                    // Each frame is shown for 40 ms, which is 25 frames per second.
                    animation.addFrame(drawable, 40);
                    pictogrammNummer++;
                }
            } catch (IOException e) {
                // no further frame
            }

            View instructionBox = inflater.inflate(R.layout.item_warningdetail_instruction, instructionsContainer, false);
            ImageView pictogramm = instructionBox.findViewById(R.id.warnung_detail_instruction_pictogram);

            // Zero frames means even the first file was missing, so the pictogram is hidden
            // instead of showing an empty drawable.
            if (animation.getNumberOfFrames() > 0) {
                // Starting is posted to the view's message queue so the animation starts only
                // after the drawable has been set and the view is attached.
                pictogramm.post(() -> {
                    animation.setOneShot(false);
                    animation.start();
                });
                pictogramm.setImageDrawable(animation);
                pictogramm.setVisibility(View.VISIBLE);
            } else {
                pictogramm.setVisibility(View.GONE);
            }

            TextView instructionTextView = instructionBox.findViewById(R.id.warnung_detail_instruction);
            TextLinkifier.setLinkifiedText(instructionTextView, instruction.getInstruction());
            instructionsContainer.addView(instructionBox);
        }

        // Contact
        TextView contact = view.findViewById(R.id.warnung_detail_contact);
        if (TextUtils.isEmpty(md.getContact())) {
            contact.setVisibility(View.GONE);
        } else {
            contact.setVisibility(View.VISIBLE);
            TextLinkifier.setLinkifiedText(contact, md.getContact());
        }

        // Contact - Web links
        LinearLayout webLinks = view.findViewById(R.id.warnung_detail_contact_links);
        List<MeldungContactWeb> links = md.getWebUrls();
        webLinks.removeAllViews();
        for (MeldungContactWeb contactWeb : links) {
            View container = inflater.inflate(R.layout.view_meldung_contact_link, webLinks, false);
            TextView link = container.findViewById(R.id.warnung_detail_contact_link);
            String url = contactWeb.getUrl();

            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            final Uri uri = Uri.parse(url);
            // Without a title the link shows only the host of the parsed URI.
            link.setText(!TextUtils.isEmpty(contactWeb.getTitle()) ? contactWeb.getTitle() : uri.getHost());
            link.setVisibility(View.VISIBLE);
            link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // use a single listener, needed for click and touch listener
            final LinkClickListener listener = new LinkClickListener(ctx, uri);
            link.setOnClickListener(listener);
            // Both listeners share one LinkClickListener, so its 500 ms gate drops the second of
            // the two calls a single tap can trigger.
            link.setOnTouchListener(new TouchListener(listener));
            webLinks.addView(container);
        }

        // Meldungs identifier
        TextView warningIdentifier = view.findViewById(R.id.warnung_detail_warning_identifier);
        if (TextUtils.isEmpty(md.getIdentifier())) {
            warningIdentifier.setVisibility(View.GONE);
        } else {
            warningIdentifier.setVisibility(View.VISIBLE);
            warningIdentifier.setText(md.getIdentifier());
        }

        // Sender and publication date
        TextView senderView = view.findViewById(R.id.warnung_detail_publication_date);
        // The publication date is read as milliseconds since the epoch.
        Date date = new Date(md.getPublicationDate());

        final StringBuilder sb = new StringBuilder();

        // For French the formatted text is kept as is. For other languages every ".," is replaced
        // with ",", so an abbreviated day name that ends in a period loses that period before the
        // comma.
        if (Objects.equals(ctx.getString(R.string.language), "fr")) {
            sb.append(DATE_FORMAT.format(date));
        } else {
            final String dateStr = DATE_FORMAT.format(date);
            sb.append(dateStr.replace(".,", ","));
        }

        if (!TextUtils.isEmpty(md.getSender())) {
            sb.append(", ").append(md.getSender());
        }

        senderView.setText(sb);

        ViewGroup translatedSection = view.findViewById(R.id.warnung_detail_translated_section);
        TextView translatedButton = view.findViewById(R.id.warnung_detail_translated_button);
        // The section is hidden only when there is no listener and the text was not machine
        // translated. A translated message with no listener still shows the section, but without
        // the button.
        if (translationClickListener == null && !md.getUsesGoogleTranslationService()) {
            translatedSection.setVisibility(View.GONE);
        } else {
            translatedSection.setVisibility(View.VISIBLE);
            // The label offers the opposite of the current state: "show original" when the text is
            // translated, otherwise "show translation".
            translatedButton.setText(md.getUsesGoogleTranslationService() ? R.string.translated_by_google_show_original : R.string.translated_by_google_show_translation);
            translatedButton.setVisibility(translationClickListener != null ? View.VISIBLE : View.GONE);
            translatedButton.setOnClickListener(translationClickListener);
        }

        // Gives the type icon a spoken label for screen readers, taken from the message type.
        String warnungTypStr = ctx.getString(CapTypeLabels.titleRes(md.getType()));
        view.findViewById(R.id.warnung_detail_type_icon).setContentDescription(warnungTypStr);
    }

    /**
     * Interceptors are added in argument order, then the shared factory applies its common
     * settings before the client is built.
     */
    final OkHttpClient buildHttpClient(Context context, Interceptor... interceptors) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        for (Interceptor interceptor : interceptors) {
            clientBuilder.addInterceptor(interceptor);
        }
        return HttpClientFactory.INSTANCE.configure(clientBuilder, context).build();
    }

    /**
     * Rejects a successful image response whose SHA checksum does not match the image's checksum.
     */
    public static final class ChecksumInterceptor implements Interceptor {
        private final MeldungImage image;

        ChecksumInterceptor(MeldungImage image) {
            this.image = image;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) {
            try {
                Response response = chain.proceed(chain.request());
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    BufferedSource sourceForChecksum = null;

                    if (responseBody != null) {
                        sourceForChecksum = responseBody.source();
                    }

                    if (sourceForChecksum != null) {
                        // Asking for Long.MAX_VALUE bytes makes the source read the whole body
                        // into its buffer, so the checksum covers every byte.
                        sourceForChecksum.request(Long.MAX_VALUE);
                    }
                    final Buffer checksumBuffer = (sourceForChecksum != null) ? sourceForChecksum.getBuffer()
                            : null;
                    // read from a copy so the body stays readable
                    final Buffer checksumCopy = checksumBuffer != null ? checksumBuffer.clone() : null;
                    final byte[] checksumBytes = checksumCopy != null ? checksumCopy.readByteArray() : null;
                    // A missing body counts as a mismatch, so a successful response without a body
                    // also fails with the IOException.
                    final boolean checksumMatches = checksumBytes != null
                            && XmlVerifierInterface.Companion.checkShaSum(checksumBytes, this.image.getChecksum());
                    if (!checksumMatches) {
                        throw new IOException("Sha Checksum does not match");
                    }
                }

                return response;
            } catch (Throwable thrown) {
                // intercept here declares no checked exceptions, so IOException, from proceed or
                // from the mismatch, is rethrown unchanged through sneakyThrow.
                throw sneakyThrow(thrown);
            }
        }

        // rethrows checked exceptions without declaring them
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // Because of type erasure the cast does nothing at runtime, so the original throwable
            // is thrown as is.
            throw (T) thrown;
        }
    }

    /**
     * Opens the link, ignoring clicks within 500 ms of the previous one.
     */
    public static final class LinkClickListener implements View.OnClickListener {
        private long lastClickTime;
        private final Context context;
        private final Uri uri;

        LinkClickListener(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        @Override
        public void onClick(View v) {
            long now = System.currentTimeMillis();
            long elapsedTime = now - this.lastClickTime;
            // On the first click lastClickTime is 0, so the elapsed time is huge and the click
            // goes through.
            if (elapsedTime < 500) {
                return;
            }
            // The time is updated only for clicks that pass the gate, so ignored clicks do not
            // extend the wait.
            this.lastClickTime = now;

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(this.uri);

            this.context.startActivity(intent);
        }
    }

    // treats a short touch as a click
    public static final class TouchListener implements View.OnTouchListener {
        private long lastDownTime;
        private final LinkClickListener clickListener;

        TouchListener(LinkClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_DOWN only records when the touch started.
            if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                lastDownTime = System.currentTimeMillis();
            } else if (event != null && event.getAction() == MotionEvent.ACTION_UP &&
                    (System.currentTimeMillis() - lastDownTime) <= 200) {
                // An ACTION_UP within 200 ms of the last down counts as a tap and opens the link
                // at once.
                clickListener.onClick(v);
            }
            // Returning false leaves the event to the view, so its own click handling still runs
            // and reaches the same listener, where the 500 ms gate drops it.
            return false;
        }
    }
}
