/*
 * Lists the stored emergency plans as expandable cards of nine step rows and drives creating,
 * opening, deleting and exporting them. refreshList runs on each onStart and after a delete; it
 * loads every plan and then shows a create prompt, or a single open button on a tablet outside
 * multipane mode, or reconciles the cards with the store. Delete and export each pass a
 * confirmation dialog first. Export fills an HTML asset template with the plan, runs it in an
 * offscreen WebView, takes the PDF back through a JavaScript interface and opens it in a viewer.
 */
package app.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.aldavia.form.AldaviaInitializer;
import app.aldavia.form.Tracker;
import app.alerts.ui.BundleBuilder;
import app.alerts.ui.ResourceLookup;
import app.alerts.ui.DeviceUtils;
import app.alerts.ui.StepChecks;
import app.alerts.ui.StreamUtils;
import app.ui.bottomsheet.BaseFragment;

import ch.admin.babs.alertswiss.AldaviaActivity;
import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.model.Aldavia;

import accessibility.AccessibilityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.storage.AldaviaStore;

import com.google.gson.Gson;

public class EmergencyPlanOverviewFragment extends BaseFragment {
    public interface PlanSelectListener {
        void onElementSelected(String planIdentifier, int stepIdentifier);
    }

    /**
     * Display position (1 to 9) of the step row drawn as selected. A value of 0 or less means
     * none, and updateElementIcons raises it to 1 in multipane mode.
     */
    private int selectedElement;
    /**
     * Boxed and unset until onViewCreated reads the argument. It is unboxed in refreshList and
     * updateElementIcons, so it must be set before either runs.
     */
    private Boolean multipane;
    /**
     * When null, tapping a step launches the plan activity directly instead of notifying a host.
     */
    private PlanSelectListener listener;
    /**
     * Held in a field so the WebViewClient can dismiss it when the export page finishes loading.
     */
    private ProgressDialog loadingDialog;

    public EmergencyPlanOverviewFragment(){
        super(R.layout.fragment_aldavia_overview);
    }

    /**
     * In these click handlers the clicked view parameter is unused, and each one forwards to the
     * step that does the work. A delete, for example, runs onDeleteClicked, then confirmDelete,
     * and on confirmation onDeleteConfirmed and afterDelete.
     */
    private void onElementClicked(String planIdentifier, int position, View button){
        notifyElementSelected(planIdentifier, position);
    }

    private void onDeleteClicked(View itemView, String planIdentifier, View button){
        confirmDelete(itemView, planIdentifier);
    }

    private void onExportClicked(Aldavia aldavia, View button){
        confirmExport(aldavia);
    }

    private void onDeleteConfirmed(View itemView, String planIdentifier, View button){
        afterDelete(itemView, planIdentifier);
    }

    private void onExportConfirmed(Aldavia aldavia, View button){
        exportPlan(aldavia);
    }

    private void onCreateClicked(View button){
        createPlan();
    }

    private void onOpenClicked(Aldavia plan, View button){
        openPlan(plan.metadata.identifier);
    }

    /**
     * Nothing is deleted until the confirm button runs the lambda, which still holds the card view
     * and plan identifier from the click.
     */
    private void confirmDelete(View itemView, String planIdentifier) {
        ConfirmationDialogFragment.newInstance(
                getString(R.string.aldavia_overview_confirm_delete_title),
                getString(R.string.aldavia_overview_confirm_delete_msg),
                null,
                getString(R.string.aldavia_overview_confirm_delete_ok),
                (v) -> onDeleteConfirmed(itemView, planIdentifier, v),
                null)
                .showDialog(getFragmentManager(), null);
    }

    /**
     * The plan captured here is the card's copy; exportPlan swaps it for the stored one when it
     * can.
     */
    private void confirmExport(Aldavia aldavia) {
        ConfirmationDialogFragment.newInstance(
                getString(R.string.emergency_plan_export_confirmation_title),
                getString(R.string.emergency_plan_export_confirmation_text),
                null,
                getString(R.string.emergency_plan_export),
                (v) -> onExportConfirmed(aldavia, v),
                null)
                .showDialog(getFragmentManager(), null);
    }


