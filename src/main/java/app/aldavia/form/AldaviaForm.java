/*
 * Turns a shared Aldavia plan into nine pages of Android form views and writes the user's edits
 * back into it. Each FormPage builds its views from the plan once and caches them. saveAsync reads
 * those views back into the plan on the calling thread; a background task then stamps the edit
 * time, updates the incomplete steps, writes the plan to AldaviaStore and posts the page's
 * completeness to the listener on the main thread. The plan object is both the shared state and
 * the lock that keeps these reads and saves from interleaving across pages. Location views get the
 * picker that is set when getViews first runs, so a picker set later does not reach views already
 * built.
 */
package app.aldavia.form;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.model.Aldavia;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.storage.AldaviaStore;
import loader.CallbackTaskBuilder;

import app.alerts.ui.DeviceUtils;
import app.alerts.ui.FormInputs;
import app.alerts.ui.AldaviaFormViews;
import app.alerts.ui.StepChecks;

/**
 * Holds the plan, the view helpers and the nine page objects; the pages are inner classes, so they
 * read plan, inflater, fragmentManager, locationPicker and pageListener from the enclosing
 * instance directly.
 */
public class AldaviaForm {
    /**
     * Base for every page: subclasses say how to build their views from the plan and how to read
     * them back, and this class adds caching, saving and the shared checklist and location
     * helpers.
     */
    public abstract class FormPage {
        /**
         * Stays null until getViews first runs; after that the same array is returned on each
         * call, so edits made in those widgets survive until readViews picks them up.
         */
        private View[] cachedViews;

        /**
         * Position of the page in the pages array, used both as the step key for StepChecks and,
         * after conversion, as the number sent to the listener.
         */
        protected final int pageIndex;

        FormPage(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        /**
         * Used as the editor-action handler of new checklist rows: Done or Next ends editing and
         * closes the soft keyboard instead of moving focus on.
         */
        private boolean hideKeyboardOnDone(TextView v, int actionId, KeyEvent event) {
            // Masking with IME_MASK_ACTION drops the IME flag bits from actionId, so an action
            // that carries flags still matches DONE or NEXT.
            switch (actionId & EditorInfo.IME_MASK_ACTION) {
            case EditorInfo.IME_ACTION_DONE:
            case EditorInfo.IME_ACTION_NEXT:
                v.clearFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Returning true consumes the action; the default branch returns false so the
                // system handles any other action as usual.
                return true;
            default:
                return false;
            }
        }

        /**
         * Adds a blank, unchecked, removable, non-forced row typed by the user to a checklist,
         * opens the keyboard on it and wires Done/Next to close the keyboard again.
         */
        private void addEntryRow(ViewGroup parent, View v) {
            v = AldaviaFormViews.createCheckmarkView(fragmentManager, parent, null, false, true, false);

            // insert before the trailing spacer and the add-new footer
            parent.addView(v, parent.getChildCount() - 2);
            // The freshly created row is looked up for its input field so focus and the keyboard
            // go to the new entry, not to an older one.
            EditText inputField = v.findViewById(R.id.aldavia_form_checkmark_input);
            inputField.requestFocus();

            // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline
            // when a hardware keyboard is present.
            InputMethodManager inputMethodManager = (InputMethodManager) inputField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);

            inputField.setOnEditorActionListener((textView, actionId, event) -> hideKeyboardOnDone(textView, actionId, event));
        }

        /**
         * Wraps saveToPlan as a Void-returning task for CallbackTaskBuilder; an IOException from
         * the store leaves this method uncaught.
         */
        private Void runSaveInBackground() throws IOException {
            saveToPlan();
            return null;
        }

        private void notifyPageSaved(boolean complete) {
            // pageIndex is an array index, so it is converted with AldaviaInitializer.toPageNumber
            // before being passed on as the page number the listener receives.
            int pageNumber = AldaviaInitializer.toPageNumber(pageIndex);

            pageListener.onPageSaved(pageNumber, complete);
        }

        /**
         * saveAsync has read this page's views into the plan already; here the plan is stamped,
         * checked and written to the store, one save of the shared plan at a time.
         */
        private void saveToPlan() throws IOException {
            // Declared outside the lock but assigned inside it, so the value posted to the main
            // thread matches the incomplete_steps state that was saved.
            final boolean isComplete;
            synchronized (plan) {
                // Stored in whole seconds since the epoch; integer division drops the
                // milliseconds, for example 12_345 ms becomes 12.
                plan.metadata.last_edited = System.currentTimeMillis() / 1000;
                updateIncompleteSteps();

                // The page counts as complete once its own index is no longer listed in the
                // updated incomplete_steps.
                isComplete = !StepChecks.contains(plan.metadata.incomplete_steps, pageIndex);

                AldaviaStore.save(inflater.getContext(), plan, false);
            }

            if (null != pageListener) {
                // The listener is always called on the main thread, because this method itself
                // runs on the background task's thread.
                new Handler(Looper.getMainLooper()).post(() -> notifyPageSaved(isComplete));
            }
        }

