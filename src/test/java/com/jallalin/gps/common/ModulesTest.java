/*
 * Checks the module chooser. chooser writes a status config with the given module codes to the
 * shared TrackerState, then builds the screen, whose cards show or hide according to those codes.
 * Tapping a card saves its code as selected_module and opens that module's screen.
 */
package com.jallalin.gps.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import com.jallalin.gps.AppTest;
import com.jallalin.gps.R;
import com.jallalin.gps.bms.activities.BmsMainActivity;
import com.jallalin.gps.common.activities.MainActivity;
import com.jallalin.gps.dbms.activities.DbmsMainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.core.StatusInfo;
import app.core.TrackerState;

public class ModulesTest extends AppTest {
    private MainActivity chooser(Integer... codes) {
        TrackerState.getInstance().setConfig(new StatusInfo(1, "Menon Logistics", 1, 2, 0, -1, Arrays.asList(codes)));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void cardsFollowModuleCodesAndATapOpensTheModule() throws Exception {
        MainActivity modules = chooser(0, 6, 8, 9);
        // Code 6 alone shows the BMS card that it shares with code 7.
        assertEquals(View.VISIBLE, modules.findViewById(R.id.bms_card).getVisibility());
        assertEquals(View.VISIBLE, modules.findViewById(R.id.dauth_card).getVisibility());
        modules.findViewById(R.id.dbms_card).performClick();
        // Tapping the DBMS card saves code 8 before the next screen starts.
        assertEquals(8, app.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).getInt("selected_module", -1));
        next(modules, DbmsMainActivity.class);

        modules = chooser(7);
        // Without code 8, the DBMS card is hidden.
        assertEquals(View.GONE, modules.findViewById(R.id.dbms_card).getVisibility());
        modules.findViewById(R.id.bms_card).performClick();
        // The saved code is the one the customer has, 7, not the 6 that also shows this card.
        assertEquals(7, app.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).getInt("selected_module", -1));
        next(modules, BmsMainActivity.class);
    }
}