    private void exportPlan(Aldavia aldavia) {
        try {
            // A card keeps the plan object it was built with, and refreshList does not rebuild
            // existing cards, so the stored copy with the same identifier is preferred. If loading
            // fails, the captured object is exported as it is.
            for(Aldavia stored : AldaviaStore.loadAll(getContext())){
                if(stored.metadata.identifier.equals(aldavia.metadata.identifier)){
                    aldavia = stored;
                    break;
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        try {
            // The WebView is never attached to a layout. It only runs the export page's script,
            // which calls back into Interface.pdf with the finished document as Base64 text.
            WebView webView = new WebView(getContext());
            webView.getSettings().setJavaScriptEnabled(true);

            class Interface {
                @JavascriptInterface
                public void pdf(String encodedPdf) {
                    byte[] pdf = Base64.decode(encodedPdf, Base64.DEFAULT);
                    // Each export overwrites the same file under the app's files directory, and
                    // mkdirs creates the export folder on first use. A write failure is only
                    // logged, and no viewer is opened on the stale or broken file.
                    File out = new File(getContext().getFilesDir(), "export/aldavia.pdf");
                    out.getParentFile().mkdirs();
                    try (FileOutputStream stream = new FileOutputStream(out)) {
                        stream.write(pdf);
                        stream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Only activities that resolve a bare application/pdf view intent count. One
                    // specific package is removed from that list, so a device where it is the only
                    // match is treated as having no viewer.
                    PackageManager pm = getContext().getPackageManager();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setType("application/pdf");
                    List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    for(Iterator<ResolveInfo> iter = apps.iterator(); iter.hasNext();) {
                        if(iter.next().activityInfo.packageName.equals("com.google.android.apps.nbu.files"))
                            iter.remove();
                    }

                    // With no viewer left, the dialog's confirm button leads through openStore to
                    // openPlayStore.
                    if(apps.isEmpty()){
                        ConfirmationDialogFragment.newInstance(
                                getString(R.string.emergency_plan_export_failed_title),
                                getString(R.string.emergency_plan_export_failed_text),
                                null,
                                getString(R.string.app_update_ghettobox_button_title),
                                this::openStore,
                                null).showDialog(getFragmentManager(), null);
                        return;
                    }

                    // The authority must match the FileProvider the app declares, and the export
                    // folder must be among the paths it shares; otherwise getUriForFile throws
                    // IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(
                            EmergencyPlanOverviewFragment.this.getContext(),
                            "ch.admin.babs.alertswiss.fileprovider",
                            out);

                    Intent openPdf = new Intent(Intent.ACTION_VIEW, uri);
                    // The read-permission flag lets the chosen viewer open the content URI even
                    // though the file lies in the app's private directory.
                    openPdf.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Intent open = Intent.createChooser(openPdf, getString(R.string.aldavia_title_overview));
                    startActivity(open);
                }

                private void openStore(View button){
                    openPlayStore();
                }
            }

            // The page reaches this object under the name AndroidCallback, the same name written
            // into the template below.
            webView.addJavascriptInterface(new Interface(), "AndroidCallback");

            // Shown before loading starts and dismissed by onPageFinished. The isShowing check
            // skips a dialog that is already gone.
            loadingDialog = new ProgressDialog(getContext());
            loadingDialog.setMessage(getString(R.string.aldavia_loading));
            loadingDialog.show();

            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    if(loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
            });

            // The template is read whole into a string so the text substitutions below can run
            // before the page loads.
            InputStream stream = getContext().getAssets().open("metadata/emergency-plan-export/plan_export.html");
            String data = StreamUtils.readStreamToString(stream);

            // If the template lacks this exact text, the replace changes nothing and the callback
            // is never reached.
            String searchElement = "pdf = encodedString;";

            //hand the generated PDF to the Android callback instead of the page
            data = data.replace(searchElement, "AndroidCallback.pdf(encodedString); return;");

            //langkeys replacement
            String regex = "\\{LANGKEY=([A-Za-z0-9_]+?)\\}";
            // A match such as {LANGKEY=export_title} yields export_title in group 1, and the
            // lookup falls back to the key itself when no string resource has that name. The
            // matcher walks the original text while data is rewritten. String.replace swaps every
            // copy of a token at once, so a repeated key is a no-op on its later matches.
            Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
            Matcher matcher = pattern.matcher(data);
            while(matcher.find()){
                String langKey = matcher.group(1);
                String langString = ResourceLookup.getStringOrDefault(getContext(), langKey, langKey);
                String replaceElement = matcher.group(0);
                data = data.replace(replaceElement, langString);
            }


            Gson parser = new Gson();
            // Gson serializes the whole plan, metadata included, into one JSON string for the
            // page's script.
            String planEncoded = parser.toJson(aldavia) + "←←←";

            //strip arrows, misc symbols, dingbats and CJK punctuation from the plan text
            planEncoded = planEncoded.replaceAll("[←-⇿]|[☀-⛿]|[✀-➿]|[　-〿]", "");
            // The plan JSON is inserted unescaped at the [ALDAVIA] placeholder.
            data = data.replace("[ALDAVIA]", planEncoded);


            // The base URL points at the template's asset folder, so relative links inside the
            // HTML resolve to files beside it.
            webView.loadDataWithBaseURL("file:///android_asset/metadata/emergency-plan-export/", data, "text/html", "UTF-8", null);

        } catch(Exception e) {
            // Any failure while preparing the export is logged and the export is abandoned.
            e.printStackTrace();
            return;
        }

    }



    /**
     * Inside EmergencyPlanHostFragment the whole activity closes after the delete; elsewhere the
     * list is refreshed (the create prompt when no plan remains).
     */
    private void afterDelete(View itemView, String planIdentifier) {
        // The store entry is removed first, so refreshList below no longer finds the plan and
        // drops its card.
        AldaviaStore.delete(itemView.getContext(), planIdentifier);

        if(getParentFragment() instanceof EmergencyPlanHostFragment){
            getActivity().finish();
        } else {
            refreshList();
        }
    }

    /**
     * Row position p uses child p-1 of the element list, so the list must already hold the nine
     * rows added in createItemView. A step is incomplete when the index stepIndexForPosition gives
     * for p appears in the plan's incomplete_steps. Incomplete steps get an outline circle with a
     * coloured number; complete ones get a filled circle with a white number.
     */
    private void updateElementIcons(Aldavia plan, View itemView){
        ViewGroup grid = itemView.findViewById(R.id.aldavia_overview_item_elementlist);

        // In multipane mode an unset selection defaults to the first row, so one step is always
        // marked there.
        if(selectedElement <= 0 && multipane){
            selectedElement = 1;
        }

        for(int position = 1; position <= 9; position++){
            View row = grid.getChildAt(position - 1);
            int elementIndex = AldaviaInitializer.stepIndexForPosition(position);
            boolean incomplete = StepChecks.contains(plan.metadata.incomplete_steps, elementIndex);

            int res;
            // Position 1 takes the top shape, 9 the bottom and 2 to 8 the middle; for example, an
            // unfinished position 1 draws aldavia_item_circle_top, while a finished position 5
            // draws the filled middle circle.
            if(position == 1) res = incomplete ? R.drawable.aldavia_item_circle_top : R.drawable.aldavia_item_circle_top_filled;
            else if(position < 9) res = incomplete ? R.drawable.aldavia_item_circle_middle : R.drawable.aldavia_item_circle_middle_filled;
            else res = incomplete ? R.drawable.aldavia_item_circle_bottom : R.drawable.aldavia_item_circle_bottom_filled;

            ImageView img = row.findViewById(R.id.aldavia_overview_item_element_icon);
            img.setImageResource(res);
            // SRC_IN recolours outline and filled shapes alike in the info colour and keeps only
            // their alpha.
            img.setColorFilter(getResources().getColor(R.color.main_color_info), android.graphics.PorterDuff.Mode.SRC_IN);

            TextView num = row.findViewById(R.id.aldavia_overview_item_element_number);
            num.setText(Integer.toString(position));
            num.setTextColor(incomplete ? getResources().getColor(R.color.main_color_info) : Color.WHITE);

            // Only the row whose position equals selectedElement is selected; a value outside 1 to
            // 9 leaves every row unselected.
            row.setSelected(selectedElement == position);
        }
    }

    /**
     * Flips the card's details between visible and gone. Only opening plays the fade-in, so
     * closing is instant; title supplies the context for the animation.
     */
    private static void toggleDropdown(View details, View title){
        int vis = details.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        details.setVisibility(vis);

        if(vis == View.VISIBLE) {
            details.startAnimation(AnimationUtils.loadAnimation(title.getContext(), R.anim.dropdown_fadein));
        }
    }

    /**
     * Builds a collapsed card for one plan. Its listeners capture the plan object and identifier,
     * so the card keeps that data until refreshList removes it.
     */
    private View createItemView(Aldavia plan, ViewGroup parent){
        final String identifier = plan.metadata.identifier;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View itemView;
        ViewGroup grid;

        itemView = inflater.inflate(R.layout.aldavia_overview_item, parent, false);

        View details = itemView.findViewById(R.id.aldavia_overview_item_details);
        details.setVisibility(View.GONE);

        TextView title = itemView.findViewById(R.id.aldavia_overview_item_title);
        title.setText(plan.metadata.name);
        title.setOnClickListener((v) -> toggleDropdown(details, v));

        grid = itemView.findViewById(R.id.aldavia_overview_item_elementlist);

        String[] names = getResources().getStringArray(R.array.aldavia_form_names);

        //the first name in the array is skipped
        for(int position = 1; position <= 9; position++){
            // Rows take names 1 to 9, so the string array needs at least ten entries. When tapped,
            // each row reports its display position, not the mapped step index.
            View row = inflater.inflate(R.layout.aldavia_overview_item_element, grid, false);
            ((TextView)row.findViewById(R.id.aldavia_overview_item_element_title)).setText(names[position]);
            final int rowPosition = position;
            row.setOnClickListener((v) -> onElementClicked(identifier, rowPosition, v));
            grid.addView(row);
        }

        //noinspection ConstantConditions
        View deleteButton = itemView.findViewById(R.id.aldavia_overview_item_delete);
        AccessibilityUtils.markAsButton(deleteButton);
        deleteButton.setOnClickListener((v) -> onDeleteClicked(itemView, identifier, v));

        View exportButton = itemView.findViewById(R.id.aldavia_overview_item_export);
        AccessibilityUtils.markAsButton(exportButton);
        exportButton.setOnClickListener((v) -> onExportClicked(plan, v));

        return itemView;
    }

    /**
     * Reconciles the card list with the store without rebuilding cards that still exist, which
     * keeps each card's expanded state across refreshes.
     */
    public void refreshList(){
        ViewGroup list = findViewById(R.id.aldavia_overview_list);
        Aldavia[] plans = new Aldavia[0];
        try {
            plans = AldaviaStore.loadAll(list.getContext());
        } catch (IOException e) {
            // A failed load leaves the empty array, so the create prompt is shown as if no plan
            // existed.
            e.printStackTrace();
        }

        //no plans yet: offer to create one
        if(plans.length == 0){
            showCreateFrame();
            return;
        }

        //show open plan
        if(!multipane && DeviceUtils.isTablet(getContext())) {
            // Only the first stored plan is offered, through the create frame's button relabelled
            // to open.
            showOpenFrame(plans[0]);
            return;
        }

        findViewById(R.id.aldavia_create_frame).setVisibility(View.GONE);
        findViewById(R.id.aldavia_overview_frame).setVisibility(View.VISIBLE);

        // remainingPlans shrinks to the plans that still need a card, while orderPlans keeps every
        // plan so each card's data can be found by its tag.
        Map<String, Aldavia> remainingPlans = new HashMap<String, Aldavia>();
        final Map<String, Aldavia> orderPlans = new HashMap<String, Aldavia>();
        for (Aldavia p : plans) {
            remainingPlans.put(p.metadata.identifier, p);
            orderPlans.put(p.metadata.identifier, p);
        }


        boolean firstItemExpanded = false;
        for (int index = 0; index < list.getChildCount(); index++) {
            View itemView = list.getChildAt(index);
            // Cards are tagged with their plan identifier. A card whose plan is gone is removed,
            // and the index steps back so the child that slides into its slot is not skipped.
            if (remainingPlans.containsKey(itemView.getTag())) {
                if (!firstItemExpanded) {
                    View details = itemView.findViewById(R.id.aldavia_overview_item_details);
                    // The search ends at the first surviving card that is already expanded.
                    if (details.getVisibility() == View.VISIBLE) {
                        firstItemExpanded = true;
                    }
                }
            } else {
                list.removeView(itemView);
                index -= 1;
            }
            remainingPlans.remove(itemView.getTag());
        }

        // New cards are appended in HashMap iteration order, so their order among themselves is
        // not fixed.
        for (Map.Entry<String, Aldavia> plan : remainingPlans.entrySet()) {
            View itemView = createItemView(plan.getValue(), list);
            itemView.setTag(plan.getKey());
            list.addView(itemView);
        }

        // If no surviving card is expanded, the first card is opened. The list cannot be empty
        // here, because plans held at least one entry and each plan now has a card.
        if (!firstItemExpanded) {
            list.getChildAt(0).findViewById(R.id.aldavia_overview_item_details).setVisibility(View.VISIBLE);
        }

        for (int index = 0; index < list.getChildCount(); index++) {
            View itemView = list.getChildAt(index);
            // Icons are redrawn for every card, old ones included, because incomplete steps or the
            // selection may have changed since the card was built.
            updateElementIcons(orderPlans.get(itemView.getTag()), itemView);
        }
    }

    public void setSelectedElement(int element){
        // Takes effect on the next refreshList, which redraws the row selection.
        selectedElement = element;
    }

    private void toggleInfo(View button){
        // The arrow animation and the dropdown fade are both picked from the new visibility, so
        // they stay in step with it.
        View dropdown = findViewById(R.id.aldavia_overview_info_dropdown);
        int visibility = dropdown.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        dropdown.setVisibility(visibility);

        boolean open = visibility == View.VISIBLE;
        Animation anim = open ?
                AnimationUtils.loadAnimation(getContext(), R.anim.dropdown_arrow_open) :
                AnimationUtils.loadAnimation(getContext(), R.anim.dropdown_arrow_close);
        findViewById(R.id.aldavia_form_info_dropdown_arrow).startAnimation(anim);

        anim = open ?
                AnimationUtils.loadAnimation(getContext(), R.anim.dropdown_fadein) :
                AnimationUtils.loadAnimation(getContext(), R.anim.dropdown_fadeout);
        dropdown.startAnimation(anim);
    }

    public static EmergencyPlanOverviewFragment newInstance(boolean multipane, int selectedElement, /*nullable*/ PlanSelectListener listener){
        // multipane and the target step go into the arguments bundle, read back in onViewCreated;
        // the listener is kept only in the field.
        EmergencyPlanOverviewFragment frag = new EmergencyPlanOverviewFragment();
        frag.listener = listener;
        Bundle data = new BundleBuilder()
                .putBoolean("multipane", multipane)
                .putInt("targetPage", selectedElement)
                .getBundle();
        frag.setArguments(data);
        return frag;
    }

    public static BaseFragment create(boolean multipane){
        // Starts with no selected step and no listener, so step taps open the plan activity.
        return newInstance(multipane, 0, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // Both values must be read here, before onStart calls refreshList.
        setSelectedElement(getArgumentOr("targetPage", 0));
        multipane = getArgumentOr("multipane", false);

        View infoBtn = findViewById(R.id.aldavia_overview_info_button);
        AccessibilityUtils.markAsButton(infoBtn);
        infoBtn.setOnClickListener(this::toggleInfo);
    }

    private void showCreateFrame(){
        // The create and overview frames are shown one at a time. This restores the create label
        // and handler that showOpenFrame replaces.
        findViewById(R.id.aldavia_create_frame).setVisibility(View.VISIBLE);
        findViewById(R.id.aldavia_overview_frame).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.aldavia_create_create)).setText(R.string.aldavia_create_create);
        findViewById(R.id.aldavia_create_create).setOnClickListener(this::onCreateClicked);
    }

    private void showOpenFrame(Aldavia plan){
        // Reuses the create frame's button, relabelled to open the given plan at step 1.
        findViewById(R.id.aldavia_create_frame).setVisibility(View.VISIBLE);
        findViewById(R.id.aldavia_overview_frame).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.aldavia_create_create)).setText(R.string.aldavia_overview_open);