        /**
         * Builds one checklist card for one category: a heading, one checkmark row per matching
         * supply, then a spacer and an add-new footer that appends blank rows.
         */
        @SuppressLint("InflateParams")
        protected View buildChecklist(String label, int categoryIndex, List<Aldavia.Supply> supplies) {
            // Inflated without a parent, so the layout root's own layout parameters are not
            // applied until a container adds the view.
            View view = inflater.inflate(R.layout.aldavia_form_checklist, null);
            TextView labelView = view.findViewById(R.id.aldavia_form_checklist_heading);
            labelView.setText(label);

            ViewGroup listView = view.findViewById(R.id.aldavia_form_checklist_list);

            for (Aldavia.Supply supply : supplies) {
                // The supply list is flat across all categories; only entries whose category_id
                // equals this card's index appear here, so one list feeds several cards.
                if (supply.category_id != categoryIndex) {
                    continue;
                }
                View newItemView = AldaviaFormViews.createCheckmarkView(fragmentManager, listView, supply.name, supply.checked, supply.removable, supply.forced);
                listView.addView(newItemView);
            }

            // The spacer and footer must stay the last two children in this order, because
            // addEntryRow inserts at childCount - 2.
            listView.addView(inflater.inflate(R.layout.aldavia_form_spacing, listView, false));
            View newFooterView = AldaviaFormViews.createAddNewView(inflater, listView, 0, (footer)-> {
                addEntryRow(listView, footer);
            });
            listView.addView(newFooterView);

            return view;
        }

        protected abstract void buildViews(List<View> viewList);

        /**
         * Builds lazily on first call: buildViews fills a list, which is frozen into the cached
         * array that later calls and saveAsync reuse.
         */
        public View[] getViews() {
            if (cachedViews != null) {
                return cachedViews;
            }

            List<View> viewList = new ArrayList<>();
            buildViews(viewList);
            cachedViews = viewList.toArray(new View[viewList.size()]);

            return cachedViews;
        }

        protected abstract void readViews(View[] views);

        // Read location information from a location View. If both name and address are empty, return null.
        protected Aldavia.Location readLocation(View view) {
            String name = FormInputs.getText(view.findViewById(R.id.aldavia_form_location_name));
            String address = FormInputs.getText(view.findViewById(R.id.aldavia_form_location_address));

            if (TextUtils.isEmpty(name) && TextUtils.isEmpty(address)) {
                return null;
            }

            // A LatLng is present as the address field's tag only when one was attached to it; any
            // other tag, or none, falls through to the zero coordinates.
            Object tag = view.findViewById(R.id.aldavia_form_location_address).getTag();
            if (tag instanceof LatLng) {
                LatLng latLng = (LatLng) tag;
                return new Aldavia.Location(name, address, latLng.latitude, latLng.longitude);
            } else {
                // Without picked coordinates the location is still kept with latitude and
                // longitude 0, as long as name or address text exists.
                return new Aldavia.Location(name, address, 0, 0);
            }
        }

        /**
         * Reads this page's widgets into the plan and schedules the store write; it does nothing
         * for a page whose getViews was never called.
         */
        public void saveAsync() {
            if (cachedViews == null) {
                // no views readable
                return;
            }

            // The views are read here, on the thread that asks for the save (the UI thread), so
            // the background task never touches a widget.
            synchronized (plan) {
                readViews(cachedViews);
            }
            // Each call starts its own background task; the lock in saveToPlan makes concurrent
            // saves of different pages run one after another rather than overlap.
            new CallbackTaskBuilder<Void>()
                    .execute(() -> runSaveInBackground());
        }

        /**
         * Replaces incomplete_steps with the array StepChecks.updateSteps returns for this page;
         * saveToPlan calls it while holding the plan lock.
         */
        public void updateIncompleteSteps() {
            plan.metadata.incomplete_steps = StepChecks.updateSteps(plan.metadata.incomplete_steps, pageIndex);
        }
    }

    /**
     * Edits plan.contacts as a vertical list of contact cards, with one view in the page: the list
     * layout.
     */
    public class ContactsPage extends FormPage {
        ContactsPage(int pageIndex) {
            super(pageIndex);
        }

