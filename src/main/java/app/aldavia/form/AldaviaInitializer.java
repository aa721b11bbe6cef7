package app.aldavia.form;

import android.content.Context;

import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.model.Aldavia;

import java.util.ArrayList;

/**
 * Numbering of the nine plan steps and the default checklists of a new plan.
 * Pages are numbered 1..9 (pager, indicator, overview rows); the form's page array, and the step
 * ids kept in metadata.incomplete_steps, run 0..8.
 */
public final class AldaviaInitializer {

    private AldaviaInitializer() {
    }

    /** Page number 1..9 of the form page at array index 0..8. */
    public static int toPageNumber(int arrayIndex) {
        return arrayIndex + 1;
    }

    /** Array index 0..8 of page number 1..9. */
    public static int toArrayIndex(int pageNumber) {
        return pageNumber - 1;
    }

    /** Step id (as in metadata.incomplete_steps) of page number 1..9. */
    public static int toStepId(int pageNumber) {
        return toArrayIndex(pageNumber);
    }

    /** Step id of the overview row at display position 1..9. */
    public static int stepIndexForPosition(int position) {
        return toArrayIndex(position);
    }

    public static void initSupplies(Aldavia plan, Context context) {
        plan.supplies = defaults(context, R.array.aldavia_supplies_items);
    }

    public static void initPharmacy(Aldavia plan, Context context) {
        plan.pharmacy = defaults(context, R.array.aldavia_pharmacy_items);
    }

    public static void initLuggage(Aldavia plan, Context context) {
        plan.luggage = defaults(context, R.array.aldavia_luggage_items);
    }

    /**
     * Each entry reads "category|name": the index into the matching *_categories array, then the
     * item. For example "0|Trinkwasser" is an item of the first category.
     */
    private static ArrayList<Aldavia.Supply> defaults(Context context, int arrayId) {
        ArrayList<Aldavia.Supply> items = new ArrayList<>();
        for (String entry : context.getResources().getStringArray(arrayId)) {
            int bar = entry.indexOf('|');
            items.add(new Aldavia.Supply(entry.substring(bar + 1), Integer.parseInt(entry.substring(0, bar))));
        }
        return items;
    }
}
