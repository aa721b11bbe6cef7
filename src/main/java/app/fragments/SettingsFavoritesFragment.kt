/*
 * Lets the user choose and order the cantons they follow. A drag-sort list holds the chosen
 * favorites and a plain list below holds the rest; a location entry moves between a fixed row and
 * the top of the second list. onViewCreated loads the stored canton lists, gives them to two
 * FavoritesAdapter instances and routes clicks, drops and removals back into this fragment. Each
 * move edits the adapters' ArrayLists in place, notifies the adapters, resizes the list views and
 * saves the favorites without the location entry. A LocationTracker listener, added from onStart
 * and onResume and removed in onStop, refreshes the location row when access changes.
 */
package app.fragments

import android.content.Context
import android.content.res.ColorStateList
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels

import app.alerts.ui.CantonIcons
import app.alerts.ui.LocationPermissions
import app.alerts.ui.LocationTracker
import app.ui.bottomsheet.BaseFragment
import app.data.UserDatabaseProvider
import model.OnboardingViewModel
import accessibility.AccessibilityUtils

import ch.admin.babs.alertswiss.R
import ch.admin.babs.alertswiss.push.PushService
import ch.admin.babs.alertswiss.shared.cap.Canton
import ch.admin.babs.alertswiss.shared.cap.CapType
import ch.admin.babs.alertswiss.shared.user.Favorite
import ch.admin.babs.alertswiss.shared.user.SettingsCantonList

import com.mobeta.android.dslv.DragSortController
import com.mobeta.android.dslv.DragSortListView

