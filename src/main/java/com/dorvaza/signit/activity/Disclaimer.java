/*
 * Shows a screen without a title bar whose single text view is filled from the disclaimer string
 * resource during onCreate. Pressing back ends the activity.
 */
package com.dorvaza.signit.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.dorvaza.signit.R;

public class Disclaimer extends Activity {
    private TextView txtDisclaimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because Android refuses window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.disclaimer);
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void initComponents() {
        this.txtDisclaimer = (TextView) findViewById(R.id.txtDisclaimer);
        this.txtDisclaimer.setText(getResources().getString(R.string.disclaimerText));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
