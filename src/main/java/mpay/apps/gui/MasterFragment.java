/*
 * Base fragment that the screens here extend; newInstance ignores its text argument.
 */
package mpay.apps.gui;

import androidx.fragment.app.Fragment;

public class MasterFragment extends Fragment {

    public static Fragment newInstance(String text) {
        MasterFragment fragment = new MasterFragment();
        return fragment;
    }
}
