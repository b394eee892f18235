/*
 * Shows a module picker built from the codes in the current StatusInfo. The GPS card always opens
 * GPS, and each other card is bound only when its code is present. A tap stores the chosen code as
 * selected_module, starts that module's activity and finishes this screen.
 */
package com.jallalin.gps.common.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.core.StatusInfo;
import app.core.TrackerState;

import com.jallalin.gps.R;
import com.jallalin.gps.bms.activities.BmsMainActivity;
import com.jallalin.gps.dauth.activities.DAuthMainActivity;
import com.jallalin.gps.dbms.activities.DbmsMainActivity;
import com.jallalin.gps.gps.activities.GpsMainActivity;
import com.google.android.material.card.MaterialCardView;

public class MainActivity extends AppCompatActivity {
    Context context;
    /**
     * The choice is stored in "JallalinGPS" before starting the module. Finishing keeps Back from
     * returning here.
     */
    private void openModule(int moduleId, Class<?> activityClass) {
        getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE)
                .edit().putInt("selected_module", moduleId).apply();
        startActivity(new Intent(MainActivity.this, activityClass));
        finish();
    }

    private void onGpsClicked(View v) {
        openModule(0, GpsMainActivity.class);
    }

    /**
     * index picks the same slot in modules and classes, so those arrays must stay aligned with
     * views.
     */
    private void onModuleClicked(int[] modules, int index, Class<?>[] classes, View v) {
        openModule(modules[index], classes[index]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modules);

        context=this;

        StatusInfo appInfo = TrackerState.getInstance().getConfig();

        MaterialCardView gpsCardView = findViewById(R.id.gps_card);
        MaterialCardView bmsCardView = findViewById(R.id.bms_card);
        MaterialCardView dbmsCardView = findViewById(R.id.dbms_card);
        MaterialCardView dauthCardView = findViewById(R.id.dauth_card);

        gpsCardView.setOnClickListener(v -> onGpsClicked(v));

        // Parallel arrays: index i pairs a code with a card and an activity. Codes 6 and 7 share
        // the BMS card and activity.
        int[] modules = new int[] { 6, 7, 8, 9 };

        View[] views = new View[] {
                bmsCardView, bmsCardView, dbmsCardView, dauthCardView
        };

        Class<?>[] activities = new Class[] {
                BmsMainActivity.class, BmsMainActivity.class,
                DbmsMainActivity.class, DAuthMainActivity.class
        };

        for (int i = 0; i < views.length; i++) {
            View view = views[i];

            // For example, with codes {7} only, i=0 hides the BMS card, then i=1 shows it and
            // binds it to 7. With {6} only, i=1 is skipped by the shared-card rule, so the card
            // stays bound to 6. With both codes, 7 is bound last.
            if (appInfo.containsCode(modules[i])) {
                view.setVisibility(View.VISIBLE);
                final int index = i;
                view.setOnClickListener(
                        v -> onModuleClicked(modules, index, activities, v)
                );
            } else if (i == 0 || views[i - 1] != view) {
                // A card shared with the previous code stays as that code left it.
                view.setVisibility(View.GONE);
            }
        }

    }
}