        /**
         * Adds an empty contact card with a drop-down fade-in; the clicked footer view is not
         * used.
         */
        private void onAddNewClicked(LinearLayout parent, View v) {
            final View newView = AldaviaFormViews.createContactView(fragmentManager, parent, null);
            // Index childCount - 1 places the new card directly above the add-new footer, which
            // stays last.
            parent.addView(newView, parent.getChildCount() - 1);
            newView.startAnimation(AnimationUtils.loadAnimation(newView.getContext(), R.anim.dropdown_fadein));
        }

        @Override
        protected void buildViews(List<View> viewList) {
            // A missing array is replaced by an empty one so the loop and the length check below
            // never dereference null.
            if (null == plan.contacts) {
                plan.contacts = new Aldavia.Contact[0];
            }

            LinearLayout layout = new LinearLayout(inflater.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);

            for (Aldavia.Contact contact: plan.contacts) {
                View view = AldaviaFormViews.createContactView(fragmentManager, layout, contact);
                layout.addView(view);
            }
            // With no saved contacts one blank card is still shown, so the page never opens with
            // nothing to fill in.
            if (plan.contacts.length == 0) {
                View view = AldaviaFormViews.createContactView(fragmentManager, layout, null);
                layout.addView(view);
            }

            View newFooterView = AldaviaFormViews.createAddNewView(inflater, layout, R.string.aldavia_form_page1_addnew, (footer)-> onAddNewClicked(layout, footer));
            layout.addView(newFooterView);
            viewList.add(layout);
        }

        @Override
        protected void readViews(View[] views) {
            // views[0] is the single layout added by buildViews.
            ViewGroup layout = (ViewGroup) views[0];

            List<Aldavia.Contact> contactList = new ArrayList<>();

            int contactViewCount = layout.getChildCount();

            // Every child is visited, including the footer; each is kept only if it yields some
            // text.
            for (int i = 0; i < contactViewCount; ++i) {
                View contactView = layout.getChildAt(i);

                String name = FormInputs.getText(contactView.findViewById(R.id.aldavia_form_contact_name));
                String mobile = FormInputs.getText(contactView.findViewById(R.id.aldavia_form_contact_mobile));
                String phonePrivate = FormInputs.getText(contactView.findViewById(R.id.aldavia_form_contact_phone_private));
                String phoneBusiness = FormInputs.getText(contactView.findViewById(R.id.aldavia_form_contact_phone_business));

                // A card is dropped only when all four fields are empty, so blank cards disappear
                // on save and half-filled ones are kept.
                if (!(TextUtils.isEmpty(name) && TextUtils.isEmpty(mobile) && TextUtils.isEmpty(phonePrivate) && TextUtils.isEmpty(phoneBusiness))) {
                    contactList.add(new Aldavia.Contact(name, mobile, phonePrivate, phoneBusiness));
                }
            }

            // The array is rebuilt from scratch in on-screen order, replacing whatever contacts
            // the plan held before.
            plan.contacts = contactList.toArray(new Aldavia.Contact[contactList.size()]);
        }
    }

    /**
     * Edits the way-home text and a list of labelled notes about people; views[0] is the text
     * field and views[1] the note list.
     */
    public class WayHomePage extends FormPage {
        WayHomePage(int pageIndex) {
            super(pageIndex);
        }

        private void onAddNewClicked(LinearLayout parent, View v) {
            final View newView = AldaviaFormViews.createLabelledNoteView(fragmentManager, parent, null);
            parent.addView(newView, parent.getChildCount() - 1);
            newView.startAnimation(AnimationUtils.loadAnimation(newView.getContext(), R.anim.dropdown_fadein));
        }

        @Override
        protected void buildViews(List<View> viewList) {
            // Inflated without a parent, like the other single-card views on these pages.
            View v = inflater.inflate(R.layout.aldavia_form_textinput_multiline, null);
            ((TextView) v.findViewById(R.id.aldavia_form_textinput_label)).setText(R.string.aldavia_form_wayhome_me);
            ((EditText) v.findViewById(R.id.aldavia_form_textinput_field)).setText(plan.way_home);
            viewList.add(v);

            // Same null-to-empty rule as the contacts page, so the loop and length check are safe.
            if (null == plan.way_home_persons) {
                plan.way_home_persons= new Aldavia.Note[0];
            }

            LinearLayout layout = new LinearLayout(inflater.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);

            for (Aldavia.Note note: plan.way_home_persons) {
                View view = AldaviaFormViews.createLabelledNoteView(fragmentManager, layout, note);
                layout.addView(view);
            }
            // One blank note card appears when none are saved.
            if (plan.way_home_persons.length == 0) {
                View view = AldaviaFormViews.createLabelledNoteView(fragmentManager, layout, null);
                layout.addView(view);
            }

            View newFooterView = AldaviaFormViews.createAddNewView(inflater, layout, R.string.aldavia_form_page1_addnew, (footer)-> onAddNewClicked(layout, footer));
            layout.addView(newFooterView);
            viewList.add(layout);
        }

