package mpay.apps.gui;

import androidx.fragment.app.Fragment;

/**
 * Base fragment for these screens. newInstance ignores its text argument.
 */
public class MasterFragment extends Fragment {
    private static MasterFragment mFragment;

    public static Fragment newInstance(String text) {
        mFragment = new MasterFragment();
        return mFragment;
    }
}
