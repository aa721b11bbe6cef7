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
import androidx.compose.ui.platform.k0_2;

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

import coil.compose.AsyncImagePainter;

import d1.q1_2;

import e0.w_2;

import j0.b3_2;
import j0.i2_2;
import j0.l1_2;
import j0.o_2;
import j0.t2_2;
import j0.x3_2;
import j0.y_2;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import jb.b0_2;

import labels.CapTypeLabels;

import network.HttpClientFactory;

import p7.j_2;

import t1.e0_2;

import theme.MeldungColors;
import theme.TextStyles;

import uc.c0_2;
import uc.v_2;
import uc.x_2;

import v1.g_2;

import w0.k_2;

import x.i_2;

import xb.l_2;

/**
 * Holds technical code for populating the warning detail views.
 */
public final class WarnungenDetailViewHelper {
    public static final WarnungenDetailViewHelper INSTANCE = new WarnungenDetailViewHelper();
    /**
     * The pattern gives weekday, day.month.year and 24-hour time. The locale for weekday names is
     * read once, when the class is loaded.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd.MM.yyyy, HH:mm", Locale.getDefault());
    public static final int STABILITY = 8;
    private static final float IMAGE_HEIGHT = 200;
    private static final float IMAGE_HORIZONTAL_PADDING = 30;

    /**
     * INSTANCE is the only instance.
     */
    private WarnungenDetailViewHelper() {
    }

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
        headlineView.setTextColor(q1_2.i(MeldungColors.colorOf(md)));
        ComposeView kantonsComposeView = view.findViewById(R.id.warnung_kantons_list);
        kantonsComposeView.setContent((xb.p_2) r0.d_2.b(-931493408, true, new CantonsContent(md)));

        // area
        TextView areaView = view.findViewById(R.id.warnung_detail_area);
        areaView.setText(md.getArea());

        // Meldung body
        TextView descriptionView = view.findViewById(R.id.warnung_detail_description);
        // An empty or null body hides the view. The text is still set below, so the view holds the
        // current body either way.
        descriptionView.setVisibility(TextUtils.isEmpty(md.getBody()) ? View.GONE : View.VISIBLE);
        TextLinkifier.setLinkifiedText(descriptionView, md.getBody());

        // Images
        ComposeView imageComposeView = view.findViewById(R.id.warnung_image_compose_view);
        imageComposeView.setContent((xb.p_2) r0.d_2.b(73302679, true, new ImageContentHost(md, view)));

        // Instructions
        View verhaltensempfehlungen = view.findViewById(R.id.warnung_detail_instructions_section);
        // An empty list hides the section. ALARM gets title_verhaltensanweisungen; every other
        // type gets title_verhaltensempfehlungen.
        if (!md.getInstruction().isEmpty()) {
            verhaltensempfehlungen.setVisibility(View.VISIBLE);
            TextView instructionsTitle = view.findViewById(R.id.warnung_detail_instructions_title);
            instructionsTitle.setText(md.getType() == CapType.ALARM ? R.string.title_verhaltensanweisungen : R.string.title_verhaltensempfehlungen);
        } else {
            verhaltensempfehlungen.setVisibility(View.GONE);
        }
        ViewGroup instructionsContainer = view.findViewById(R.id.warnung_detail_instructions);
        // Cleared on every call, so populating the same view again does not add the instructions
        // twice. This also runs when the list is empty, leaving the container blank.
        instructionsContainer.removeAllViews();

