package meldungen;

import androidx.fragment.app.Fragment;

/**
 * Content of the Meldungen tab. It has no view: the warnings map in the container below, with its
 * list and detail sheets, is the tab's content and stays visible and touchable through it.
 */
public class MeldungenFragment extends Fragment {

    public static MeldungenFragment newInstance() {
        return new MeldungenFragment();
    }
}