        @Override
        protected void readViews(View[] views) {
            // The free text is read first, from views[0]; its order must match buildViews, which
            // added the text view before the list.
            plan.way_home = FormInputs.getText(views[0].findViewById(R.id.aldavia_form_textinput_field));

            ViewGroup layout = (ViewGroup) views[1];

            List<Aldavia.Note> personList = new ArrayList<>();

            int personViewCount = layout.getChildCount();

            for (int i = 0; i < personViewCount; ++i) {
                View personView = layout.getChildAt(i);

                String name = FormInputs.getText(personView.findViewById(R.id.aldavia_form_labelled_note_name));
                String note = FormInputs.getText(personView.findViewById(R.id.aldavia_form_labelled_note_note));

                // A note card is kept when either its name or its note has text.
                if (!(TextUtils.isEmpty(name) && TextUtils.isEmpty(note))) {
                    personList.add(new Aldavia.Note(name, note));
                }
            }

            // Replaces way_home_persons entirely with the non-empty cards in display order.
            plan.way_home_persons = personList.toArray(new Aldavia.Note[personList.size()]);
        }
    }

    /**
     * One checklist per supply category, followed by an instruction card; categories are
     * positional, so heading i becomes category id i.
     */
    public class SuppliesPage extends FormPage {
        SuppliesPage(int pageIndex) {
            super(pageIndex);
        }

        @Override
        protected void buildViews(List<View> viewList) {
            Resources res = inflater.getContext().getResources();

            // The heading array fixes both the number of cards and their category ids; buildViews
            // and readViews read it the same way, so both walk the same cards.
            String[] headings = res.getStringArray(R.array.aldavia_supplies_categories);

            for (int i = 0; i < headings.length; ++i) {
                View view = buildChecklist(headings[i], i, plan.supplies);
                viewList.add(view);
            }

            // The instruction card is appended after all checklists and is never read back,
            // because readViews only visits indices below headings.length.
            View infoView = inflater.inflate(R.layout.aldavia_form_instruction, null);
            TextView textView = infoView.findViewById(R.id.aldavia_form_instruction_text);
            textView.setText(R.string.aldavia_form_supplies_comment);
            viewList.add(infoView);
        }

        @Override
        protected void readViews(View[] views) {
            Resources res = inflater.getContext().getResources();

            String[] headings = res.getStringArray(R.array.aldavia_supplies_categories);

            ArrayList<Aldavia.Supply> supplies = new ArrayList<>();

            // views[categoryIndex] is the checklist built for that heading, since buildViews added
            // them in heading order.
            for (int categoryIndex = 0; categoryIndex < headings.length; ++categoryIndex) {
                View categoryView = views[categoryIndex];
                ViewGroup itemsLayout = categoryView.findViewById(R.id.aldavia_form_checklist_list);
                int itemCount = itemsLayout.getChildCount();
                for (int i = 0; i < itemCount; ++i) {
                    View itemView = itemsLayout.getChildAt(i);
                    String label = FormInputs.getLabel(itemView.findViewById(R.id.aldavia_form_checkmark_label));
                    // Rows with no label, such as the trailing spacer and footer, are skipped
                    // rather than saved.
                    if (TextUtils.isEmpty(label)) {
                        continue;
                    }
                    boolean checked = FormInputs.isChecked(itemView.findViewById(R.id.aldavia_form_checkmark_box));
                    // removable is recovered from whether the row's action control is visible, so
                    // the flag given to createCheckmarkView survives a save.
                    boolean removable = itemView.findViewById(R.id.aldavia_form_checkmark_action).getVisibility() == View.VISIBLE;
                    // forced is stored as a disabled checkbox, so it is read back as the inverse
                    // of isEnabled.
                    boolean forced = !itemView.findViewById(R.id.aldavia_form_checkmark_box).isEnabled();
                    supplies.add(new Aldavia.Supply(label, categoryIndex, checked, removable, forced));
                }
            }

            // The whole supplies list is replaced, so rows deleted from the screen are gone from
            // the plan after saving.
            plan.supplies = supplies;
        }
    }

    /**
     * Same structure as SuppliesPage, but driven by the pharmacy categories and reading and
     * writing plan.pharmacy.
     */
    public class PharmacyPage extends FormPage {
        PharmacyPage(int pageIndex) {
            super(pageIndex);
        }

