package com.jallalin.gps.bms.activities;

/** TEMPORARY shell until the real activity compiles. */
public class BmsMainActivity extends androidx.appcompat.app.AppCompatActivity {
}
