/*
 * Checks that LanguageUtils reads the language from the app's merged resources, which give "de"
 * under the test runner's default configuration.
 */
package app.alerts.ui;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageUtilsTest {

    @Test
    public void languageComesFromTheMergedResources() {
        assertEquals("de", LanguageUtils.getLanguage(RuntimeEnvironment.getApplication()));
    }
}