class SettingsFavoritesFragment :
    BaseFragment(R.layout.fragment_settings_favorites), DragSortListView.DropListener,
    DragSortListView.RemoveListener, AdapterView.OnItemClickListener {

    companion object {
        const val KEY_ONBOARDING = "KEY_ONBOARDING"

        /**
         * onViewCreated requires this argument and throws IllegalArgumentException if it is
         * absent, so create the fragment through this factory.
         */
        fun newInstance(isOnboarding: Boolean) =
            SettingsFavoritesFragment().apply {
                arguments = bundleOf(KEY_ONBOARDING to isOnboarding)
            }
    }

    /**
     * Shared with the hosting activity, so finishOnboarding reaches whatever drives the onboarding
     * flow there.
     */
    private val viewModel: OnboardingViewModel by activityViewModels()

    private lateinit var settingsFavoriteNoFavorites: View
    private lateinit var settingsFavoriteNoOther: View
    /**
     * Found by the same view id as dslView; updateEmptyViews toggles its visibility through this
     * plain View reference.
     */
    private lateinit var settingsFavoritesListview: View
    private lateinit var dslView: DragSortListView
    private lateinit var deselectedListView: ListView
    /**
     * Starts empty and is replaced in onViewCreated. Its favorites and notFavorites lists are the
     * ones given to the two adapters.
     */
    private var cantonList: SettingsCantonList = SettingsCantonList(ArrayList(), ArrayList())

    private lateinit var adapter: FavoritesAdapter
    private lateinit var deselectedAdapter: FavoritesAdapter
    /**
     * Assigned in onViewCreated. onStart and onResume can only use it because that assignment
     * comes first.
     */
    private lateinit var locationListener: LocationTracker.LocationListenerCallback

    /**
     * onStart and onResume both call this with true, and only onStop calls it with false.
     */
    private fun setLocationUpdatesEnabled(enabled: Boolean) {
        if (enabled) {
            LocationTracker.addListener(locationListener, context)
        } else {
            LocationTracker.removeListener(locationListener, context)
        }
    }

    //
    // INTERNAL INNER CLASS ADAPTER
    //

    inner class FavoritesAdapter(
        context: Context?,
        private val items: ArrayList<Favorite>,
        private var isAddMode: Boolean
    ) :
        BaseAdapter() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        /**
         * Returns the backing list itself, not a copy, so the fragment's removeAt and add calls
         * change what the adapter shows.
         */
        fun getItems(): ArrayList<Favorite> {
            return items
        }

        /**
         * Drops the location pseudo-entry, matched by name against getLocationTitle(), so only
         * real cantons reach updateFavorites.
         */
        fun getFavoritesToSave(): ArrayList<Favorite> {
            val favs = ArrayList<Favorite>()

            for(f in items) {
                if(f.canton.name != getLocationTitle()) {
                    favs.add(f)
                }
            }

            return favs
        }

        override fun getItem(i: Int): Favorite {
            return items[i]
        }

        /**
         * The id is the position, so it changes whenever items are moved.
         */
        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * Every row of the add-mode list is clickable, and no row of the drag-sort list is. Clicks
         * there come from the drag controller or the delete icon instead.
         */
        override fun isEnabled(position: Int): Boolean {
            return isAddMode
        }

        override fun getCount(): Int {
            return items.size
        }

        /**
         * Each adapter always uses one layout, so a recycled convertView always has the views
         * looked up below.
         */
        override fun getView(i: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: inflater.inflate(
                when (isAddMode) {
                    true -> R.layout.item_favorite_add
                    false -> R.layout.item_favorite_drag_sort
                }, parent, false
            )

            val item = items[i]
            v.findViewById<TextView>(R.id.drag_sort_list_item_name).text = item.canton.name
            v.findViewById<ImageView>(R.id.drag_sort_list_item_flag)
                .setImageResource(CantonIcons.getCantonIcon(context, item.canton))

            // The location entry is recognised by its display name. It uses no flag icon, so its
            // tint and background are changed here.
            if (item.canton.name == getLocationTitle()) {
                val locationManager =
                    requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

                val userSettings =
                    UserDatabaseProvider.getUserDatabase(context).userSettings()
                val pushEnabled = userSettings.wantsGpsPush

                // The alert colours below appear only if this is true and GPS push is also on.
                // With push off, both colours stay at their normal values.
                val permissionError = (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) // Global location disabled
                        || !LocationPermissions.hasBackgroundLocation(requireContext())) // Permission error

                v.findViewById<TextView>(R.id.drag_sort_list_item_name).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        when (permissionError && pushEnabled) {
                            true -> R.color.surface_alert
                            false -> R.color.text_canton_title
                        }
                    )
                )

                val icon = v.findViewById<ImageView>(R.id.drag_sort_list_item_flag)

                icon.imageTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        requireContext(), when (permissionError && pushEnabled) {
                            true -> R.color.surface_alert
                            false -> R.color.icon_color_navigation
                        }
                    )
                )

                icon.background = null
            } else {
                // Recycled views can still carry the location tint, so canton rows clear it and
                // reset the text colour.
                v.findViewById<ImageView>(R.id.drag_sort_list_item_flag).imageTintList = null
                v.findViewById<TextView>(R.id.drag_sort_list_item_name).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.text_canton_title
                    )
                )
            }

            // With touch exploration on, items are removed by a click on the delete icon
            if (!isAddMode && AccessibilityUtils.isExploreByTouchEnabled(requireContext())) {
                // With touch exploration on, onViewCreated installs no DragSortController. This
                // icon listener is then the only way to remove a row.
                v.findViewById<ImageView>(R.id.drag_sort_list_item_delete).apply {
                    contentDescription =
                        getString(R.string.accessibilitiy_remove) + ": ${item.canton.name}"

                    setOnClickListener {
                        // Passes the adapter position, which matches the index that remove()
                        // expects in adapter's items.
                        this@SettingsFavoritesFragment.remove(i)
                    }
                }
            }

            return v
        }
    }

    //
    // EVENTS
    //

    /**
     * Move an item from the deselected to the selector
     */
    override fun onItemClick(parent: AdapterView<*>?, item: View, position: Int, id: Long) {
        // position indexes deselectedAdapter's list directly, because deselectedListView has no
        // headers.
        val transferItem = deselectedAdapter.getItems().removeAt(position)

        // The location entry is not added to the favorites list. It comes back as the separate row
        // that updateLocationRow shows once GPS push is on.
        if(transferItem.canton.name == getLocationTitle()) {
            Log.d("BackgroundLocationStar", "onItemClick: ")

            // Add special background location!
            LocationPermissions.setGpsPushEnabled(item.context, true)
            updateLocationRow()
        } else {
            adapter.getItems().add(transferItem)
            adapter.notifyDataSetChanged()
        }

        deselectedAdapter.notifyDataSetChanged()

        // Update selected list item heights
        setListViewHeightBasedOnItems(dslView)

        // Update deselected list item heights
        setListViewHeightBasedOnItems(deselectedListView)

        // Runs after the lists change, so the saved favorites match what is on screen. The
        // location entry is filtered out.
        UserDatabaseProvider.getUserDatabase(context).apply {
            updateFavorites(adapter.getFavoritesToSave())
        }

        // Runs last, after every list edit, because it reads the current list sizes.
        updateEmptyViews()
    }

    /**
     * Move an item from selector to the deselected
     */
    override fun remove(which: Int) {
        // Ignores indexes outside the favorites list, e.g. a stale position from a recycled delete
        // icon.
        if (which < 0 || adapter.getItems().size <= which) {
            return
        }

        val item = adapter.getItems().removeAt(which)

        // For example, deselected [Location, Bern, Zug, FL] plus Aargau gives: FL off the end,
        // Location off the front, then [Bern, Zug, Aargau] is sorted to [Aargau, Bern, Zug], and
        // FL and Location go back.
        if (item.canton.identifier == "FL") {
            // Liechtenstein goes back to the end of the list
            deselectedAdapter.getItems().add(item)
        } else {
            // Liechtenstein ('FL') is kept at the end of the list,
            // take it out before sorting
            var lastItem = deselectedAdapter.getItems().withIndex().lastOrNull()
            var returnLiechtensteinItem: Favorite? = null
            if (lastItem != null && lastItem.value.canton.identifier == "FL") {
                deselectedAdapter.getItems().removeAt(lastItem.index)
                returnLiechtensteinItem = lastItem.value
            }

            // Without GPS push the location entry is kept at the top,
            // take it out before sorting
            var returnLocationItem: Favorite? = null
            if (!UserDatabaseProvider.getUserDatabase(requireContext()).userSettings()
                    .wantsGpsPush
            ) {
                // The location entry is only in the deselected list while GPS push is off;
                // onViewCreated and the location row's delete click insert it at index 0.
                returnLocationItem = deselectedAdapter.getItems().removeFirstOrNull()
            }

            // Else, insert the canton alphabetically
            deselectedAdapter.getItems().add(item)
            // Compares the display names as plain strings, so the order follows String.compareTo,
            // not a locale collator.
            deselectedAdapter.getItems().sortWith { o1, o2 -> o1.canton.name.compareTo(o2.canton.name) }

            // Put Liechtenstein back at the end
            if (returnLiechtensteinItem != null) {
                deselectedAdapter.getItems().add(returnLiechtensteinItem)
            }

            // Put the location entry back at the top
            if (returnLocationItem != null) {
                deselectedAdapter.getItems().add(0, returnLocationItem)
            }
        }

        adapter.notifyDataSetChanged()
        deselectedAdapter.notifyDataSetChanged()

        // Update selected list item heights
        setListViewHeightBasedOnItems(dslView)

        // Update deselected list item heights
        setListViewHeightBasedOnItems(deselectedListView)

        UserDatabaseProvider.getUserDatabase(context).apply {
            updateFavorites(adapter.getFavoritesToSave())
        }

        updateEmptyViews()
    }

    /**
     * Called on the sort and drop event of items. Move the item from old to new position for the
     * list order change to be effective.
     */
    override fun drop(from: Int, to: Int) {
        // Dropping an item where it started changes nothing and saves nothing.
        if (from == to) {
            return
        }
        // Removes the item first, then inserts at the target index of the shortened list. For
        // example, from 0 to 2 in [A, B, C] gives [B, C, A]. Row heights are not recomputed,
        // because the row count stays the same.
        adapter.getItems().removeAt(from).also { adapter.getItems().add(to, it) }
        adapter.notifyDataSetChanged()

        UserDatabaseProvider.getUserDatabase(context).apply {
            updateFavorites(adapter.getFavoritesToSave())
        }
    }


    /**
     * Called when the fragment is paused; hands the current settings to the push service.
     */
    override fun onPause() {
        // Runs before super.onPause, so favorite changes made on this screen reach the push
        // registration when the user leaves it.
        PushService.registerPush(requireContext(), true)

        super.onPause()
    }

    /**
     * Called when the fragment is resumed; starts listening for location availability changes.
     */
    override fun onResume() {
        super.onResume()
        setLocationUpdatesEnabled(true)
    }

    override fun onStart() {
        super.onStart()
        setLocationUpdatesEnabled(true)
    }

    override fun onStop() {
        super.onStop()
        setLocationUpdatesEnabled(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val userSettings = UserDatabaseProvider.getUserDatabase(context).userSettings()
        locationListener = object :
            LocationTracker.LocationListenerCallback {
            override fun onAvailabilityChanged(hasAccess: Boolean) {
                // Fragment is not yet added
                if (context == null) {
                    return
                }

                // Refresh whatever after access changes.
                updateLocationRow()
            }

            override fun onLocation(newLocation: Location) {}
        }

        // Set up toolbar
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = getString(R.string.settings_notifications_title)

        // The value is cast to Boolean without a check, so a value of another type throws
        // ClassCastException.
        val onboarding = arguments?.get(KEY_ONBOARDING)
            ?: throw IllegalArgumentException("Argument '${KEY_ONBOARDING}' not found")

        if (onboarding as Boolean) {
            // Onboarding finish
            val finishButton: TextView = findViewById(R.id.toolbar_finish_button)
            finishButton.visibility = View.VISIBLE
            finishButton.setOnClickListener {
                viewModel.finishOnboarding()
            }
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black)
            toolbar.setNavigationContentDescription(R.string.accessibility_back)
            // The cast assumes the parent fragment is an OnboardingDialogFragment; any other
            // parent throws here.
            toolbar.setNavigationOnClickListener {
                (requireParentFragment() as OnboardingDialogFragment).dismiss()
            }
        }

        settingsFavoriteNoFavorites = findViewById(R.id.settings_favorite_no_favorites)
        settingsFavoriteNoOther = findViewById(R.id.settings_favorite_no_other)
        settingsFavoritesListview = findViewById(R.id.settings_favorites_listview)

        dslView = findViewById(R.id.settings_favorites_listview)

        //
        // Accessibility flag
        //

        if (!AccessibilityUtils.isExploreByTouchEnabled(requireContext())) {
            // Drag and drop controller
            val controller = DragSortController(dslView).apply {
                setDragHandleId(R.id.drag_sort_list_item_drag_handle)
                setClickRemoveId(R.id.drag_sort_list_item_delete)
                setRemoveEnabled(true)
                // Sorting on: without it the handle starts no drag and drop() is never reached.
                setSortEnabled(true)
                setDragInitMode(DragSortController.ON_DOWN)
                setRemoveMode(DragSortController.CLICK_REMOVE)
            }

            dslView.setDragEnabled(true)
            dslView.setFloatViewManager(controller)
            dslView.setOnTouchListener(controller)
        }

        // Fetch settings and config
        cantonList = UserDatabaseProvider.getUserDatabase(context).settingsCantonList()

        val currentList = cantonList.favorites
        val deselectedList = this.cantonList.notFavorites

        val locationTitle = getLocationTitle()
        // The location pseudo-entry uses the localised location title as both name and identifier.
        // That string is how every method here recognises it.
        var favLocation = Favorite(Canton(locationTitle, locationTitle), CapType.INFORMATION)

        // With GPS push on, the entry is shown as the fixed row, not as a list item. Otherwise it
        // leads the deselected list. updateLocationRow only sets a click listener that uses
        // deselectedAdapter, so calling it before the adapter exists is fine.
        if (userSettings.wantsGpsPush) {
            updateLocationRow()
        } else {
            deselectedList.add(0, favLocation)
        }

        adapter = FavoritesAdapter(context, currentList, false)
        dslView.adapter = adapter
        setListViewHeightBasedOnItems(dslView)

        // Drop and remove callbacks are only needed when the DragSortController above was
        // installed.
        if (!AccessibilityUtils.isExploreByTouchEnabled(requireContext())) {
            dslView.setDropListener(this)
            dslView.setRemoveListener(this)
        }

        // Other items list
        deselectedListView = findViewById(R.id.settings_favorites_deselected_listview)
        deselectedAdapter = FavoritesAdapter(context, deselectedList, true)
        deselectedListView.adapter = deselectedAdapter
        deselectedListView.onItemClickListener = this
        // The deselected list starts with a mix: a row count and heights set now, after its
        // adapter is attached.
        setListViewHeightBasedOnItems(deselectedListView)

        updateEmptyViews()
    }

    //
    // Internal state refresh code
    //

    private fun setListViewHeightBasedOnItems(listView: ListView) {
        // Gives the list the full height of all its rows. Each row is built with getView and
        // measured with measure(0, 0), an unspecified size. For example, three 48px rows with a
        // 1px divider give 48×3 + 1×2 = 146px.
        val listAdapter = listView.adapter
        var totalHeight = 0
        for (i in 0 until listAdapter!!.count) {
            val listItem = listAdapter.getView(i, null, listView)
            listItem.measure(0, 0)
            totalHeight += listItem.measuredHeight
        }

        val params = listView.layoutParams
        params.height = totalHeight + listView.dividerHeight * (listAdapter.count - 1)
        listView.layoutParams = params
        listView.requestLayout()
    }

    private fun updateLocationRow() {
        var userSettings = UserDatabaseProvider.getUserDatabase(requireContext()).userSettings()
        // This row sits outside both adapters, and its visibility alone shows whether GPS push is
        // on.
        val locationRow: FrameLayout = findViewById(R.id.item_drag_sort_location)
        val locationManager =
            requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val pushEnabled = userSettings.wantsGpsPush
        locationRow.visibility = when (pushEnabled) {
            true -> View.VISIBLE
            false -> View.GONE
        }

        val permissionError = (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) // Global location disabled
                || !LocationPermissions.hasBackgroundLocation(requireContext()))

        locationRow.findViewById<TextView>(R.id.drag_sort_list_item_name).setTextColor(
            ContextCompat.getColor(
                requireContext(),
                when (permissionError) {
                    true -> R.color.surface_alert
                    false -> R.color.text_canton_title
                }
            )
        )

        val icon = locationRow.findViewById<ImageView>(R.id.drag_sort_list_item_flag)

        icon.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                requireContext(), when (permissionError && pushEnabled) {
                    true -> R.color.surface_alert
                    false -> R.color.icon_color_navigation
                }
            )
        )

        icon.background = null


        locationRow.findViewById<ImageView>(R.id.drag_sort_list_item_delete).apply {
            // Replaces any listener set by an earlier call. Inside apply, context is the icon's
            // own context. The favorites are not saved here, because the location entry is never
            // part of them.
            setOnClickListener {
                LocationPermissions.setGpsPushEnabled(context, false)
                locationRow.visibility = View.GONE

                val locationTitle = getLocationTitle()
                val item = Favorite(Canton(locationTitle, locationTitle), CapType.INFORMATION)
                // Put back at index 0, where remove() expects to find it while GPS push is off.
                deselectedAdapter.getItems().add(0, item)
                deselectedAdapter.notifyDataSetChanged()

                // Update deselected list item heights
                setListViewHeightBasedOnItems(deselectedListView)

                updateEmptyViews()
            }
        }
    }

    private fun updateEmptyViews() {
        val currentList = cantonList.favorites
        val deselectedList = this.cantonList.notFavorites

        when {
            // The location row counts as a favorite, so the "no favorites" view shows only when
            // the list is empty and GPS push is off.
            currentList.size == 0 &&
                    !UserDatabaseProvider.getUserDatabase(requireContext()).userSettings().wantsGpsPush -> {
                settingsFavoriteNoFavorites.visibility = View.VISIBLE
                settingsFavoriteNoOther.visibility = View.GONE
                settingsFavoritesListview.visibility = View.GONE
            }
            else -> {
                settingsFavoriteNoFavorites.visibility = View.GONE
                settingsFavoritesListview.visibility = View.VISIBLE

                if (deselectedList.size == 0) {
                    settingsFavoriteNoOther.visibility = View.VISIBLE
                } else {
                    settingsFavoriteNoOther.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The localised string is the location entry's only identity, used in matching by the adapter,
     * onItemClick and getFavoritesToSave. It needs an attached context.
     */
    fun getLocationTitle(): String {
        return requireContext().getString(R.string.settings_items_title_location)
    }
}
