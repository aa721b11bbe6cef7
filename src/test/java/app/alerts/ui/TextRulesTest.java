/*
 * Tests the text helpers on fixed inputs. The URLs of the linkifier's spans are gathered into a
 * set, so their order and any repeats do not matter. parseUrl adds https only when the scheme is
 * missing, and Version must compare its dotted numbers part by part.
 */
package app.alerts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** Links in warning texts, URL normalising and the required-version comparison. */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

    @Test
    public void linksPhonesEmergencyNumbersMailAndWeb() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        TextLinkifier.setLinkifiedText(view,
                "Notruf 112, Hotline 044 123 45 67 oder +41 58 123 45 67, info@example.ch, www.example.ch, Nr. 1234");
        Spanned text = (Spanned) view.getText();
        Set<String> links = new HashSet<>();
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) links.add(span.getURL());
        // "1234" is no emergency number, and the mail domain is not linked a second time.
        assertEquals(Set.of("mailto:info@example.ch", "http://www.example.ch", "tel:112",
                "tel:0441234567", "tel:+41581234567"), links);
    }

    @Test
    public void urlsWithoutSchemeGetHttps() {
        assertEquals("https://www.example.ch/a?b=1", UrlUtils.parseUrl("www.example.ch/a?b=1").toString());
        assertEquals("http://example.ch", UrlUtils.parseUrl("http://example.ch").toString());
    }

    @Test
    public void versionsCompareNumericallyPartByPart() {
        assertTrue(new Version("2.13.0").compareTo(new Version("2.13.1")) < 0);
        // Compared as numbers, 10 is greater than 9, so 1.10 ranks above 1.9, even though the
        // string "1.10" sorts before "1.9".
        assertTrue(new Version("1.10").compareTo(new Version("1.9")) > 0);
        // Versions that differ only by a trailing zero part are equal.
        assertEquals(new Version("2.13"), new Version("2.13.0"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void versionRejectsNonNumericText() {
        new Version("2.13-beta");
    }
}
