// TEMPORARY shell
package com.jallalin.gps.gps.activities;

/** TEMPORARY shell until the real class compiles. */
public class RolesActivity extends androidx.appcompat.app.AppCompatActivity {
}
