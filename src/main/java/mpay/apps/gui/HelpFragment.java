/*
 * Shows three sets of support contacts, bank, merchant and helpline, each with a phone and an
 * email, taken from the first project-parameters record. onCreateView locks the orientation,
 * inflates the layout and binds the six text views and three image views. It then loads the record
 * and calls setupControls, which needs both the views and the record to be set first. A non-empty
 * phone number is underlined and made tappable to start a call, an empty field shows a dash, and
 * all three images get one drawable from LoadImageFromWeb.
 */
package mpay.apps.gui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.net.URL;

import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.ProjectParams;

public class HelpFragment extends MasterFragment {

    TextView txtBankPhone, txtBankEmail;
    TextView txtMercPhone, txtMercEmail;
    TextView txtHelplinePhone, txtHelplineEmail;

    ImageView bankImg, mercImg, mpayImg;

    /**
     * Holds the record read in onCreateView; the click listeners call its phone getters again at
     * tap time, so the number dialled is whatever the field holds when tapped.
     */
    ProjectParams projectParamsObj;

    /**
     * The text argument is ignored. Each call returns a new instance.
     */
    public static Fragment newInstance(String text) {
        HelpFragment fragment = new HelpFragment();
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The R.bool.landscape resource picks which orientation the activity is locked to while
        // this screen is shown; the log calls with an empty tag only mark which branch ran.
        if (getResources().getBoolean(R.bool.landscape)) {
            Log.i("", "Landscape");
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            Log.i("", "Portrait");
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        View v = inflater.inflate(R.layout.helpline_layout, null);
        // Without this call the host never invokes onCreateOptionsMenu for this fragment, so the
        // invi_menu items would not be added.
        setHasOptionsMenu(true);

        txtBankPhone = (TextView) v.findViewById(R.id.txtBankPhone);
        txtBankEmail = (TextView) v.findViewById(R.id.txtBankEmail);
        txtMercPhone = (TextView) v.findViewById(R.id.txtMercPhone);
        txtMercEmail = (TextView) v.findViewById(R.id.txtMercEmail);
        txtHelplinePhone = (TextView) v.findViewById(R.id.txtHelplinePhone);
        txtHelplineEmail = (TextView) v.findViewById(R.id.txtHelplineEmail);

        bankImg = (ImageView) v.findViewById(R.id.bankImage);
        mercImg = (ImageView) v.findViewById(R.id.mercImage);
        mpayImg = (ImageView) v.findViewById(R.id.mpayImage);

        // Must run before setupControls, which reads every contact field from this object; only
        // the first entry of the returned data is used.
        projectParamsObj = new ProjectParams(getActivity()).getProjectParamsData().get(0);
        setupControls();

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides any soft keyboard left open from the previous screen, using the window token of
        // the newly created view.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    private void setupControls() {
        // Each contact field follows the same pattern: an empty string shows a dash, and for
        // phones no click listener is attached, so tapping a dash does nothing.
        if(!projectParamsObj.getBankPhone().isEmpty()){
            SpannableString content = new SpannableString(projectParamsObj.getBankPhone());
            // The span runs from 0 to the full length, so the whole number is underlined as a cue
            // that it can be tapped.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            txtBankPhone.setText(content);
            txtBankPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_CALL places the call directly instead of opening the dialer; the tel:
                    // prefix makes the data a phone URI the call handler accepts.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + projectParamsObj.getBankPhone()));
                    startActivity(callIntent);
                }
            });
        }else{
            txtBankPhone.setText("-");
        }

        if(!projectParamsObj.getBankEmail().isEmpty()){
            txtBankEmail.setText(projectParamsObj.getBankEmail());
        }else{
            txtBankEmail.setText("-");
        }

        if(!projectParamsObj.getMerchantPhone().isEmpty()){
            SpannableString content = new SpannableString(projectParamsObj.getMerchantPhone());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            txtMercPhone.setText(content);
            txtMercPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + projectParamsObj.getMerchantPhone()));
                    startActivity(callIntent);
                }
            });
        }else{
            txtMercPhone.setText("-");
        }

        if(!projectParamsObj.getMerchantEmail().isEmpty()){
            txtMercEmail.setText(projectParamsObj.getMerchantEmail());
        }else{
            txtMercEmail.setText("-");
        }

        if(!projectParamsObj.getHelplinePhone().isEmpty()){
            SpannableString content = new SpannableString(projectParamsObj.getHelplinePhone());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            txtHelplinePhone.setText(content);
            txtHelplinePhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + projectParamsObj.getHelplinePhone()));
                    startActivity(callIntent);
                }
            });
        }else{
            txtHelplinePhone.setText("-");
        }

        if(!projectParamsObj.getHelplineEmail().isEmpty()){
            txtHelplineEmail.setText(projectParamsObj.getHelplineEmail());
        }else{
            txtHelplineEmail.setText("-");
        }

        // One drawable is loaded once and shared by all three image views; when loading fails it
        // is null and each view then shows no image.
        Drawable drawable = LoadImageFromWeb("");

        bankImg.setImageDrawable(drawable);
        mercImg.setImageDrawable(drawable);
        mpayImg.setImageDrawable(drawable);
    }

    /**
     * Opens the URL, reads its content as a stream and decodes it into a Drawable. Any exception,
     * such as a malformed URL or a network error, is printed and null is returned, so callers must
     * accept a null result.
     */
    private Drawable LoadImageFromWeb(String url)
    {
        Drawable drawable = null;
        try {
            InputStream is = (InputStream) new URL(url).getContent();
            drawable = Drawable.createFromStream(is, "src name");
        }catch (Exception ex) {
            System.out.println("Exc="+ex);
        }
        return drawable;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs only because onCreateView called setHasOptionsMenu(true).
        inflater.inflate(R.menu.invi_menu, menu);
    }
}
