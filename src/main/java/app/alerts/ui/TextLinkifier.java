/*
 * Turns plain text into a Spannable with clickable links and shows it in a TextView. Three regex
 * passes run in turn over the text through RegexSpanReplacer: e-mail addresses first, then web
 * addresses, then phone numbers. Each new match gets a URLSpan with a scheme suited to its kind,
 * plus an OpenSansSpan built from the TextView. setLinkifiedText also installs LinkMovementMethod
 * so the spans respond to taps, and sets the link color.
 */
package app.alerts.ui;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import ch.admin.babs.alertswiss.R;

import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;

public final class TextLinkifier {
    private static final boolean hasLinkSpans(Spanned spanned) {
        Object[] spans = spanned.getSpans(0, spanned.length(), URLSpan.class);
        return spans.length != 0;
    }

    private static final Spanned applyLinkSpan(Spanned input, String link, TextView textView) {
        URLSpan span = new URLSpan(link);
        SpannableStringBuilder builder = new SpannableStringBuilder(input);
        // Both spans cover the whole segment; the exclusive flags keep them from growing when text
        // is inserted at either edge.
        builder.setSpan(span, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new OpenSansSpan(textView), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Turns e-mail addresses, web addresses and phone numbers in the text into links.
     */
    private static final CharSequence linkify(String text, TextView textView) {
        // Order matters: e-mail runs first, so when the web pass later matches the domain after an
        // @, that segment already carries a URLSpan and is left as it is.
        Spannable linkified =
                RegexSpanReplacer.replaceMatches(new SpannableString(text),
                        Pattern.compile("\\b[\\w.%+-]+@([\\w-]+\\.)+[a-z]{2,5}\\b"),
                        (matchResult, spanned) -> linkifyEmail(textView, matchResult, spanned));
        linkified =
                RegexSpanReplacer.replaceMatches(linkified,
                        Pattern.compile(
                                "\\b((https?://)|www\\" +
                                        ".)?(([\\w-]+\\.)+[a-z]{2,}(:\\d{1,5})?([#/]([\\S]*[^\\s).:!'\",;])?)?)"),
                        (matchResult, spanned) -> linkifyWeb(textView, matchResult, spanned));
        // Matches 0 plus a non-zero digit and eight more digits, +41 or 0041 with nine digits,
        // +423 or 00423 with seven digits, and a fixed list of short numbers; single spaces may
        // separate the digits.
        linkified =
                RegexSpanReplacer.replaceMatches(linkified,
                        Pattern.compile(
                                "\\b0[1-9]( ?[0-9]){8}\\b|(\\b00|\\+)41( ?[0-9]){9}\\b|(\\b00|\\+)423( ?[0-9]){7}\\b|\\b(112|117|118|144|145|1414)\\b"),
                        (matchResult, spanned) -> linkifyPhone(textView, matchResult, spanned));

        return linkified;
    }

    private static final Spanned linkifyEmail(TextView textView, MatchResult matchResult, Spanned matchedSegment) {
        Intrinsics.checkNotNullParameter(matchedSegment, "matchedSegment");
        return !hasLinkSpans(matchedSegment) ? applyLinkSpan(matchedSegment, "mailto:" + matchedSegment, textView) : matchedSegment;
    }

    private static final Spanned linkifyWeb(TextView textView, MatchResult matchResult, Spanned matchedSegment) {
        Intrinsics.checkNotNullParameter(matchResult, "matchResult");
        Intrinsics.checkNotNullParameter(matchedSegment, "matchedSegment");
        if (!hasLinkSpans(matchedSegment)) {
          String protocol = matchResult.group(2) == null ? "http://" : "";
          String link = protocol + matchedSegment;
          matchedSegment = applyLinkSpan(matchedSegment, link, textView);
        }

        return matchedSegment;
    }

    private static final Spanned linkifyPhone(TextView textView, MatchResult matchResult, Spanned matchedSegment) {
        Intrinsics.checkNotNullParameter(matchedSegment, "matchedSegment");
        // Spaces are removed only from the tel link target, so a number written in spaced groups
        // dials as continuous digits but still displays with its spaces.
        return !hasLinkSpans(matchedSegment) ? applyLinkSpan(matchedSegment, "tel:" + matchedSegment.toString().replace(" ", ""), textView) : matchedSegment;
    }

    public static final void setLinkifiedResource(TextView textView, int resId) {
        Intrinsics.checkNotNullParameter(textView, "textView");
        String text = textView.getContext().getString(resId);
        setLinkifiedText(textView, text);
    }

    public static final void setLinkifiedText(TextView textView, String text) {
        Intrinsics.checkNotNullParameter(textView, "textView");
        Intrinsics.checkNotNullParameter(text, "text");
        textView.setText(linkify(text, textView));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setLinkTextColor(textView.getContext().getColor(R.color.main_color_info));
    }
}
