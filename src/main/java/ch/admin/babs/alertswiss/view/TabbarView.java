/*
 * Horizontal tab bar that inflates one item view per added tab, keeps tab data and views in two
 * maps keyed by tab id, and restyles all tabs whenever the selection changes. A click or
 * setTabSelected selects with notification, so the listener hears the new id; restoring saved
 * state reselects the stored tab without notifying. The selected id is the only state saved across
 * recreation.
 */
package ch.admin.babs.alertswiss.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.admin.babs.alertswiss.R;

import tabs.TabItem;

import java.util.HashMap;
import java.util.Map;

public class TabbarView extends LinearLayout {

    private final LayoutInflater inflater;
    private OnChangeTabListener onChangeTabListener;
    private int selectedTab;
    /**
     * Both maps share the same keys; updateTabSelection iterates this map and looks up the view in
     * tabViews, so each tab has to be added through addTab.
     */
    private Map<Integer, TabItem> tabInfos;
    private Map<Integer, View> tabViews;

    public TabbarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabbarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(LinearLayout.HORIZONTAL);

        inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        tabInfos = new HashMap<>();
        tabViews = new HashMap<>();
    }

    /**
     * The clicked view is not used; a click takes the same path as setTabSelected.
     */
    private void onTabClicked(TabItem tabInfo, View view) {
        setTabSelected(tabInfo.getId());
    }

    public void addTab(final TabItem tabInfo) {
        final View v = inflater.inflate(R.layout.item_tab, this, false);

        TextView tabText = v.findViewById(R.id.tab_text);
        tabText.setText(tabInfo.getText());

        v.setOnClickListener(view -> onTabClicked(tabInfo, view));

        // Adding a tab whose id is already present replaces both map entries, while the earlier
        // view stays in the layout.
        tabInfos.put(tabInfo.getId(), tabInfo);
        tabViews.put(tabInfo.getId(), v);

        this.addView(v);
    }

    public void updateTabSelection(int tabId, boolean animated) {
        // The id is stored even if no tab has it; in that case every tab is drawn unselected and
        // the listener is not called.
        selectedTab = tabId;
        for (Integer id : tabInfos.keySet()) {
            View view = tabViews.get(id);
            ImageView img = view.findViewById(R.id.tab_icon);
            TextView text = view.findViewById(R.id.tab_text);

            // id is an Integer and tabId an int, so the comparison unboxes and compares values.
            if (id == tabId) {
                img.clearColorFilter();
                img.setImageResource(tabInfos.get(id).getSelectedIconRes());
                text.setTextAppearance(R.style.Alertswiss_Text_Navbar_Bold);
                if (animated) {
                    // With animated set, the listener is called once for the selected tab, even if
                    // that tab was already selected, so it has to be set before the first
                    // selection.
                    onChangeTabListener.onTabChanged(id);
                }
            } else {
                img.setImageResource(tabInfos.get(id).getUnselectedIconRes());
                // Unselected icons are tinted gray, while the selected one clears the filter and
                // shows its own selected icon resource.
                img.setColorFilter(getContext().getColor(R.color.text_grayA2));
                text.setTextAppearance(R.style.Alertswiss_Navbar);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // States this view did not write go straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Restyles without notifying the listener; tabs have to be added by this point, or nothing
        // is restyled.
        updateTabSelection(ss.selectedTab, false);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.selectedTab = selectedTab;

        return ss;
    }

    public void setOnChangeTabListener(OnChangeTabListener onChangeTabListener) {
        this.onChangeTabListener = onChangeTabListener;
    }

    public void setTabSelected(int tabId) {
        updateTabSelection(tabId, true);
    }

    public interface OnChangeTabListener {
        void onTabChanged(int tabId);
    }

    /**
     * The parcel holds the superclass state followed by the selected id, and the reading
     * constructor reads them back in that order.
     */
    private static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int selectedTab;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.selectedTab = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.selectedTab);
        }
    }
}
