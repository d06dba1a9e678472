/*
 * Shows a screen without a title bar whose single text view is filled from the about-us string
 * resource during onCreate. Pressing back ends the activity.
 */
package com.dorvaza.signit.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.dorvaza.signit.R;

public class AboutUs extends Activity {
    private TextView txtAboutUs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, because Android rejects
        // feature requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.aboutus);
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
        this.txtAboutUs = (TextView) findViewById(R.id.txtAboutUs);
        this.txtAboutUs.setText(getResources().getString(R.string.AboutUsText));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
