/*
 * Shows a full-screen idle picture with the action bar hidden and closes on any tap of the
 * background layout. Orientation is fixed to landscape or portrait by the landscape boolean
 * resource. The picture is picked from the bank records Bank.getBankData returns for "A": id 11 or
 * 17 selects one drawable and 16 another. With several matches the last one in the list wins, and
 * with none the image from the layout is left unchanged.
 */
package mpay.apps.idle;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Bank;

public class IdleView extends Activity {

    private LinearLayout idleLayout;
    private ImageView idleImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Only allow landscape or portrait by a boolean resource
        if(getResources().getBoolean(R.bool.landscape)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getActionBar().hide();

        setContentView(R.layout.idle_layout);
        idleLayout = (LinearLayout) findViewById(R.id.idleLayoutBackground);
        idleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        idleImage = (ImageView) findViewById(R.id.idleBackgroundImage);
        Bank bank = new Bank(getApplicationContext());
        ArrayList<Bank> allBankDataList = bank.getBankData("A");
        for (Bank b : allBankDataList) {
            if (b.getBankId().equals("11") || b.getBankId().equals("17")) {
                idleImage.setImageResource(R.drawable.idle_background_alipay_wechat);
            }else if(b.getBankId().equals("16")){
                idleImage.setImageResource(R.drawable.idle_background_boost);
            }
        }

    }
}