        for (MeldungInstruction instruction : md.getInstruction()) {
            int pictogrammNummer = 1;
            String pictogrammId = instruction.getPictogrammId();
            AnimationDrawable animation = new AnimationDrawable();

            // load the numbered frames until no further file exists
            try {
                // Frames are named <pictogrammId>-<n>.png, with n counting up from 1 without gaps.
                // The loop ends only when opening the next file throws IOException, so a missing
                // number ends the sequence and later files are never read.
                while (true) {
                    final String pictoName = pictogrammId + "-" + pictogrammNummer + ".png";
                    InputStream iStream = DataManagerProvider.openBundleFile(view.getContext(), DataManagerProvider.BundleType.pictograms, pictoName);
                    Drawable drawable = Drawable.createFromStream(iStream, pictogrammId);
                    // A null drawable throws IllegalArgumentException, which is not caught here
                    // and leaves populateView.
                    if (drawable == null) {
                        throw new IllegalArgumentException("Required value was null.");
                    }
                    // Each frame shows for 40 ms, so a pictogram with 25 frames runs once per
                    // second.
                    animation.addFrame(drawable, 40);
                    pictogrammNummer++;
                }
            } catch (IOException e) {
                // no further frame
            }

            // Inflated with attachToRoot false, so the box gets the container's layout params but
            // is added only by the explicit addView below.
            View instructionBox = inflater.inflate(R.layout.item_warningdetail_instruction, instructionsContainer, false);
            ImageView pictogramm = instructionBox.findViewById(R.id.warnung_detail_instruction_pictogram);

            // Without any frame the pictogram is hidden instead of showing an empty drawable.
            if (animation.getNumberOfFrames() > 0) {
                // The start is posted to the view's queue, so it runs after the drawable is set
                // below and the view is attached. setOneShot(false) makes the animation loop.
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
            // Frame numbering restarts at 1 for every instruction. Without this reset the next
            // pictogram would start at the previous one's last number plus one and skip its own
            // first frames.
            pictogrammNummer = 1;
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
        // Cleared first for the same reason: each call rebuilds the links from md alone.
        webLinks.removeAllViews();
        for (MeldungContactWeb contactWeb : links) {
            View container = inflater.inflate(R.layout.view_meldung_contact_link, webLinks, false);
            TextView link = container.findViewById(R.id.warnung_detail_contact_link);
            String url = contactWeb.getUrl();

            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            final Uri uri = Uri.parse(url);
            // Without a title, the URI's host is shown instead of the full URL.
            link.setText(!TextUtils.isEmpty(contactWeb.getTitle()) ? contactWeb.getTitle() : uri.getHost());
            link.setVisibility(View.VISIBLE);
            link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // use a single listener, needed for click and touch listener
            final LinkClickListener listener = new LinkClickListener(ctx, uri);
            link.setOnClickListener(listener);
            link.setOnTouchListener(new TouchListener(listener));
            webLinks.addView(link);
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
        // getPublicationDate is taken as milliseconds since the epoch, as Date(long) expects.
        Date date = new Date(md.getPublicationDate());

        final StringBuilder sb = new StringBuilder();

        if (Objects.equals(ctx.getString(R.string.language), "fr")) {
            sb.append(DATE_FORMAT.format(date));
        } else {
            final String dateStr = DATE_FORMAT.format(date);
            sb.append(hc.n_2.C(dateStr, ".,", ",", false, 4, null));
        }

        // Without a sender the text ends after the time, with no trailing separator.
        if (!TextUtils.isEmpty(md.getSender())) {
            sb.append(", ").append(md.getSender());
        }

        senderView.setText(sb);

        ViewGroup translatedSection = view.findViewById(R.id.warnung_detail_translated_section);
        TextView translatedButton = view.findViewById(R.id.warnung_detail_translated_button);
        // The section is hidden only when there is neither a listener nor a translated text. A
        // translated text without a listener still shows the section, with the button hidden.
        if (translationClickListener == null && !md.getUsesGoogleTranslationService()) {
            translatedSection.setVisibility(View.GONE);
        } else {
            translatedSection.setVisibility(View.VISIBLE);
            // The label offers the opposite of what is shown: the original when the text is
            // translated, the translation otherwise.
            translatedButton.setText(md.getUsesGoogleTranslationService() ? R.string.translated_by_google_show_original : R.string.translated_by_google_show_translation);
            translatedButton.setVisibility(translationClickListener != null ? View.VISIBLE : View.GONE);
            translatedButton.setOnClickListener(translationClickListener);
        }

        // The type label becomes the icon's content description, since the icon carries no text of
        // its own.
        String warnungTypStr = ctx.getString(CapTypeLabels.titleRes(md.getType()));
        view.findViewById(R.id.warnung_detail_type_icon).setContentDescription(warnungTypStr);
    }

    /**
     * ImageContentHost calls this; it forwards to imageContent on the given helper.
     */
    public static final void renderImageContent(
            WarnungenDetailViewHelper helper,
            MeldungDetail detail,
            l_2<? super MeldungImage, b0_2> onImageClick,
            j0.l_2 composer,
            int changed
    ) {
        helper.imageContent(detail, onImageClick, composer, changed);
    }

    /**
     * Composes, for each image of detail, a divider, an optional title, the image or its loading
     * or error state, and an optional description. With no images nothing is composed.
     */
    private final void imageContent(
            MeldungDetail detail,
            l_2<? super MeldungImage, b0_2> onImageClick,
            j0.l_2 composer,
            int changed
    ) {
        final j0.l_2 composerLocal = composer.n(38709656);
        int flags = changed;
        // Mask 6 holds detail's bits and mask 48 holds onImageClick's. When the caller leaves a
        // slot at 0, it is filled here with 4 or 2 for detail and 32 or 16 for onImageClick.
        if ((changed & 6) == 0) flags |= composerLocal.k(detail) ? 4 : 2;
        if ((changed & 48) == 0) flags |= composerLocal.k(onImageClick) ? 32 : 16;

        // 0x13 is 19, bits 0, 1 and 4. The result is 18 only when bit 0 is clear and the two slots
        // hold 2 and 16; only then can the body be skipped.
        if ((flags & 0x13) == 18 && composerLocal.p()) {
            composerLocal.u();
        } else {
            if (o_2.L()) {
                o_2.S(38709656, flags, -1, "ch.admin.babs.alertswiss.warnungen.WarnungenDetailViewHelper.ImageContent (WarnungenDetailViewHelper.kt:258)");
            }
            if (!detail.getImages().isEmpty()) {
                final x.a_2.f_2 rowArrangement = x.a_2.a.a();
                final w0.e_2.b_2 rowAlignment = w0.e_2.a.i();
                final w0.l_2.a_2 rowFillModifier = w0.l_2.a_5;
                final e0_2 rowMeasurePolicy = x.f_2.a(rowArrangement, rowAlignment, composerLocal, 54);
                final int rowCompositionKey = j0.h_2.a(composerLocal, 0);
                final y_2 rowCompositionLocals = composerLocal.B();
                final w0.l_2 rowLayoutModifier = k_2.e(composerLocal, rowFillModifier);
                final g_2.a_2 rowNodeFactory = g_2.o;
                final xb.a_2<g_2> rowNodeInit = rowNodeFactory.a();
                if (composerLocal.q() == null) {
                    j0.h_2.b();
                }
                composerLocal.o();
                if (composerLocal.l()) {
                    composerLocal.Q(rowNodeInit);
                } else {
                    composerLocal.D();
                }
                final j0.l_2 rowComposer = x3_2.a(composerLocal);

                x3_2.b(rowComposer, rowMeasurePolicy, rowNodeFactory.c());
                x3_2.b(rowComposer, rowCompositionLocals, rowNodeFactory.e());
                final xb.p_2 rowSetKey = rowNodeFactory.b();
                boolean rowKeyMismatch = rowComposer.l() || !yb.o_2.a(rowComposer.f(), rowCompositionKey);
                if (rowKeyMismatch) {
                    rowComposer.G(rowCompositionKey);
                    rowComposer.P(rowCompositionKey, rowSetKey);
                }
                x3_2.b(rowComposer, rowLayoutModifier, rowNodeFactory.d());
                final i_2 rowScope = i_2.a;
                composerLocal.O(-1974773059);
                for (final MeldungImage image1 : detail.getImages()) {

                    // divider between images
                    long lineColor = a2.a_2.a(R.color.divider_line, composerLocal, 6);
                    g0.i_2.a(null, r2.h_2.h(1.5f), lineColor, composerLocal, 48, 1);

                    String imageTitle = image1.getTitle();
                    composerLocal.O(-1974771850);
                    // A null title adds nothing, but an empty string still gets a title row; the
                    // description below follows the same rule.
                    if (imageTitle != null) {
                        w_2.b(
                                androidx.compose.foundation.layout.h_2.c(w0.l_2.a_5, 0.0f, 1, null),
                                (xb.p_2) r0.d_2.d(1295214438, true, new TitleContent(imageTitle), composerLocal, 54),
                                composerLocal,
                                54,
                                0
                        );
                        b0_2 unit = b0_2.a;
                    }
                    composerLocal.F();
                    composerLocal.O(-1974764509);
                    Object retryStateObj = composerLocal.f();
                    j0.l_2.a_2 composerCompanion = j0.l_2.a;
                    // The retry counter is created only when the slot holds nothing yet, starting
                    // at 0; later passes take the stored counter.
                    if (retryStateObj == composerCompanion.a()) {
                        retryStateObj = b3_2.a(0);
                        composerLocal.G(retryStateObj);
                    }
                    final l1_2 retryCount = (l1_2) retryStateObj;
                    composerLocal.F();
                    // A client is built for each image with its own ChecksumInterceptor, so every
                    // download is checked against that image's checksum and no other.
                    final v_2[] interceptors = {new ChecksumInterceptor(image1)};
                    final x_2 okHttpClient = INSTANCE.buildHttpClient(
                            composerLocal.x(k0_2.g()),
                            interceptors
                    );
                    final p7.h_2 imageLoader = j_2.a(composerLocal.x(k0_2.g())).a().i(okHttpClient).d();
                    // The URL is the base URL, the key, a dot and the MIME type field as given.
                    // Key "abc" with type "png" gives the base URL followed by "abc.png".
                    final String imageUrl =
                            BlogUrls.baseUrl() +
                                    image1.getUrlKey() +
                                    '.' +
                                    image1.getMimeType();
                    // The retry count goes into the request under "retry_hash". The retry button
                    // only increments that count, so a changed value is what makes the request
                    // differ from the failed one.
                    final b8.h_2 imageRequest =
                            b8.h_2.a_2.o(
                                    (
                                            new b8.h_2.a_2(composerLocal.x(k0_2.g()))
                                                    .d(imageUrl)
                                    ).c(true),
                                    "retry_hash",
                                    getRetryCount(retryCount),
                                    null,
                                    4,
                                    null
                            ).a();
                    final AsyncImagePainter painter = coil.compose.b_2.c(
                            imageRequest,
                            imageLoader,
                            null,
                            null,
                            null,
                            0,
                            null,
                            composerLocal,
                            0,
                            124
                    );
                    // box
                    final w0.l_2.a_2 retryRequestModifier = w0.l_2.a_5;
                    final w0.e_2.a_2 retryAlignment = w0.e_2.a;
                    final e0_2 retryMeasurePolicy = x.c_2.g(retryAlignment.m(), false);
                    final int retryCompositionKey = j0.h_2.a(composerLocal, 0);
                    final y_2 retryCompositionLocals = composerLocal.B();
                    final w0.l_2 retryLayoutModifier = k_2.e(composerLocal, retryRequestModifier);
                    final g_2.a_2 boxNodeFactory = g_2.o;
                    final xb.a_2<g_2> boxNodeInit = boxNodeFactory.a();
                    if (composerLocal.q() == null) {
                        j0.h_2.b();
                    }
                    composerLocal.o();
                    if (composerLocal.l()) {
                        composerLocal.Q(boxNodeInit);
                    } else {
                        composerLocal.D();
                    }
                    final j0.l_2 retryBoxComposer = x3_2.a(composerLocal);

                    x3_2.b(retryBoxComposer, retryMeasurePolicy, boxNodeFactory.c());
                    x3_2.b(retryBoxComposer, retryCompositionLocals, boxNodeFactory.e());
                    final xb.p_2 boxSetKey = boxNodeFactory.b();
                    boolean retryCompositionMismatch = retryBoxComposer.l()
                            || !yb.o_2.a(retryBoxComposer.f(), retryCompositionKey);
                    if (retryCompositionMismatch) {
                        retryBoxComposer.G(retryCompositionKey);
                        retryBoxComposer.P(retryCompositionKey, boxSetKey);
                    }
                    x3_2.b(retryBoxComposer, retryLayoutModifier, boxNodeFactory.d());
                    final x.e_2 retryBoxScope = x.e_2.a;
                    composerLocal.O(1639081672);
                    // The image is composed in every state except Error, so it is present while
                    // loading. In Error only the error column with its retry button is shown.
                    if (!(painter.B() instanceof AsyncImagePainter.State.Error)) {
                        final MeldungImage clickedImage = image1;
                        w0.l_2 imageModifier = retryRequestModifier;
                        imageModifier = androidx.compose.foundation.layout.h_2.c(imageModifier, 0.0f, 1, null);
                        imageModifier = androidx.compose.foundation.layout.h_2.d(imageModifier, r2.h_2.h(IMAGE_HEIGHT));
                        imageModifier = androidx.compose.foundation.layout.e_2.g(imageModifier, r2.h_2.h(IMAGE_HORIZONTAL_PADDING), 0.0f, 2, null);
                        composerLocal.O(1639087853);
                        // (flags & 0x70) == 32 holds when onImageClick's slot is 32. Then, or when
                        // composerLocal.N(clickedImage) is true, a new lambda replaces the stored
                        // one, so a click never reaches an old image or callback.
                        boolean clickChanged = (flags & 0x70) == 32 | composerLocal.N(clickedImage);
                        Object action = composerLocal.f();
                        if ((clickChanged) || (action == composerCompanion.a())) {
                            action = (xb.a_2<b0_2>) () -> invokeImageClick(onImageClick, clickedImage);
                            composerLocal.G(action);
                        }
                        final xb.a_2 clickAction = (xb.a_2) action;
                        composerLocal.F();
                        final w0.l_2 clickModifier = androidx.compose.foundation.c_2.f(
                                imageModifier,
                                false,
                                null,
                                null,
                                clickAction,
                                7,
                                null
                        );
                        String description = clickedImage.getDescriptionText();
                        // A null description becomes an empty content description.
                        if (description == null) {
                            description = "";
                        }
                        s.u_2.a(
                                painter,
                                description,
                                clickModifier,
                                null,
                                t1.j_2.a.a(),
                                0.0f,
                                null,
                                composerLocal,
                                24576,
                                104
                        );
                    }
                    composerLocal.F();
                    // retry state handling
                    if (painter.B() instanceof AsyncImagePainter.State.Loading) {
                        composerLocal.O(-727631984);
                        final w0.e_2 loadingContentAlignment = retryAlignment.d();
                        final w0.l_2 loadingSizeModifier = androidx.compose.foundation.layout.h_2.c(retryRequestModifier, 0.0f, 1, null);
                        final e0_2 loadingMeasurePolicy = x.c_2.g(loadingContentAlignment, false);
                        final int loadingCompositionKey = j0.h_2.a(composerLocal, 0);
                        final y_2 loadingCompositionLocals = composerLocal.B();
                        final w0.l_2 loadingLayoutModifier = k_2.e(composerLocal, loadingSizeModifier);
                        final xb.a_2<g_2> loadingNodeInit = boxNodeFactory.a();
                        if (composerLocal.q() == null) {
                            j0.h_2.b();
                        }
                        composerLocal.o();
                        if (composerLocal.l()) {
                            composerLocal.Q(loadingNodeInit);
                        } else {
                            composerLocal.D();
                        }
                        final j0.l_2 loadingComposer = x3_2.a(composerLocal);

                        x3_2.b(loadingComposer, loadingMeasurePolicy, boxNodeFactory.c());
                        x3_2.b(loadingComposer, loadingCompositionLocals, boxNodeFactory.e());
                        final xb.p_2 loadingSetKey = boxNodeFactory.b();
                        boolean loadingMismatch = loadingComposer.l()
                                || !yb.o_2.a(loadingComposer.f(), loadingCompositionKey);
                        if (loadingMismatch) {
                            loadingComposer.G(loadingCompositionKey);
                            loadingComposer.P(loadingCompositionKey, loadingSetKey);
                        }
                        x3_2.b(loadingComposer, loadingLayoutModifier, boxNodeFactory.d());
                        final long indicatorColor = a2.a_2.a(R.color.main_color_info, composerLocal, 6);
                        g0.n_2.a(null, indicatorColor, r2.h_2.h(4), 0L, 0, composerLocal, 384, 25);
                        composerLocal.L();
                        composerLocal.F();
                    } else if (painter.B() instanceof AsyncImagePainter.State.Error) {
                        composerLocal.O(-727313273);
                        final w0.l_2 layoutModifier = androidx.compose.foundation.layout.h_2.c(retryRequestModifier, 0.0f, 1, null);
                        final long backgroundColor = a2.a_2.a(R.color.surface_alert, composerLocal, 6);
                        final w0.l_2 errorModifier = androidx.compose.foundation.a_2.b(layoutModifier, backgroundColor, null, 2, null);
                        final float errorPadding = 20;
                        final w0.l_2 paddedModifier = androidx.compose.foundation.layout.e_2.e(errorModifier, r2.h_2.h(errorPadding));
                        final w0.e_2.b_2 verticalAlignment = retryAlignment.f();
                        final e0_2 columnMeasurePolicy = x.f_2.a(x.a_2.a.c(), verticalAlignment, composerLocal, 48);
                        final int columnCompositionKey = j0.h_2.a(composerLocal, 0);
                        final y_2 columnCompositionLocals = composerLocal.B();
                        final w0.l_2 columnLayoutModifier = k_2.e(composerLocal, paddedModifier);
                        final g_2.a_2 columnNodeFactory = boxNodeFactory;
                        final xb.a_2<g_2> columnNodeInit = columnNodeFactory.a();
                        if (composerLocal.q() == null) {
                            j0.h_2.b();
                        }
                        composerLocal.o();
                        if (composerLocal.l()) {
                            composerLocal.Q(columnNodeInit);
                        } else {
                            composerLocal.D();
                        }
                        final j0.l_2 columnComposer = x3_2.a(composerLocal);

                        x3_2.b(columnComposer, columnMeasurePolicy, columnNodeFactory.c());
                        x3_2.b(columnComposer, columnCompositionLocals, columnNodeFactory.e());
                        final xb.p_2 columnSetKey = columnNodeFactory.b();
                        boolean columnMismatch = columnComposer.l()
                                || !yb.o_2.a(columnComposer.f(), columnCompositionKey);
                        if (columnMismatch) {
                            columnComposer.G(columnCompositionKey);
                            columnComposer.P(columnCompositionKey, columnSetKey);
                        }
                        x3_2.b(columnComposer, columnLayoutModifier, columnNodeFactory.d());
                        final i_2 columnScope = i_2.a;
                        g0.u_2.a(a2.h_2.a(R.string.dialog_loading_error_title, composerLocal, 6), null, 0L, 0L, null, null, null,
                                0L, null, null, 0L, 0, false, 0, 0, null, TextStyles.errorTitle(composerLocal, 0), composerLocal, 0, 0, 65534);
                        x.m0_2.a(androidx.compose.foundation.layout.h_2.d(retryRequestModifier, r2.h_2.h(10)), composerLocal, 6);
                        g0.u_2.a(a2.h_2.a(R.string.IOError_message2, composerLocal, 6), null, 0L, 0L, null, null, null, 0L, null,
                                null, 0L, 0, false, 0, 0, null, TextStyles.errorMessage(composerLocal, 0), composerLocal, 0, 0, 65534);
                        x.m0_2.a(androidx.compose.foundation.layout.h_2.d(retryRequestModifier, r2.h_2.h(errorPadding)), composerLocal, 6);
                        final g0.a_2 retryButtonColors = g0.b_2.a.b(a2.a_2.a(R.color.text_color_alarm, composerLocal, 6), 0L, 0L, 0L, composerLocal,
                                g0.b_2.o << 12, 14);
                        final a0.f_2 retryButtonShape = a0.g_2.b(a0.c_2.b(r2.h_2.h(2)));
                        composerLocal.O(16774575);
                        Object retryAction = composerLocal.f();
                        // The retry action is stored once. It captures only retryCount, the
                        // counter object of this image slot, so it does not need rebuilding.
                        if (retryAction == composerCompanion.a()) {
                            retryAction = (xb.a_2<b0_2>) () -> incrementRetryCount(retryCount);
                            composerLocal.G(retryAction);
                        }
                        final xb.a_2 retryClick = (xb.a_2) retryAction;
                        composerLocal.F();
                        g0.d_2.a(retryClick, null, false, retryButtonShape, retryButtonColors, null, null, null, null,
                                ImageContentSingletons.INSTANCE.retryButtonContent(), composerLocal, 805306374, 486);
                        composerLocal.L();
                        composerLocal.F();
                    } else {
                        composerLocal.O(-726396479);
                        composerLocal.F();
                    }
                    composerLocal.L();
                    String descriptionText = image1.getDescriptionText();
                    composerLocal.O(-1974673214);
                    if (descriptionText != null) {
                        w_2.b(
                                androidx.compose.foundation.layout.h_2.c(retryRequestModifier, 0.0f, 1, null),
                                (xb.p_2) r0.d_2.d(1580891343, true, new DescriptionContent(descriptionText), composerLocal, 54),
                                composerLocal,
                                54,
                                0
                        );
                        b0_2 unit = b0_2.a;
                    }
                    composerLocal.F();
                }
                composerLocal.F();
                composerLocal.L();
            }
            if (o_2.L()) {
                o_2.R();
            }
        }
        t2_2 restartScope = composerLocal.s();
        if (restartScope != null) {
            WarnungenDetailViewHelper helper = this;
            // On restart the same detail, callback and original changed value are passed back,
            // with bit 0 set.
            restartScope.a((restartComposer, recomposeFlags) -> restartImageContent(helper, detail, onImageClick, changed, restartComposer, (int) recomposeFlags));
        }
    }

    /**
     * Each press of the retry button raises the count by exactly one, starting from 0.
     */
    private static final b0_2 incrementRetryCount(l1_2 retryCount) {
        setRetryCount(retryCount, getRetryCount(retryCount) + 1);
        return b0_2.a;
    }

    private static final b0_2 invokeImageClick(l_2 onImageClick, MeldungImage image) {
        onImageClick.i(image);
        return b0_2.a;
    }

    private static final int getRetryCount(l1_2 retryCount) {
        return retryCount.c();
    }

    private static final void setRetryCount(l1_2 retryCount, int value) {
        retryCount.i(value);
    }

    private static final b0_2 restartImageContent(WarnungenDetailViewHelper helper, MeldungDetail detail, l_2 onImageClick, int changed, j0.l_2 composer, int recomposeFlags) {
        helper.imageContent(detail, onImageClick, composer, i2_2.a(changed | 1));
        return b0_2.a;
    }

    /**
     * The given interceptors are added in array order, before HttpClientFactory.configure receives
     * the builder.
     */
    private final x_2 buildHttpClient(Context context, v_2... interceptors) {
        HttpClientFactory clientFactory = HttpClientFactory.INSTANCE;
        x_2.a_2 clientBuilder = new x_2.a_2();
        int arrayIndex = 0;
        int arrayLength = interceptors.length;
        while (arrayIndex < arrayLength) {
            v_2 current = interceptors[arrayIndex];
            clientBuilder.a(current);
            arrayIndex++;
        }
        return clientFactory.configure(clientBuilder, context).c();
    }

    /**
     * Shows the canton overview for the cantons of the given detail.
     */
    static final class CantonsContent implements xb.p_2 {
        private final MeldungDetail detail;

        CantonsContent(MeldungDetail md) {
            this.detail = md;
        }

        public final void Content(j0.l_2 composer, int changed) {
            if ((changed & 3) == 2 && composer.p()) {
                composer.u();
                return;
            }
            if (o_2.L()) {
                o_2.S(-931493408, changed, -1, "ch.admin.babs.alertswiss.warnungen.WarnungenDetailViewHelper.populateView.<anonymous> (WarnungenDetailViewHelper.kt:87)");
            }
            KantonOverview.warnKantonOverview(this.detail.getCantons(), composer, 0);
            if (o_2.L()) {
                o_2.R();
            }
        }

        @Override
        public Object o(Object p1, Object p2) {
            Content((j0.l_2) p1, ((Number) p2).intValue());
            return b0_2.a;
        }
    }

    /**
     * Composes the image list of one detail and opens a tapped image full screen, started from the
     * host view's context.
     */
    static final class ImageContentHost implements xb.p_2 {
        private final MeldungDetail detail;
        private final View view;

        ImageContentHost(MeldungDetail md, View view) {
            this.detail = md;
            this.view = view;
        }

        private static final b0_2 openFullscreenImage(View view, MeldungImage meldungImage) {
            FullscreenImageActivity.Companion companion = FullscreenImageActivity.Companion;
            Context context = view.getContext();
            // Passes the same key, checksum and MIME type that the inline request is built from.
            companion.start(context, meldungImage.getUrlKey(), meldungImage.getChecksum(), meldungImage.getMimeType());
            return b0_2.a;
        }

        public final void Content(j0.l_2 composer, int changed) {
            if ((changed & 3) == 2 && composer.p()) {
                composer.u();
                return;
            }
            if (o_2.L()) {
                o_2.S(73302679, changed, -1, "ch.admin.babs.alertswiss.warnungen.WarnungenDetailViewHelper.populateView.<anonymous> (WarnungenDetailViewHelper.kt:101)");
            }
            WarnungenDetailViewHelper helper = WarnungenDetailViewHelper.INSTANCE;
            MeldungDetail detail = this.detail;
            composer.O(2035499390);
            boolean viewChanged = composer.k(this.view);
            final View hostView = this.view;
            Object clickRecord = composer.f();
            // The click lambda is rebuilt when this.view differs from last time or when nothing is
            // stored yet, so full-screen opening always uses the current view's context.
            if (viewChanged || clickRecord == j0.l_2.a.a()) {
                clickRecord = (l_2<MeldungImage, b0_2>) image -> openFullscreenImage(hostView, image);
                composer.G(clickRecord);
            }
            l_2 onImageClick = (l_2) clickRecord;
            composer.F();
            renderImageContent(helper, detail, onImageClick, composer, 0);
            if (o_2.L()) {
                o_2.R();
            }
        }

        @Override
        public Object o(Object p1, Object p2) {
            Content((j0.l_2) p1, ((Number) p2).intValue());
            return b0_2.a;
        }
    }

    /**
     * Shows one image title in the imageTitle text style.
     */
    static final class TitleContent implements xb.p_2 {
        private final String title;

        TitleContent(String title) {
            this.title = title;
        }

        public final void Content(j0.l_2 composer, int changed) {
            if ((changed & 3) == 2 && composer.p()) {
                composer.u();
                return;
            }
            if (o_2.L()) {
                o_2.S(1295214438, changed, -1, "ch.admin.babs.alertswiss.warnungen.WarnungenDetailViewHelper.ImageContent.<anonymous>.<anonymous>.<anonymous> (WarnungenDetailViewHelper.kt:268)");
            }
            f2.m0_2 itemTitleStyle = TextStyles.imageTitle(composer, 0);
            final w0.l_2 itemTitleModifier = androidx.compose.foundation.layout.e_2.e(w0.l_2.a_5, r2.h_2.h(30));
            g0.u_2.a(this.title, itemTitleModifier, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, itemTitleStyle, composer, 48, 0, 65532);
            if (o_2.L()) {
                o_2.R();
            }
        }

        @Override
        public Object o(Object p1, Object p2) {
            Content((j0.l_2) p1, ((Number) p2).intValue());
            return b0_2.a;
        }
    }

    /**
     * Shows one image description in the imageDescription text style.
     */
    static final class DescriptionContent implements xb.p_2 {
        private final String description;

        DescriptionContent(String description) {
            this.description = description;
        }

        public final void Content(j0.l_2 composer, int changed) {
            if ((changed & 3) == 2 && composer.p()) {
                composer.u();
                return;
            }
            if (o_2.L()) {
                o_2.S(1580891343, changed, -1, "ch.admin.babs.alertswiss.warnungen.WarnungenDetailViewHelper.ImageContent.<anonymous>.<anonymous>.<anonymous> (WarnungenDetailViewHelper.kt:352)");
            }
            final f2.m0_2 itemDescriptionStyle = TextStyles.imageDescription(composer, 0);
            final w0.l_2 itemDescriptionModifier = androidx.compose.foundation.layout.e_2.e(w0.l_2.a_5, r2.h_2.h(30));
            g0.u_2.a(this.description, itemDescriptionModifier, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, itemDescriptionStyle, composer, 48, 0, 65532);
            if (o_2.L()) {
                o_2.R();
            }
        }

        @Override
        public Object o(Object p1, Object p2) {
            Content((j0.l_2) p1, ((Number) p2).intValue());
            return b0_2.a;
        }
    }

    /**
     * Rejects a successful image response whose SHA checksum does not match the image's checksum.
     */
    public static final class ChecksumInterceptor implements v_2 {
        private final MeldungImage image;

        ChecksumInterceptor(MeldungImage image) {
            this.image = image;
        }

        @Override
        public uc.b0_2 a(v_2.a_2 chain) {
            try {
                uc.b0_2 response = chain.a(chain.u());
                if (response.U()) {
                    c0_2 responseBody = response.a();
                    id.g_2 sourceForChecksum = null;

                    if (responseBody != null) {
                        sourceForChecksum = responseBody.l();
                    }

                    if (sourceForChecksum != null) {
                        sourceForChecksum.t0(Long.MAX_VALUE);
                    }
                    final id.e_2 checksumBuffer = (sourceForChecksum != null) ? sourceForChecksum.d()
                            : null;
                    // read from a copy so the body stays readable
                    final id.e_2 checksumCopy = checksumBuffer != null ? checksumBuffer.clone() : null;
                    final byte[] checksumBytes = checksumCopy != null ? checksumCopy.J() : null;
                    // With no body, checksumBytes stays null and checksumMatches is false, so a
                    // missing body on this branch fails the same way as a wrong checksum.
                    final boolean checksumMatches = checksumBytes != null
                            && XmlVerifierInterface.Companion.checkShaSum(checksumBytes, this.image.getChecksum());
                    if (!checksumMatches) {
                        throw new IOException("Sha Checksum does not match");
                    }
                }

                return response;
            } catch (Throwable thrown) {
                // Every throwable, the IOException above included, is rethrown as the same object
                // without wrapping. The outer throw is never reached; it only lets the method end
                // without a return.
                throw sneakyThrow(thrown);
            }
        }

        // rethrows checked exceptions without declaring them
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased at run time, so it never fails and the original throwable
            // leaves unchanged.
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
            // The first click always passes, since lastClickTime starts at 0. An ignored click
            // does not move lastClickTime, so clicks at t, t+300 ms and t+600 ms open the link at
            // t and at t+600 ms.
            if (elapsedTime < 500) {
                return;
            }
            this.lastClickTime = now;

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(this.uri);

            // If no app can handle the URI, startActivity throws ActivityNotFoundException.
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
            if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                lastDownTime = System.currentTimeMillis();
            } else if (event != null && event.getAction() == MotionEvent.ACTION_UP &&
                    (System.currentTimeMillis() - lastDownTime) <= 200) {
                clickListener.onClick(v);
            }
            return false;
        }
    }
}
