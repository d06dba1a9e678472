package com.dorvaza.signit.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dorvaza.signit.R;

/**
 * Shows the about text from string resources on a screen without a title bar.
 */
public class AboutUs extends Activity {
    private TextView txtAboutUs;

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window.FEATURE_NO_TITLE
        requestWindowFeature(1);
        setContentView(R.layout.aboutus);
        initComponents();
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
    }

    public void initComponents() {
        this.txtAboutUs = (TextView) findViewById(R.id.txtAboutUs);
        // The text comes from resources, so it can be changed without changing the layout.
        this.txtAboutUs.setText(getResources().getString(R.string.AboutUsText));
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