        @Override
        protected void buildViews(List<View> viewList) {
            Resources res = inflater.getContext().getResources();

            String[] headings = res.getStringArray(R.array.aldavia_pharmacy_categories);

            for (int i = 0; i < headings.length; ++i) {
                // Category ids here index the pharmacy heading array, independent of the supply
                // categories.
                View view = buildChecklist(headings[i], i, plan.pharmacy);
                viewList.add(view);
            }

            View infoView = inflater.inflate(R.layout.aldavia_form_instruction, null);
            TextView textView = infoView.findViewById(R.id.aldavia_form_instruction_text);
            textView.setText(R.string.aldavia_form_notfallapotheke_comment);
            viewList.add(infoView);
        }

        /**
         * Mirrors SuppliesPage.readViews step for step; only the heading array and the target list
         * differ.
         */
        @Override
        protected void readViews(View[] views) {
            Resources res = inflater.getContext().getResources();

            String[] headings = res.getStringArray(R.array.aldavia_pharmacy_categories);

            ArrayList<Aldavia.Supply> medications = new ArrayList<>();

            for (int categoryIndex = 0; categoryIndex < headings.length; ++categoryIndex) {
                View categoryView = views[categoryIndex];
                ViewGroup itemsLayout = categoryView.findViewById(R.id.aldavia_form_checklist_list);
                int itemCount = itemsLayout.getChildCount();
                for (int i = 0; i < itemCount; ++i) {
                    View itemView = itemsLayout.getChildAt(i);
                    String label = FormInputs.getLabel(itemView.findViewById(R.id.aldavia_form_checkmark_label));
                    if (TextUtils.isEmpty(label)) {
                        continue;
                    }
                    boolean checked = FormInputs.isChecked(itemView.findViewById(R.id.aldavia_form_checkmark_box));
                    boolean removable = itemView.findViewById(R.id.aldavia_form_checkmark_action).getVisibility() == View.VISIBLE;
                    boolean forced = !itemView.findViewById(R.id.aldavia_form_checkmark_box).isEnabled();
                    medications.add(new Aldavia.Supply(label, categoryIndex, checked, removable, forced));
                }
            }

            // Replaces plan.pharmacy with the rows read from all pharmacy cards.
            plan.pharmacy = medications;
        }
    }

    /**
     * Edits a list of removable emergency-accommodation locations, each followed by a spacer, plus
     * a separate notes field read from views[1].
     */
    public class EmergencyAccommodationPage extends FormPage {
        EmergencyAccommodationPage(int pageIndex) {
            super(pageIndex);
        }

        /**
         * Inserting at childCount - 1 twice keeps the footer last: from [L, S, F] the location
         * goes to index 2 giving [L, S, L2, F], then the spacer to index 3 giving [L, S, L2, S2,
         * F].
         */
        private void onAddNewClicked(LinearLayout parent, View v) {
            final View newView = AldaviaFormViews.createLocationView(fragmentManager, inflater, parent, R.string.aldavia_form_page3_accommodation, locationPicker, null, true, true);
            parent.addView(newView, parent.getChildCount() - 1);
            newView.startAnimation(AnimationUtils.loadAnimation(newView.getContext(), R.anim.dropdown_fadein));

            View spacer = inflater.inflate(R.layout.aldavia_form_spacing, parent, false);
            parent.addView(spacer, parent.getChildCount() - 1);
        }

        @Override
        protected void buildViews(List<View> viewList) {
            if (null == plan.emergency_accommodations) {
                plan.emergency_accommodations = new Aldavia.Location[0];
            }

            LinearLayout layout = new LinearLayout(inflater.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);

            for (Aldavia.Location location: plan.emergency_accommodations) {
                View view = AldaviaFormViews.createLocationView(fragmentManager, inflater, layout, R.string.aldavia_form_page3_accommodation, locationPicker, location, true, true);
                layout.addView(view);
                View spacer = inflater.inflate(R.layout.aldavia_form_spacing, layout, false);
                layout.addView(spacer);
            }
            // One blank location card with its spacer is shown when no accommodations are saved.
            if (plan.emergency_accommodations.length == 0) {
                View view = AldaviaFormViews.createLocationView(fragmentManager, inflater, layout, R.string.aldavia_form_page3_accommodation, locationPicker, null, true, true);
                layout.addView(view);
                View spacer = inflater.inflate(R.layout.aldavia_form_spacing, layout, false);
                layout.addView(spacer);
            }

            View newFooterView = AldaviaFormViews.createAddNewView(inflater, layout, R.string.aldavia_form_page3_addnew, (v)-> onAddNewClicked(layout, v));
            layout.addView(newFooterView);

            viewList.add(layout);

            // The notes field reuses the multiline layout with its label hidden.
            View accommodationNotesView = inflater.inflate(R.layout.aldavia_form_textinput_multiline, null);
            accommodationNotesView.findViewById(R.id.aldavia_form_textinput_label).setVisibility(View.GONE);
            ((EditText) accommodationNotesView.findViewById(R.id.aldavia_form_textinput_field)).setText(plan.emergency_accommodations_notes);
            viewList.add(accommodationNotesView); // accommodation notes
        }

