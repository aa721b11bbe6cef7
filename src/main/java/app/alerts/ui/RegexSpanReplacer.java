package app.alerts.ui;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides a utility class for applying regex replacements to Spans. The regex replacement is performed
 * after consulting the {@link SpanReplacer}
 */
public class RegexSpanReplacer {

    public interface SpanReplacer {
        Spanned replace(MatchResult match, Spanned text);
    }

    /**
     * @param input    The input text which should be altered using the replacements. The input text
     *                 will not be changed.
     * @param pattern  the regex pattern applied to the text
     * @param replacer the {@link SpanReplacer} which creates the replacement for each match
     * @return a copy of the input with all matches replaced
     */
    public static Spannable replaceMatches(Spannable input, Pattern pattern, SpanReplacer replacer) {
        Matcher matcher =
                pattern.matcher(input.toString()).useAnchoringBounds(false).useTransparentBounds(true);
        SpannableStringBuilder builder = new SpannableStringBuilder(input);

        while (matcher.find()) {
            MatchResult match = matcher.toMatchResult();
            final Spanned text =
                    replacer.replace(match, (Spanned) builder.subSequence(match.start(), match.end()));
            builder.replace(match.start(), match.end(), text);
            // The search restarts right after the inserted text, so a replacement is never
            // rescanned. Offsets come from the match snapshot, because the builder's length has
            // changed.
            matcher.reset(builder).region(match.start() + text.length(), builder.length());
        }

        return builder;
    }
}
