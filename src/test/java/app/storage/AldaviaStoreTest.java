/*
 * Checks AldaviaStore against the Robolectric application: a plan made by Aldavia.create and saved
 * comes back from loadAll with its name, nine incomplete steps and filled checklists, while a
 * truncated plan file is left out of loadAll but makes load throw IOException.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import ch.admin.babs.alertswiss.model.Aldavia;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AldaviaStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void createdPlanHasChecklistsAndNineIncompleteSteps() throws IOException {
        AldaviaStore.initialize(context);
        AldaviaStore.save(context, Aldavia.create("Familie", context), true);

        Aldavia[] plans = AldaviaStore.loadAll(context);
        assertEquals(1, plans.length);
        Aldavia plan = plans[0];
        assertEquals("Familie", plan.metadata.name);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8}, plan.metadata.incomplete_steps);
        assertEquals("Trinkwasser", plan.supplies.get(0).name);
        assertEquals(2, plan.pharmacy.get(6).category_id);
        assertFalse(plan.luggage.isEmpty());
    }

    @Test(expected = IOException.class)
    public void unreadablePlanFileFailsToLoad() throws IOException {
        AldaviaStore.initialize(context);
        // The file stops right after the metadata key, so it cannot parse; load is then asked for
        // the same name without .json.
        Files.write(new File(context.getFilesDir(), "aldavia/broken.json").toPath(), "{\"metadata\":".getBytes());

        assertEquals(0, AldaviaStore.loadAll(context).length);
        AldaviaStore.load(context, "broken");
    }
}
