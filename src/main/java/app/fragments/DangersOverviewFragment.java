/*
 * Shows the dangers as a grid of tiles. onViewCreated reads a language-specific JSON bundle file
 * into the dangers array with Gson, then sets an anonymous adapter that serves that array to the
 * grid, labelling each tile and loading its image from the same bundle through a callback task.
 * The array is shared by the adapter and the click handler, so it must be filled before the
 * adapter is set. A tap opens the danger as a dialog on tablets or as a sliding detail screen on
 * phones.
 */
package app.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.alerts.ui.DeviceUtils;
import app.alerts.ui.FragmentTransitions;
import app.alerts.ui.LanguageUtils;
import app.data.DataManagerProvider;
import app.ui.bottomsheet.BaseFragment;

import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.model.Gefahr;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import loader.CallbackTaskBuilder;
import loader.LoadListener;

import com.google.gson.Gson;

public class DangersOverviewFragment extends BaseFragment {
    private GridView grid;
    /**
     * Filled once in onViewCreated and indexed by grid position in both the adapter and
     * onDangerClicked.
     */
    private Gefahr[] dangers;

    public DangersOverviewFragment(){
        super(R.layout.fragment_gefahren_overview);
    }

    /**
     * position is the grid position and indexes dangers directly, so the array order must match
     * what the adapter shows.
     */
    private void onDangerClicked(View view, AdapterView parent, View tile, int position, long id){
        // Tablets keep the overview visible and show the danger in a dialog. Other devices replace
        // the top-level fragment with the detail screen.
        if(DeviceUtils.isTablet(view.getContext())){
            DangerDialogFragment.newInstance(dangers[position]).show(getFragmentManager(), null);
        } else {
            FragmentTransitions.replaceWithTransition(getTopLevelFragment(),
                    DangerDetailFragment.newInstance(dangers[position], false),
                    FragmentTransitions.TransitionType.SLIDE);
        }
    }

    public static DangersOverviewFragment newInstance(){
        return new DangersOverviewFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        grid = findViewById(R.id.gefahren_overview_grid);

        // The file name is built from the language code, so a code such as en reads
        // dangers.en.json. A file must exist for each language getLanguage can return, because a
        // failed open ends in the RuntimeException below.
        String lang = LanguageUtils.getLanguage(getContext());

        try (InputStream stream = DataManagerProvider.openBundleFile(getContext(),
                    DataManagerProvider.BundleType.dangers,
                    "dangers." + lang + ".json")) {
            Gson parser = new Gson();
            // The file must hold a JSON array of danger objects. The reader is fully consumed
            // before try-with-resources closes the stream.
            dangers = parser.fromJson(new InputStreamReader(stream, "UTF-8"), Gefahr[].class);
        }catch(IOException e) {
            // A missing or unreadable bundle file stops the view setup here instead of leaving an
            // empty grid.
            throw new RuntimeException(e);
        }

        grid.setAdapter(new BaseAdapter() {
            private void setTileImage(View tile, Drawable drawable, LoadListener onComplete){
                ((ImageView)tile.findViewById(R.id.gefahren_overview_tile_image)).setImageDrawable(drawable);
            }

            // The image is opened from the dangers bundle by the danger's imgUrl and decoded into
            // a Drawable. The stream is closed once decoding returns.
            private Drawable loadDrawable(Gefahr danger) throws IOException {
                try (InputStream stream = DataManagerProvider.openBundleFile(
                        getContext(),
                        DataManagerProvider.BundleType.dangers,
                        danger.imgUrl
                )) {
                    return Drawable.createFromStream(stream, null);
                }
            }

            @Override
            public Gefahr getItem(int position) {
                return dangers[position];
            }

            @Override
            public int getCount() {
                return dangers.length;
            }

            @Override
            public long getItemId(int position) {
                // Ids come from the danger's blogParameter rather than the position. The click
                // listener receives this id, but onDangerClicked indexes by position.
                return getItem(position).blogParameter;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // A recycled tile keeps its inflated layout and only gets a new label, tag and
                // image load.
                if(view == null) {
                    view = inflater.inflate(R.layout.gefahren_overview_tile, parent, false);
                }

                Gefahr danger = getItem(position);
                ((TextView)view.findViewById(R.id.gefahren_overview_tile_label)).setText(danger.title);
                final View loadingView = view;
                // The tile image is loaded asynchronously on every getView call, recycled views
                // included. The tag marks the tile's current danger, so a load for a danger the
                // tile no longer shows is dropped.
                view.setTag(danger);
                new CallbackTaskBuilder<Drawable>()
                        .onSuccess((drawable, listener) -> {
                            // Identity comparison is enough because the tag holds the very array
                            // element captured here.
                            if (loadingView.getTag() == danger) {
                                setTileImage(loadingView, drawable, listener);
                            }
                        })
                        .execute(() -> loadDrawable(danger));
                return view;
            }
        });


        // view here is the fragment's root view from onViewCreated, captured by the lambda and
        // used only for the tablet check.
        grid.setOnItemClickListener((parent, tile, position, id) -> onDangerClicked(view, parent, tile, position, id));
    }
}
