package com.jallalin.gps.gps.activities;

/** TEMPORARY shell until the real activity compiles. */
public class GpsMainActivity extends androidx.appcompat.app.AppCompatActivity {
}