        findViewById(R.id.aldavia_create_create).setOnClickListener((v) -> onOpenClicked(plan, v));
    }

    private void createPlan(){
        Tracker.trackEvent("Aldavia", "Erstellen", null);

        String planName = getString(R.string.aldavia_create_planname);
        // The plan is saved before it is opened so the plan activity can find it by identifier. A
        // failed save shows the exception message and opens nothing.
        Aldavia newPlan = Aldavia.create(planName, this.getActivity());
        try {
            AldaviaStore.save(getActivity(), newPlan, true);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        openPlan(newPlan.metadata.identifier);
    }

    private void notifyElementSelected(String planIdentifier, int stepIndex){
        // A host that passes a listener handles the selection itself; without one, the plan
        // activity is launched at that step.
        if(listener != null){
            listener.onElementSelected(planIdentifier, stepIndex);
        } else {
            openPlan(planIdentifier, stepIndex);
        }
    }

    private void openPlan(String planIdentifier){
        // Opening without a step starts at step 1.
        openPlan(planIdentifier, 1);
    }

    private void openPlan(String planIdentifier, int stepIndex){
        AldaviaActivity.launch(getContext(), planIdentifier, stepIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshing on each start picks up plans created, changed or deleted while another screen
        // was in front.
        refreshList();
    }

    private void openPlayStore(){
        try {
            // Starts the store app's own launcher screen; getLaunchIntentForPackage gives null
            // when that package has none. A failure to start it is swallowed and does nothing.
            Intent intent = getContext().getPackageManager().getLaunchIntentForPackage("com.android.vending");
            // no launch intent when the store app is not installed
            if (intent != null) {
                startActivity(intent);
            }
        } catch(ActivityNotFoundException ignored) {
        }
    }
}
