/*
 * Builds the repeatable rows of a form: an add-new button, checkmark items, contacts, labelled
 * notes, a collapsible info text and locations. Each factory inflates a layout without attaching
 * it, fills it from an optional model object and wires its click listeners, and the caller adds
 * the returned view to its parent. Every delete action first shows a ConfirmationDialogFragment,
 * and its confirm callback detaches the row from its parent ViewGroup. Row state lives only in the
 * views: texts, visibilities and, for locations, a LatLng kept in the address field's tag, where
 * code reading the form must look for the coordinates.
 */
package app.alerts.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.location.Address;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.fragments.ConfirmationDialogFragment;
import app.aldavia.form.AldaviaForm;

import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.model.Aldavia;

import com.google.android.gms.maps.model.LatLng;

public class AldaviaFormViews {
    /**
     * Inflates the add-new row and attaches the given click listener to the whole row rather than
     * to the label alone.
     */
    public static View createAddNewView(LayoutInflater inflater, ViewGroup parent, int prompt, View.OnClickListener onClickListener) {
        View addNew = inflater.inflate(R.layout.aldavia_form_addnew, parent, false);
        // A prompt of 0 is not a resource id, so in that case the layout's own label text stays.
        if (prompt != 0) {
            ((TextView) addNew.findViewById(R.id.aldavia_form_addnew_label)).setText(prompt);
        }
        addNew.setOnClickListener(onClickListener);
        return addNew;
    }

