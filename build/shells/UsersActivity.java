// TEMPORARY shell
package com.jallalin.gps.gps.activities;

/** TEMPORARY shell until the real class compiles. */
public class UsersActivity extends androidx.appcompat.app.AppCompatActivity {
}
