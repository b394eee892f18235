package com.jallalin.gps.dauth.activities;

/** TEMPORARY shell until the real activity compiles. */
public class DAuthMainActivity extends androidx.appcompat.app.AppCompatActivity {
}