        @Override
        protected void readViews(View[] views) {
            ViewGroup layout = (ViewGroup) views[0];

            List<Aldavia.Location> locationList = new ArrayList<>();

            int locationViewCount = layout.getChildCount();

            for (int i = 0; i < locationViewCount; ++i) {
                View locationView = layout.getChildAt(i);

                // Spacers, the footer and empty cards give no location here and are left out of
                // the saved array.
                Aldavia.Location location = readLocation(locationView);
                if (null != location) {
                    locationList.add(location);
                }
            }

            plan.emergency_accommodations = locationList.toArray(new Aldavia.Location[locationList.size()]);

            // Notes come from views[1]; the list layout is views[0] because buildViews added it
            // first.
            plan.emergency_accommodations_notes = FormInputs.getText(views[1].findViewById(R.id.aldavia_form_textinput_field));
        }
    }

    /**
     * Four views in fixed order: the home meeting point, the point near the emergency
     * accommodation, a list of extra points, and notes.
     */
    public class MeetingPointPage extends FormPage {
        MeetingPointPage(int pageIndex) {
            super(pageIndex);
        }

        /**
         * Uses the same spacer-then-footer insertion as the accommodation page, so the footer
         * stays the last child.
         */
        private void onAddNewClicked(LinearLayout parent, View v) {
            final View newView = AldaviaFormViews.createLocationView(fragmentManager, inflater, parent, R.string.aldavia_form_page4_meetingpoint_custom, locationPicker, null, true, true);
            parent.addView(newView, parent.getChildCount() - 1);
            newView.startAnimation(AnimationUtils.loadAnimation(newView.getContext(), R.anim.dropdown_fadein));

            View spacer = inflater.inflate(R.layout.aldavia_form_spacing, parent, false);
            parent.addView(spacer, parent.getChildCount() - 1);
        }

        @Override
        protected void buildViews(List<View> viewList) {
            Aldavia.Location locationAtHome = plan.meeting_point_at_home;
            // The two fixed points are built without a parent and with both flags false, unlike
            // the list entries, so they cannot be removed.
            viewList.add(AldaviaFormViews.createLocationView(fragmentManager, inflater, null, R.string.aldavia_form_page4_meetingpoint_home, locationPicker, locationAtHome, false, false));

            Aldavia.Location locationNearEmergencyAccommodation = plan.meeting_point_near_emergency_accommodation;
            viewList.add(AldaviaFormViews.createLocationView(fragmentManager, inflater, null, R.string.aldavia_form_page4_meetingpoint_way, locationPicker, locationNearEmergencyAccommodation, false, false));

            // Unlike the accommodation page, no blank entry is added when the list is empty; only
            // the footer is shown.
            if (null == plan.other_meeting_points) {
                plan.other_meeting_points = new Aldavia.Location[0];
            }

            LinearLayout layout = new LinearLayout(inflater.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);

            for (Aldavia.Location location: plan.other_meeting_points) {
                View view = AldaviaFormViews.createLocationView(fragmentManager, inflater, layout, R.string.aldavia_form_page4_meetingpoint_custom, locationPicker, location, true, true);
                layout.addView(view);
                View spacer = inflater.inflate(R.layout.aldavia_form_spacing, layout, false);
                layout.addView(spacer);
            }

            View newFooterView = AldaviaFormViews.createAddNewView(inflater, layout, R.string.aldavia_form_page4_addnew, (v)-> onAddNewClicked(layout, v));
            layout.addView(newFooterView);

            viewList.add(layout);

            View meetingNotesView = inflater.inflate(R.layout.aldavia_form_textinput_multiline, null);
            meetingNotesView.findViewById(R.id.aldavia_form_textinput_label).setVisibility(View.GONE);
            ((EditText) meetingNotesView.findViewById(R.id.aldavia_form_textinput_field)).setText(plan.meeting_point_notes);
            viewList.add(meetingNotesView); // meeting point notes
        }

        @Override
        protected void readViews(View[] views) {
            // Clearing both name and address of a fixed point sets that plan field to null,
            // because readLocation returns null for it.
            plan.meeting_point_at_home = readLocation(views[0]);

            plan.meeting_point_near_emergency_accommodation = readLocation(views[1]);

            // The extra points list is views[2], the third view added by buildViews.
            ViewGroup layout = (ViewGroup) views[2];

            List<Aldavia.Location> locationList = new ArrayList<>();

            int locationViewCount = layout.getChildCount();

            for (int i = 0; i < locationViewCount; ++i) {
                View locationView = layout.getChildAt(i);

                Aldavia.Location location = readLocation(locationView);
                if (null != location) {
                    locationList.add(location);
                }
            }

            plan.other_meeting_points = locationList.toArray(new Aldavia.Location[locationList.size()]);

            // Notes are read from views[3], the last view added.
            plan.meeting_point_notes = FormInputs.getText(views[3].findViewById(R.id.aldavia_form_textinput_field));
        }
    }

