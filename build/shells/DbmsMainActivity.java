package com.jallalin.gps.dbms.activities;

/** TEMPORARY shell until the real activity compiles. */
public class DbmsMainActivity extends androidx.appcompat.app.AppCompatActivity {
}
