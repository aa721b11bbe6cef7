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

/**
 * Grid of danger tiles read from the bundled dangers file for the current language. A tap opens
 * the details as a dialog on tablets and as a full-screen fragment with a slide transition
 * elsewhere.
 */
public class DangersOverviewFragment extends BaseFragment {
    private GridView grid;
    private Gefahr[] dangers;

    public DangersOverviewFragment(){
        super(R.layout.fragment_gefahren_overview);
    }

    /**
     * widx is the grid position and indexes dangers directly, so the array order must match what
     * the adapter shows.
     */
    private void onDangerClicked(View view, AdapterView listView, View button, int widx, long id){
        if(DeviceUtils.isTablet(view.getContext())){
            DangerDialogFragment.newInstance(dangers[widx]).show(getFragmentManager(), null);
        } else {
            FragmentTransitions.replaceWithTransition(getTopLevelFragment(),
                    DangerDetailFragment.newInstance(dangers[widx], false),
                    FragmentTransitions.TransitionType.SLIDE);
        }
    }

    public static DangersOverviewFragment newInstance(){
        DangersOverviewFragment frag = new DangersOverviewFragment();
        return frag;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        grid = (GridView) findViewById(R.id.gefahren_overview_grid);

        String lang = LanguageUtils.getLanguage(getContext());

        // A missing or unreadable file for the language is rethrown unchecked, so the screen fails
        // instead of showing an empty grid.
        try (InputStream stream = DataManagerProvider.openBundleFile(getContext(),
                    DataManagerProvider.BundleType.dangers,
                    "dangers." + lang + ".json")) {
            Gson parser = new Gson();
            dangers = parser.fromJson(new InputStreamReader(stream, "UTF-8"), Gefahr[].class);
        }catch(IOException e) {
            throw new RuntimeException(e);
        }

        grid.setAdapter(new BaseAdapter() {
            private void setTileImage(View tile, Drawable d, LoadListener onComplete){
                ((ImageView)tile.findViewById(R.id.gefahren_overview_tile_image)).setImageDrawable(d);
            }

            private Drawable loadDrawable(Gefahr g) throws IOException {
                try (InputStream ins = DataManagerProvider.openBundleFile(
                        getContext(),
                        DataManagerProvider.BundleType.dangers,
                        g.imgUrl
                )) {
                    return Drawable.createFromStream(ins, null);
                }
            }

            @Override
            public Gefahr getItem(int i) {
                return dangers[i];
            }

            @Override
            public int getCount() {
                return dangers.length;
            }

            @Override
            public long getItemId(int i) {
                // The item id is the danger's blogParameter.
                return getItem(i).blogParameter;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if(view == null) {
                    view = li.inflate(R.layout.gefahren_overview_tile, viewGroup, false);
                }

                Gefahr danger = getItem(i);
                ((TextView)view.findViewById(R.id.gefahren_overview_tile_label)).setText(danger.title);
                final View loadingView = view;
                // The tile image is loaded asynchronously on every getView call, recycled views
                // included. The tag marks the tile's current danger, so a load for a danger the
                // tile no longer shows is dropped.
                view.setTag(danger);
                new CallbackTaskBuilder<Drawable>()
                        .onSuccess((d, c) -> {
                            if (loadingView.getTag() == danger) {
                                setTileImage(loadingView, d, c);
                            }
                        })
                        .execute(() -> loadDrawable(danger));
                return view;
            }
        });


        // The lambda receives the grid, the tapped tile, its position and its row id.
        grid.setOnItemClickListener((w, v, p, i) -> onDangerClicked(view, w, v, p, i));
    }
}