    /**
     * Luggage checklists per category from the luggage heading array, with no instruction card, so
     * every view in the array is a checklist.
     */
    public class LuggagePage extends FormPage {
        LuggagePage(int pageIndex) {
            super(pageIndex);
        }

        @Override
        protected void buildViews(List<View> viewList) {
            Resources res = inflater.getContext().getResources();

            String[] headings = res.getStringArray(R.array.aldavia_luggage_categories);

            // Heading i becomes category id i, matching the order readViews walks.
            for (int i = 0; i < headings.length; ++i) {
                View view = buildChecklist(headings[i], i, plan.luggage);
                viewList.add(view);
            }
        }

        /**
         * Same read rules as SuppliesPage: unlabeled rows skipped, removable from action
         * visibility, forced from a disabled checkbox.
         */
        @Override
        protected void readViews(View[] views) {
            Resources res = inflater.getContext().getResources();

            String[] headings = res.getStringArray(R.array.aldavia_luggage_categories);

            ArrayList<Aldavia.Supply> luggage = new ArrayList<>();

            for (int categoryIndex = 0; categoryIndex < headings.length; ++categoryIndex) {
                View categoryView = views[categoryIndex];
                ViewGroup itemsLayout = categoryView.findViewById(R.id.aldavia_form_checklist_list);
                int itemCount = itemsLayout.getChildCount();
                for (int i = 0; i < itemCount; ++i) {
                    View itemView = itemsLayout.getChildAt(i);
                    String label = FormInputs.getLabel(itemView.findViewById(R.id.aldavia_form_checkmark_label));
                    if (TextUtils.isEmpty(label)) {
                        continue;
                    }
                    boolean checked = FormInputs.isChecked(itemView.findViewById(R.id.aldavia_form_checkmark_box));
                    boolean removable = itemView.findViewById(R.id.aldavia_form_checkmark_action).getVisibility() == View.VISIBLE;
                    boolean forced = !itemView.findViewById(R.id.aldavia_form_checkmark_box).isEnabled();
                    luggage.add(new Aldavia.Supply(label, categoryIndex, checked, removable, forced));
                }
            }

            // Replaces plan.luggage with the rows read from all luggage cards.
            plan.luggage = luggage;
        }
    }

    /**
     * A single multiline field with no label, bound to plan.needs_help.
     */
    public class NeedsHelpPage extends FormPage {
        NeedsHelpPage(int pageIndex) {
            super(pageIndex);
        }

        @Override
        protected void buildViews(List<View> viewList) {
            View v = inflater.inflate(R.layout.aldavia_form_textinput_multiline, null);
            v.findViewById(R.id.aldavia_form_textinput_label).setVisibility(View.GONE);
            ((EditText) v.findViewById(R.id.aldavia_form_textinput_field)).setText(plan.needs_help);
            viewList.add(v);
        }

        @Override
        protected void readViews(View[] views) {
            // views[0] is the only view this page builds.
            plan.needs_help = FormInputs.getText(views[0].findViewById(R.id.aldavia_form_textinput_field));
        }
    }

    /**
     * Shows share buttons and saves no plan data; a save of this page only stamps the edit time
     * and updates its step.
     */
    public class PushReminderPage extends FormPage {
        /**
         * Each entry pairs a button id in the reminder layout with a target package, where null
         * means an unrestricted share.
         */
        class ReminderList extends ArrayList<Pair<Integer, String>> {
            ReminderList() {
                super();
                // The only entry has a null package, so its button is always shown and shares
                // without restricting the target app.
                add(Pair.create(R.id.info_share_generic, null));
            }
        }

        PushReminderPage(int pageIndex) {
            super(pageIndex);
        }

        /**
         * Shares to the package stored in the entry; the clicked button itself is not used.
         */
        private void onReminderClick(View v, Pair reminder, View button) {
            startShareIntent(v.getContext(), (String) reminder.second);
        }

