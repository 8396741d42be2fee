package com.alvelix.lke;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Target of FooterBar's home icon: opens the main pager on its home tab and closes.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Position 0 is the home tab. CLEAR_TOP reuses an existing pager and drops the screens
        // above it.
        Intent intent = new Intent(this, MainActivityPager.class);
        intent.putExtra("Position", 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