    /**
     * A fixed item is always shown checked and cannot be changed, canDelete shows the action icon,
     * and an empty label turns the row into a new item whose text the user types into the input
     * field.
     */
    public static View createCheckmarkView(FragmentManager supportFragmentManager, ViewGroup parent, String label, boolean checked, boolean canDelete, boolean fixed) {
        View checkMarkView = LayoutInflater.from(parent.getContext()).inflate(R.layout.aldavia_form_checkmark, parent, false);
        TextView checkmarkLabel = (TextView) checkMarkView.findViewById(R.id.aldavia_form_checkmark_label);
        final CheckBox checkmarkBox = (CheckBox) checkMarkView.findViewById(R.id.aldavia_form_checkmark_box);
        ImageView checkmarkAction = (ImageView) checkMarkView.findViewById(R.id.aldavia_form_checkmark_action);
        final EditText checkmarkInput = (EditText) checkMarkView.findViewById(R.id.aldavia_form_checkmark_input);

        checkmarkLabel.setText(label);
        // Fixed wins over checked: with fixed true and checked false the box still ends up ticked
        // and disabled.
        checkmarkBox.setChecked(checked || fixed);
        checkmarkBox.setEnabled(!fixed);

        // The label acts as an extra tap target, but toggleCheckBox ignores taps on a disabled
        // box, so fixed items stay ticked.
        checkmarkLabel.setOnClickListener((v) -> toggleCheckBox(checkmarkBox, v));
        // The single action icon has two roles, chosen at tap time by handleCheckmarkAction from
        // the input's visibility: it confirms the typed text while the input is shown, and it asks
        // to delete the item otherwise.
        if (canDelete) {
            checkmarkAction.setVisibility(View.VISIBLE);
            checkmarkAction.setOnClickListener((v) ->
                    handleCheckmarkAction(checkmarkInput, checkmarkLabel, checkMarkView, supportFragmentManager, v));
        } else {
            checkmarkAction.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(label)) {
            // Dynamically create a checkbox item with a newly added label.
            checkmarkAction.setImageResource(R.drawable.ic_aldavia_ok);
            checkmarkInput.setVisibility(View.VISIBLE);
            checkmarkInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                // Records whether the input has ever had focus, so a focus-lost event that arrives
                // before the user entered the field does not remove the new, still empty row.
                private boolean focused = false;

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        focused = true;
                    }
                    // Runs once the field loses focus after having had it; after a commit the
                    // input is GONE, so it receives no further focus.
                    if (!hasFocus && focused) {
                        String newLabel = checkmarkInput.getText().toString().trim();
                        // The emptiness check uses the trimmed text, so input made only of spaces
                        // also removes the row; the label gets the input's text as typed.
                        if(newLabel.length() == 0) {
                            // Empty text means this item was not added: remove the whole view.
                            ((ViewGroup) checkMarkView.getParent()).removeView(checkMarkView);
                        } else {
                            // String added: create the label and hide the input.
                            checkmarkLabel.setText(checkmarkInput.getText());
                            checkmarkInput.setVisibility(View.GONE);
                            // With the input now hidden and the remove icon shown, the next tap on
                            // the icon goes to the delete confirmation branch.
                            checkmarkAction.setImageResource(R.drawable.ic_aldavia_remove);
                        }
                    }
                }
            });
        }

        return checkMarkView;
    }

    /**
     * A disabled box, meaning a fixed item, is left as it is.
     */
    private static void toggleCheckBox(CheckBox checkmarkBox, View v) {
        if (checkmarkBox.isEnabled()) checkmarkBox.toggle();
    }

    /**
     * If the input is hidden, shows a delete confirmation that names the item through
     * FormInputs.getLabel; if it is visible, ends editing instead.
     */
    private static void handleCheckmarkAction(EditText checkmarkInput, TextView checkmarkLabel, View checkMarkView, FragmentManager supportFragmentManager, View v) {
        if (checkmarkInput.getVisibility() != View.VISIBLE) {
            final Resources res = v.getResources();
            ConfirmationDialogFragment.newInstance(
                    // Dialog title:
                    res.getString(R.string.aldavia_form_delete_item_title),
                    // Dialog message:
                    res.getString(R.string.aldavia_form_delete_item_message_specific,
                            FormInputs.getLabel(checkmarkLabel)),
                    null,
                    res.getString(R.string.aldavia_form_delete_item_submit),
                    (ok) -> { removeCheckmarkView(checkMarkView, ok); },
                    null
            ).showDialog(supportFragmentManager, null);
        } else {
            // Clearing focus first makes the focus listener commit the text or remove the empty
            // row; the keyboard is then hidden using the tapped icon's window token.
            checkmarkInput.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Confirm callback of the delete dialog; it detaches the row from the ViewGroup that currently
     * holds it.
     */
    private static void removeCheckmarkView(View checkmarkView, View ok) {
        ViewGroup parent = (ViewGroup) checkmarkView.getParent();
        parent.removeView(checkmarkView);
    }

    /**
     * Inflates a contact row with a name field and three phone fields, each phone field paired
     * with a call button, plus a remove button; initContact may be null for an empty row.
     */
    public static View createContactView(FragmentManager supportFragmentManager, ViewGroup parent, Aldavia.Contact initContact) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View contact = inflater.inflate(R.layout.aldavia_form_contact, parent, false);
        final EditText contactName = (EditText) contact.findViewById(R.id.aldavia_form_contact_name);
        final EditText contactMobile = (EditText) contact.findViewById(R.id.aldavia_form_contact_mobile);
        final EditText contactPhonePrivate = (EditText) contact.findViewById(R.id.aldavia_form_contact_phone_private);
        final EditText contactPhoneBusiness = (EditText) contact.findViewById(R.id.aldavia_form_contact_phone_business);

        // Each watcher shows or hides the call button at child index 1 of the phone field's own
        // parent, so the layout must keep each phone field and its call button together in one
        // container, at indices 0 and 1; dialPhone relies on the same pairing.
        for (EditText input : new EditText[]{contactMobile, contactPhonePrivate, contactPhoneBusiness}) {
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    ((ViewGroup) input.getParent()).getChildAt(1).setVisibility(!TextUtils.isEmpty(s.toString()) ? View.VISIBLE : View.GONE);
                }
            });
        }

        // The setText calls also fire the watchers, so a call button is visible only for a
        // non-empty number.
        if (initContact != null) {
            contactName.setText(initContact.name);
            contactMobile.setText(initContact.mobile_number);
            contactPhonePrivate.setText(initContact.private_number);
            contactPhoneBusiness.setText(initContact.business_number);
        } else {
            // Setting "" on the empty path triggers the watchers as well, which hides all three
            // call buttons from the start; the name field needs no reset because it has no
            // watcher.
            contactMobile.setText("");
            contactPhonePrivate.setText("");
            contactPhoneBusiness.setText("");
        }

        // Every call button uses dialPhone, which reads the number from the button's sibling at
        // index 0.
        for (int id : new int[]{
                R.id.aldavia_form_contact_mobile_call,
                R.id.aldavia_form_contact_phone_private_call,
                R.id.aldavia_form_contact_phone_business_call
        }) {
            contact.findViewById(id).setOnClickListener((v) -> dialPhone(v));
        }

        contact.findViewById(R.id.aldavia_form_contact_remove).setOnClickListener((v) ->
                confirmDeleteContact(contact, supportFragmentManager, v));
        return contact;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call; an empty
     * field returns without starting anything.
     */
    private static void dialPhone(View v) {
        final String number = FormInputs.getText(((ViewGroup)v.getParent()).getChildAt(0));
        if (TextUtils.isEmpty(number)) return;

        final String url = "tel:" + number;
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(url));
        v.getContext().startActivity(intent);
    }

    /**
     * The name is read when the remove button is tapped, so the dialog shows the current text: an
     * empty name gives the generic message, any other name the message that includes it.
     */
    private static void confirmDeleteContact(View contact, FragmentManager supportFragmentManager, View v) {
        final Resources res = v.getResources();
        final String contactName = FormInputs.getText(contact.findViewById(R.id.aldavia_form_contact_name));
        final String message = TextUtils.isEmpty(contactName) ?
                res.getString(R.string.aldavia_form_delete_item_message) :
                res.getString(R.string.aldavia_form_delete_item_message_specific, contactName);
        ConfirmationDialogFragment.newInstance(
                // Dialog title:
                res.getString(R.string.aldavia_form_delete_item_title),
                // Dialog message:
                message,
                null,
                res.getString(R.string.aldavia_form_delete_item_submit),
                (ok) -> { removeContactView(contact, ok); },
                null
        ).showDialog(supportFragmentManager, null);
    }

    /**
     * Confirm callback that detaches the contact row from its current parent.
     */
    private static void removeContactView(View contact, View ok) {
        ViewGroup parent = (ViewGroup) contact.getParent();
        parent.removeView(contact);
    }

    /**
     * Inflates a note row with a label field and a text field, filled from initNote or cleared
     * when it is null, and wires its remove button to a confirmation dialog.
     */
    public static View createLabelledNoteView(FragmentManager supportFragmentManager, ViewGroup parent, Aldavia.Note initNote) {
        View labelledNote = LayoutInflater.from(parent.getContext()).inflate(R.layout.aldavia_form_labelled_note, parent, false);
        EditText noteLabel = (EditText) labelledNote.findViewById(R.id.aldavia_form_labelled_note_name);
        EditText noteContent = (EditText) labelledNote.findViewById(R.id.aldavia_form_labelled_note_note);

        if (initNote != null) {
            noteLabel.setText(initNote.name);
            noteContent.setText(initNote.notes);
        } else {
            noteLabel.setText("");
            noteContent.setText("");
        }

        labelledNote.findViewById(R.id.aldavia_form_labelled_note_remove).setOnClickListener((v) ->
                confirmDeleteNote(labelledNote, supportFragmentManager, v));

        return labelledNote;
    }

    /**
     * As with contacts, an empty label gives the generic delete message and any other label the
     * specific message that includes it.
     */
    private static void confirmDeleteNote(View labelledNote, FragmentManager supportFragmentManager, View v) {
        final Resources res = v.getResources();
        final String noteLabel = FormInputs.getText(labelledNote.findViewById(R.id.aldavia_form_labelled_note_name));
        final String message = TextUtils.isEmpty(noteLabel) ?
                res.getString(R.string.aldavia_form_delete_item_message) :
                res.getString(R.string.aldavia_form_delete_item_message_specific, noteLabel);

        ConfirmationDialogFragment.newInstance(
                // Dialog title:
                res.getString(R.string.aldavia_form_delete_item_title),
                // Dialog message:
                message,
                null,
                res.getString(R.string.aldavia_form_delete_item_submit),
                (ok) -> { removeNoteView(labelledNote, ok); },
                null
        ).showDialog(supportFragmentManager, null);
    }

    /**
     * Confirm callback that detaches the note row from its current parent.
     */
    private static void removeNoteView(View labelledNote, View ok) {
        ViewGroup parent = (ViewGroup) labelledNote.getParent();
        parent.removeView(labelledNote);
    }

    /**
     * Inflates a collapsible info block; the heading's parent row is the tap target, and the text
     * starts with whatever visibility the layout gives it.
     */
    public static View createDropdownView(LayoutInflater inflater, ViewGroup parent, String title, CharSequence text) {
        View dropdownInfo = inflater.inflate(R.layout.aldavia_form_dropdown, parent, false);
        TextView infoDropdown = (TextView) dropdownInfo.findViewById(R.id.aldavia_form_info_dropdown_heading);
        ImageView infoArrow = (ImageView) dropdownInfo.findViewById(R.id.aldavia_form_info_dropdown_arrow);
        TextView infoText = (TextView) dropdownInfo.findViewById(R.id.aldavia_form_info_dropdown_text);

        // Tints the arrow icon with the info color, keeping its shape and replacing its colors.
        infoArrow.setColorFilter(parent.getResources().getColor(R.color.main_color_info), PorterDuff.Mode.SRC_IN);
        infoDropdown.setText(title);
        ((View) infoDropdown.getParent()).setOnClickListener((v) ->
                toggleDropdown(infoText, infoArrow, v));

        infoText.setText(text);
        return dropdownInfo;
    }


    /**
     * The state is read before the change, so a visible text (open true) becomes GONE with the
     * arrow-close and fade-out animations, and a hidden text becomes visible with the open and
     * fade-in animations; visibility switches at once and the animations play over it.
     */
    private static void toggleDropdown(TextView infoText, ImageView infoArrow, View v) {
        final boolean open = infoText.getVisibility() == View.VISIBLE;
        infoText.setVisibility(open ? View.GONE : View.VISIBLE);
        infoArrow.startAnimation(open ?
                AnimationUtils.loadAnimation(infoArrow.getContext(), R.anim.dropdown_arrow_close) :
                AnimationUtils.loadAnimation(infoArrow.getContext(), R.anim.dropdown_arrow_open));
        infoText.startAnimation(open ?
                AnimationUtils.loadAnimation(infoArrow.getContext(), R.anim.dropdown_fadeout) :
                AnimationUtils.loadAnimation(infoArrow.getContext(), R.anim.dropdown_fadein));
    }

    /**
     * Inflates a location row whose label comes from a string resource; initLocation fills name,
     * address and coordinates, canRemove decides whether the remove button shows, and removeNext
     * makes a deletion also remove the next sibling row.
     */
    public static View createLocationView(FragmentManager supportFragmentManager, LayoutInflater inflater, ViewGroup parent, int labelId, AldaviaForm.LocationPicker locationPicker, Aldavia.Location initLocation, boolean canRemove, boolean removeNext) {
        View locationView = inflater.inflate(R.layout.aldavia_form_location, parent, false);
        ((TextView) locationView.findViewById(R.id.aldavia_form_location_name_label)).setText(labelId);
        // Without initLocation the address tag stays unset, so the first pick starts from no
        // coordinates.
        if (initLocation != null) {
            ((EditText) locationView.findViewById(R.id.aldavia_form_location_name)).setText(initLocation.name);
            EditText address = (EditText) locationView.findViewById(R.id.aldavia_form_location_address);
            address.setText(initLocation.address);
            // Store the coordinates in the address field's tag.
            address.setTag(new LatLng(initLocation.lat, initLocation.lon));
        }
        locationView.findViewById(R.id.aldavia_form_location_choose).setOnClickListener(
                new LocationChooseListener(locationView, locationPicker));
        // removeNext is captured here and applied only when the deletion is confirmed.
        if (canRemove) {
            locationView.findViewById(R.id.aldavia_form_location_remove).setOnClickListener((v) ->
                    confirmDeleteLocation(locationView, removeNext, supportFragmentManager, v));
        } else {
            locationView.findViewById(R.id.aldavia_form_location_remove).setVisibility(View.GONE);
        }
        return locationView;
    }

    /**
     * Opens the location picker for one row and writes the picked result back into that row's
     * fields.
     */
    private static class LocationChooseListener implements View.OnClickListener {
        private final View locationView;
        private final AldaviaForm.LocationPicker locationPicker;

        private LocationChooseListener(View locationView, AldaviaForm.LocationPicker locationPicker) {
            this.locationView = locationView;
            this.locationPicker = locationPicker;
        }

        /**
         * If either the coordinates or the address is null, the row is left unchanged.
         */
        private void applyAddress(LatLng location, Address address) {
            if (location != null && address != null) {
                // Concatenate address lines.
                String addressText = "";
                for (int i = 0, h = address.getMaxAddressLineIndex(); i <= h; ++i) {
                    addressText += (i > 0 ? ", " : "") + address.getAddressLine(i);
                }

                // Use this as name if name is not set already.
                EditText name = (EditText) locationView.findViewById(R.id.aldavia_form_location_name);
                // A name the user has already entered is kept; only an empty name takes the first
                // address line.
                if (TextUtils.isEmpty(FormInputs.getText(name))) {
                    name.setText(address.getAddressLine(0));
                }

                // Add the address with its coordinates.
                EditText addressField = (EditText) locationView.findViewById(R.id.aldavia_form_location_address);
                addressField.setText(addressText);
                // Replaces the stored coordinates so that the tag and the address text stay in
                // step for the next pick and for code reading the form.
                addressField.setTag(location);
            }
        }

        @Override
        public void onClick(View v) {
            // The coordinates from initLocation or from an earlier pick become the picker's
            // starting point; a missing tag, or a tag that is not a LatLng, gives null.
            Object tag = locationView.findViewById(R.id.aldavia_form_location_address).getTag();
            LatLng initLocation = tag instanceof LatLng ? (LatLng) tag : null;
            String locationText = FormInputs.getText(locationView.findViewById(R.id.aldavia_form_location_address));
            locationPicker.pickLocation(initLocation, locationText, (location, address) -> {
                applyAddress(location, address);
            });
        }
    }

    /**
     * An empty location name gives the generic delete message and any other name the specific
     * message that includes it.
     */
    private static void confirmDeleteLocation(View locationView, boolean removeNext, FragmentManager supportFragmentManager, View v) {
        final Resources res = v.getResources();
        final String locationName = FormInputs.getText(locationView.findViewById(R.id.aldavia_form_location_name));
        final String message = TextUtils.isEmpty(locationName) ?
                res.getString(R.string.aldavia_form_delete_item_message) :
                res.getString(R.string.aldavia_form_delete_item_message_specific, locationName);
        ConfirmationDialogFragment.newInstance(
                // Dialog title:
                res.getString(R.string.aldavia_form_delete_item_title),
                // Dialog message:
                message,
                null,
                res.getString(R.string.aldavia_form_delete_item_submit),
                (ok) -> { removeLocationView(locationView, removeNext, ok); },
                null
        ).showDialog(supportFragmentManager, null);
    }

    /**
     * The following sibling is removed first, while the row's own index is still valid: for a row
     * at index 3, child 4 is removed and then the row itself.
     */
    private static void removeLocationView(View locationView, boolean removeNext, View ok) {
        ViewGroup parent = (ViewGroup) locationView.getParent();
        if (removeNext) {
            int pos = parent.indexOfChild(locationView);
            parent.removeViewAt(pos + 1);
        }
        parent.removeView(locationView);
    }
}
