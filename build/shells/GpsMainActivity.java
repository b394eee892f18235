// TEMPORARY shell
package com.jallalin.gps.gps.activities;

/**
 * TEMPORARY shell until the real activity compiles: the drawer's fragment container, item
 * selection and fragment stack, which the dashboard uses.
 */
public class GpsMainActivity extends androidx.appcompat.app.AppCompatActivity {
    public java.util.Stack fragmentStack = new java.util.Stack();

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.widget.FrameLayout container = new android.widget.FrameLayout(this);
        container.setId(com.jallalin.gps.R.id.fragment_container);
        setContentView(container);
    }

    public void selectItem(int itemId) {
    }
}
