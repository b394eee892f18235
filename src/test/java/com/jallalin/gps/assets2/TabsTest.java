/*
 * Base for the asset-tab tests. Before each test it signs in with the customer's assets; openTab
 * then hosts a new AssetTabsFragment and selects a tab by its title, keeping the host activity and
 * the tabs fragment in fields the subclasses read. The snackbar helpers search the whole view tree
 * from any view's root. waitForSnackbar keeps the last snackbar view in a static field, so a
 * snackbar still on screen from an earlier step is not taken for a new message.
 */
package com.jallalin.gps.assets2;

import static org.junit.Assert.assertNotNull;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.jallalin.gps.AppTest;
import com.jallalin.gps.R;

import java.time.Duration;

import org.junit.Before;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.assets2.AssetTabsFragment;

/**
 * The asset tabs as the drawer opens them, hosted in a plain activity, for Asha (role 1, with
 * every asset-tab permission) and her customer's assets, on a screen as wide as the rows tapped.
 */
@Config(qualifiers = "w1080dp-h1920dp")
public abstract class TabsTest extends AppTest {
    /**
     * Replaced on every openTab call; tab always works on the tabs set last.
     */
    protected AppCompatActivity host;
    protected AssetTabsFragment tabs;

    /** Signs in and loads the customer's assets, as the start of the GPS module does. */
    @Before
    public void openGps() throws Exception {
        signInWithAssets();
    }

    /** Opens the asset tabs and the tab with the title; returns that tab's fragment. */
    protected Fragment openTab(String title) throws Exception {
        host = host(tabs = new AssetTabsFragment());
        return tab(title);
    }

    /** Opens the tab with the title in the tabs shown last; returns that tab's fragment. */
    protected Fragment tab(String title) {
        TabLayout tabLayout = tabs.requireView().findViewById(R.id.tabLayout);
        // Stays -1 when no tab's title matches.
        int position = -1;
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // contentEquals compares the String with the tab's CharSequence text; the loop has no
            // break, so with duplicate titles the last one wins.
            if (title.contentEquals(tabLayout.getTabAt(i).getText())) {
                position = i;
            }
        }
        tabLayout.getTabAt(position).select();
        settle();
        // ViewPager2's FragmentStateAdapter tags each page "f" plus its item id, which is the
        // position when default ids are used.
        Fragment page = tabs.getChildFragmentManager().findFragmentByTag("f" + position);
        assertNotNull(title, page);
        return page;
    }

    /**
     * Static, so it is shared by all instances and keeps its value from one call and one test to
     * the next.
     */
    private static View lastSnackbar;

    /**
     * Waits for a new snackbar with the text, as the user reads it, while it slides in, and lets
     * it run its time: a snackbar shown while another is up waits in a queue that holds it only
     * weakly, so a garbage collection could drop the next one.
     */
    protected static void waitForSnackbar(View anywhere, String text) throws Exception {
        try {
            waitFor(() -> {
                // Each poll moves the main looper on by 50 ms, so the slide-in and any queued
                // snackbar can advance.
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                View found = findSnackbar(anywhere.getRootView());
                // The view must differ from the one matched last time, so the same text counts
                // again only when shown anew.
                return found != null && found != lastSnackbar && text.equals(snackbarText(anywhere));
            });
        } catch (AssertionError e) {
            // The failure reports the text that did show, or null if none did.
            throw new AssertionError("no snackbar \"" + text + "\", but \"" + snackbarText(anywhere) + "\"", e);
        }
        lastSnackbar = findSnackbar(anywhere.getRootView());
        // Advancing 3.5 s lets this snackbar finish, so one shown next does not wait in the queue
        // behind it.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
    }

    /** Waits, as time goes by, until the list's first item is another object: it was loaded again. */
    protected static void waitForReload(java.util.function.Supplier<Object> first, Object before) throws Exception {
        waitFor(() -> {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Compared by identity, so a reloaded first item that equals the old one still counts
            // as new.
            return first.get() != before;
        });
    }

    /** The text of the snackbar shown now, or null. */
    protected static String snackbarText(View anywhere) {
        View root = anywhere.getRootView();
        View found = findSnackbar(root);
        // Null when no snackbar is in the tree.
        return found == null ? null : ((android.widget.TextView) found.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /**
     * Searches depth first, visiting children from last to first, so the last-added of overlapping
     * snackbars is found first.
     */
    private static View findSnackbar(View view) {
        if (view instanceof Snackbar.SnackbarLayout) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findSnackbar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
