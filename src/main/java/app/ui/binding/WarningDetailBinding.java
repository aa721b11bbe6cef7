/*
 * Gives typed access to the views of a warning detail section: headline, description, type icon,
 * identifier, publication and area texts, contact texts and links, instructions, a translation
 * section, and two ComposeView hosts. inflate builds the section layout and hands its root to
 * bind. bind resolves eighteen required descendants by id and casts the root to LinearLayout. It
 * returns an instance holding only final references, or throws an exception naming the first
 * missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.admin.babs.alertswiss.R;

public final class WarningDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The root LinearLayout again under a second name; it is the same object that getRoot returns.
   */
  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextView contactText;

  @NonNull
  public final TextView contactTitle;

  @NonNull
  public final LinearLayout contactLinks;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final TextView headlineText;

  @NonNull
  public final LinearLayout instructionsContainer;

  @NonNull
  public final LinearLayout instructionsSection;

  @NonNull
  public final TextView instructionsTitle;

  /**
   * A ComposeView host. bind only checks that the host view exists and sets no content on it.
   */
  @NonNull
  public final ComposeView kantonsList;

  @NonNull
  public final TextView areaText;

  @NonNull
  public final TextView areaTitle;

  @NonNull
  public final TextView publicationDate;

  @NonNull
  public final TextView publicationTitle;

  @NonNull
  public final TextView translatedButton;

  @NonNull
  public final LinearLayout translatedSection;

  @NonNull
  public final ImageView typeIcon;

  @NonNull
  public final ComposeView warningImageView;

  @NonNull
  public final TextView warningIdentifier;

  private WarningDetailBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout content,
      @NonNull TextView contactText, @NonNull TextView contactTitle,
      @NonNull LinearLayout contactLinks, @NonNull TextView descriptionText,
      @NonNull TextView headlineText, @NonNull LinearLayout instructionsContainer,
      @NonNull LinearLayout instructionsSection, @NonNull TextView instructionsTitle,
      @NonNull ComposeView kantonsList, @NonNull TextView areaText, @NonNull TextView areaTitle,
      @NonNull TextView publicationDate, @NonNull TextView publicationTitle,
      @NonNull TextView translatedButton, @NonNull LinearLayout translatedSection,
      @NonNull ImageView typeIcon, @NonNull ComposeView warningImageView,
      @NonNull TextView warningIdentifier) {
    this.rootView = rootView;
    this.content = content;
    this.contactText = contactText;
    this.contactTitle = contactTitle;
    this.contactLinks = contactLinks;
    this.descriptionText = descriptionText;
    this.headlineText = headlineText;
    this.instructionsContainer = instructionsContainer;
    this.instructionsSection = instructionsSection;
    this.instructionsTitle = instructionsTitle;
    this.kantonsList = kantonsList;
    this.areaText = areaText;
    this.areaTitle = areaTitle;
    this.publicationDate = publicationDate;
    this.publicationTitle = publicationTitle;
    this.translatedButton = translatedButton;
    this.translatedSection = translatedSection;
    this.typeIcon = typeIcon;
    this.warningImageView = warningImageView;
    this.warningIdentifier = warningIdentifier;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WarningDetailBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so that inflate returns the section's own root rather than
    // parent, which is the view bind needs. parent still supplies the layout params for that root.
    View root = inflater.inflate(R.layout.section_warning_detail, parent, false);
    // Adding the view afterwards gives the same attached result as inflating with attachToRoot
    // true, while keeping the reference to the inflated root.
    if (attachToParent) {
      parent.addView(root);
    }
    // If the layout lacks any required id, this call throws, so inflate never returns a partly
    // bound section. When attachToParent is true, the view is already in parent at that point.
    return bind(root);
  }

  @NonNull
  public static WarningDetailBinding bind(@NonNull View rootView) {
    // Tracks the id of the lookup in progress so the code after the block can name the view that
    // was missing.
    int id;
    missingId: {
      // Lookups run in this fixed order, not in constructor order; when several ids are missing,
      // only the first one in this order is reported.
      id = R.id.warning_detail_contact_title;
      TextView contactTitle = ViewBindings.findChildViewById(rootView, id);
      if (contactTitle == null) {
        break missingId;
      }

      id = R.id.warning_detail_publication_title;
      TextView publicationTitle = ViewBindings.findChildViewById(rootView, id);
      if (publicationTitle == null) {
        break missingId;
      }

      id = R.id.warnung_detail_area;
      TextView areaText = ViewBindings.findChildViewById(rootView, id);
      if (areaText == null) {
        break missingId;
      }

      id = R.id.warnung_detail_area_title;
      TextView areaTitle = ViewBindings.findChildViewById(rootView, id);
      if (areaTitle == null) {
        break missingId;
      }

      id = R.id.warnung_detail_contact;
      TextView contactText = ViewBindings.findChildViewById(rootView, id);
      if (contactText == null) {
        break missingId;
      }

      id = R.id.warnung_detail_contact_links;
      LinearLayout contactLinks = ViewBindings.findChildViewById(rootView, id);
      if (contactLinks == null) {
        break missingId;
      }

      // The cast sits between lookups. If the views up to contactLinks exist but the root is not a
      // LinearLayout, a ClassCastException is thrown here instead of a missing-view error for any
      // later id.
      LinearLayout content = (LinearLayout) rootView;

      id = R.id.warnung_detail_description;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.warnung_detail_headline;
      TextView headlineText = ViewBindings.findChildViewById(rootView, id);
      if (headlineText == null) {
        break missingId;
      }

      id = R.id.warnung_detail_instructions;
      LinearLayout instructionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (instructionsContainer == null) {
        break missingId;
      }

      id = R.id.warnung_detail_instructions_section;
      LinearLayout instructionsSection = ViewBindings.findChildViewById(rootView, id);
      if (instructionsSection == null) {
        break missingId;
      }

      id = R.id.warnung_detail_instructions_title;
      TextView instructionsTitle = ViewBindings.findChildViewById(rootView, id);
      if (instructionsTitle == null) {
        break missingId;
      }

      id = R.id.warnung_detail_publication_date;
      TextView publicationDate = ViewBindings.findChildViewById(rootView, id);
      if (publicationDate == null) {
        break missingId;
      }

      id = R.id.warnung_detail_translated_button;
      TextView translatedButton = ViewBindings.findChildViewById(rootView, id);
      if (translatedButton == null) {
        break missingId;
      }

      id = R.id.warnung_detail_translated_section;
      LinearLayout translatedSection = ViewBindings.findChildViewById(rootView, id);
      if (translatedSection == null) {
        break missingId;
      }

      id = R.id.warnung_detail_type_icon;
      ImageView typeIcon = ViewBindings.findChildViewById(rootView, id);
      if (typeIcon == null) {
        break missingId;
      }

      id = R.id.warnung_detail_warning_identifier;
      TextView warningIdentifier = ViewBindings.findChildViewById(rootView, id);
      if (warningIdentifier == null) {
        break missingId;
      }

      // Both ComposeView children are looked up last, so a missing one is reported only after all
      // other views are found.
      id = R.id.warnung_image_compose_view;
      ComposeView warningImageView = ViewBindings.findChildViewById(rootView, id);
      if (warningImageView == null) {
        break missingId;
      }

      id = R.id.warnung_kantons_list;
      ComposeView kantonsList = ViewBindings.findChildViewById(rootView, id);
      if (kantonsList == null) {
        break missingId;
      }

      // Argument order follows the constructor, not the lookup order above. Most parameters share
      // the TextView or LinearLayout type, so a misplaced argument compiles and binds the wrong
      // view to a field.
      return new WarningDetailBinding((LinearLayout) rootView, content, contactText, contactTitle,
          contactLinks, descriptionText, headlineText, instructionsContainer, instructionsSection,
          instructionsTitle, kantonsList, areaText, areaTitle, publicationDate, publicationTitle,
          translatedButton, translatedSection, typeIcon, warningImageView, warningIdentifier);
    }
    // id still holds the last value assigned, which is the lookup that returned null;
    // getResourceName turns it into the name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
