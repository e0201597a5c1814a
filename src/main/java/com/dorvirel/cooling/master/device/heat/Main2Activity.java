package com.dorvirel.cooling.master.device.heat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

/**
 * The small hint shown over the usage-access settings screen: it tells which switch to turn on
 * and closes on a tap, or when a call rings or is answered.
 */
public class Main2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView hint = new TextView(this);
        hint.setText(R.string.usage_access_hint);
        hint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(hint);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
                .listen(new MyPhoneStateListener(this), PhoneStateListener.LISTEN_CALL_STATE);
    }
}