        @Override
        protected void buildViews(List<View> viewList) {
            View v = inflater.inflate(R.layout.aldavia_form_push_reminder, null);

            ReminderList reminders = new ReminderList();
            // Every listed id must exist in the reminder layout, since the button found for it is
            // used without a null check.
            for (Pair reminder: reminders) {
                int viewId = (int) reminder.first;
                View button = v.findViewById(viewId);
                // A button is hidden only when it names a package that DeviceUtils reports as not
                // installed; entries without a package always get a click listener.
                if (null != reminder.second && !DeviceUtils.isAppInstalled(v.getContext(), (String) reminder.second)) {
                    button.setVisibility(View.GONE);
                } else {
                    button.setOnClickListener((btnView)->onReminderClick(v, reminder, btnView));
                }
            }

            viewList.add(v);
        }

        /**
         * Nothing is read back because this page writes no plan fields.
         */
        @Override
        protected void readViews(View[] views) {
        }
    }

    /**
     * Supplied by the host and passed to each location view when it is created.
     */
    public interface LocationPicker {
        /**
         * Receives the chosen coordinates together with the matching Address.
         */
        interface LocationCallback {
            void onLocation(LatLng latLng, Address address);
        }

        /**
         * latLng and query describe where to start picking; the result is delivered through the
         * callback.
         */
        void pickLocation(LatLng latLng, String query, LocationCallback callback);
    }

    /**
     * Told after each page save whether that page is now complete; calls arrive on the main
     * thread.
     */
    public interface PageCompletedListener {
        void onPageSaved(int pageIndex, boolean complete);
    }

    /**
     * Sends a plain-text ACTION_SEND whose text is the app name, a space and the share URL; a null
     * target leaves the receiving app open.
     */
    private static void startShareIntent(Context context, String target) {
        Intent shareIntent = new Intent();

        shareIntent.setAction(Intent.ACTION_SEND);

        if (null != target) {
            // setPackage limits delivery to that app, so only it can handle the send.
            shareIntent.setPackage(target);
        }

        shareIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name) + ' ' + context.getString(R.string.Share_Url));

        shareIntent.setType("text/plain");

        // startActivity throws ActivityNotFoundException when no installed app accepts the intent.
        context.startActivity(shareIntent);
    }

    /**
     * Shared by every page, written by readViews and the save, and used as the lock around both.
     */
    private final Aldavia plan;
    /**
     * Inflates all page views; its context also supplies resources and the context for
     * AldaviaStore.
     */
    private final LayoutInflater inflater;
    /**
     * Passed to every AldaviaFormViews factory call that creates rows and cards.
     */
    private final FragmentManager fragmentManager;
    /**
     * Used only by the pages initializer below to number pages after the first.
     */
    private int nextPageIndex = 1;

    /**
     * Read when location views are created, not when a location is picked, so it must be set
     * before those pages build their views.
     */
    private LocationPicker locationPicker;
    /**
     * May stay null; saveToPlan then skips the notification.
     */
    private PageCompletedListener pageListener;

    /**
     * Field initializers run in the order they are written, so nextPageIndex is already 1 when
     * this array is built. The pages get indices 0 to 8 in the order listed, and nextPageIndex
     * ends at 9. The constructor body runs after this array is built, so plan, inflater and
     * fragmentManager are still null here. That is fine only because a page constructor does
     * nothing but store its index.
     */
    @SuppressLint("InflateParams")
    private final FormPage[] pages = new FormPage[] {
        new ContactsPage(0),
        new WayHomePage(nextPageIndex++),
        new SuppliesPage(nextPageIndex++),
        new PharmacyPage(nextPageIndex++),
        new EmergencyAccommodationPage(nextPageIndex++),
        new MeetingPointPage(nextPageIndex++),
        new LuggagePage(nextPageIndex++),
        new NeedsHelpPage(nextPageIndex++),
        new PushReminderPage(nextPageIndex++)
    };

    /**
     * Runs after the pages array already exists; pages use these fields only once their methods
     * are called, by which point the fields are set.
     */
    public AldaviaForm(Aldavia plan, LayoutInflater inflater, FragmentManager fragmentManager) {
        this.plan = plan;
        this.inflater = inflater;
        this.fragmentManager = fragmentManager;
    }

    public FormPage getPage(int pageIndex) {
        // Accepts 1 to 9 (the nine entries in pages) and rejects 0, negative numbers and 10 or more.
        if (pageIndex <= 0 || pages.length < pageIndex) {
            throw new IllegalArgumentException("Invalid page number: " + pageIndex);
        }

        // Each call for the same number returns the same FormPage instance, so its cached views
        // persist between calls.
        return pages[AldaviaInitializer.toArrayIndex(pageIndex)];
    }

    /**
     * Affects only location views created after this call.
     */
    public void setLocationPicker(LocationPicker locationPicker) {
        this.locationPicker = locationPicker;
    }

    /**
     * Replaces any earlier listener; null turns notifications off.
     */
    public void setPageListener(PageCompletedListener listener) {
        this.pageListener = listener;
    }
}
