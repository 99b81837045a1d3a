/*
 * Home screen: it shows activity_main, whose pricelist button opens the price list screen
 * IsiPulsaActivity_en.
 */
package com.quasarix.otoreport;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.otoreport.pay2payapp.R;

public class MainActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app lock's Cancel restarts this screen with keluar set: the app closes.
        if (getIntent().getBooleanExtra("keluar", false)) {
            finish();
            return;
        }
        // Skipped on the closing launch, so finish() ends the screen before any layout is inflated
        // or listener set.
        setContentView(R.layout.activity_main);

        findViewById(R.id.pricelist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, IsiPulsaActivity_en.class));
            }
        });
    }
}
