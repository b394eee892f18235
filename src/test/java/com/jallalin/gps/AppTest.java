/*
 * Shared base for Robolectric tests. Before each test it starts and resets the stub server and
 * clears static caches that outlive a test; after each test it waits for the app's own background
 * threads to finish. The protected helpers drive the UI the way a user or the system would: touch
 * events on list rows, dialog buttons, pickers, drawer items and the web bridge. Most of them end
 * by idling the main looper, so posted work has run before the test checks anything. Subclasses
 * chain them with signIn and startAgreed to reach a screen that has data.
 */
package com.jallalin.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.jallalin.gps.common.activities.StartActivity;

import org.robolectric.RuntimeEnvironment;

import app.core.JallalinApi;
import app.core.TrackerState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import host.PlayStoreUpdateService;
import server.StubServer;

/**
 * Base of the app's tests: the stub server with fresh data, the Play Store stand-in, and the steps
 * a user or the device takes between screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    protected Context app;
    protected PlayStoreUpdateService playStore;

    @Before
    public void startServer() throws Exception {
        // reset comes right after start and before any app call, so each test begins from the
        // server's fresh data.
        server = StubServer.start();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps its roots across tests, and each test has its own data folder.
        ((java.util.Map) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // A snackbar up when the last test ended stays the current one (its timeout went with the
        // looper's reset); a new one would wait behind it, held only weakly, and could be lost.
        Object snackbars = org.robolectric.util.ReflectionHelpers.callStaticMethod(
                Class.forName("com.google.android.material.snackbar.SnackbarManager"), "getInstance");
        // Clearing both slots of the shared manager lets this test's first snackbar show at once.
        org.robolectric.util.ReflectionHelpers.setField(snackbars, "currentSnackbar", null);
        org.robolectric.util.ReflectionHelpers.setField(snackbars, "nextSnackbar", null);
        playStore = PlayStoreUpdateService.install((android.app.Application) app);
    }

    /**
     * Lets the test's background calls end (10 s at most) while its main looper is still the
     * test's, so that none writes into the next test's data or state, or posts to its looper.
     */
    @After
    public void awaitBackgroundWork() throws InterruptedException {
        // The deadline only bounds the wait: after 10 s the test still ends, with no failure, even
        // if app threads are running.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !backgroundIdle()) {
            Thread.sleep(20);
        }
    }

    /** Whether no thread but the test's own runs the app's code. */
    protected static boolean backgroundIdle() {
        // Each frame's class is resolved through the test class loader, and only classes found
        // under /target/classes/ count as app code; test classes and library jars resolve
        // elsewhere.
        ClassLoader loader = AppTest.class.getClassLoader();
        return Thread.getAllStackTraces().entrySet().stream().noneMatch(thread ->
                thread.getKey() != Thread.currentThread() && java.util.Arrays.stream(thread.getValue()).anyMatch(frame -> {
                    java.net.URL file = loader.getResource(frame.getClassName().replace('.', '/') + ".class");
                    return file != null && file.getPath().contains("/target/classes/");
                }));
    }

    /** Runs the main looper until the condition holds, while background work goes on; fails after 10 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before the check lets a condition already met by posted work pass on the
            // first round, with no sleep.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is tested before the deadline, so the last poll before time runs out
            // still counts.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep is on the real clock and gives background threads time while the main
            // looper stays paused.
            Thread.sleep(20);
        }
    }

    /** Taps a row of the list as a finger would, so the app's item touch listeners see it. */
    protected static void tapItem(androidx.recyclerview.widget.RecyclerView list, int position) {
        // A hold of 0 ms gives DOWN and UP the same timestamp, so the gesture reads as a tap
        // rather than a long press.
        touchItem(list, position, 0);
    }

    /** Holds a finger on a row of the list until it counts as a long press. */
    protected static void longPressItem(androidx.recyclerview.widget.RecyclerView list, int position) {
        // Holding 100 ms beyond the system's long-press timeout puts the release clearly past it.
        touchItem(list, position, android.view.ViewConfiguration.getLongPressTimeout() + 100);
    }

    private static void touchItem(androidx.recyclerview.widget.RecyclerView list, int position, long holdMillis) {
        // Scrolling first brings a distant position into the laid-out range so it gets a view.
        laidOut(list).scrollToPosition(position);
        list.layout(0, 0, 1080, 1920);
        // A list in an activity's window is laid out again at the window's size.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        android.view.View row = list.getLayoutManager().findViewByPosition(position);
        // The touch lands at the row's centre; getX and getY are relative to the list, which is
        // where its touch events are measured.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        // Both events keep the DOWN time as their down time, as a real gesture does; only the UP's
        // event time moves on by the hold.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper clock by the hold lets a pending long-press callback fire before
        // the finger lifts.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMillis));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + holdMillis, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // Idling after UP means the click listener's posted work has run when the helper returns.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list laid out at phone size, so its rows are bound. */
    protected static androidx.recyclerview.widget.RecyclerView laidOut(androidx.recyclerview.widget.RecyclerView list) {
        // EXACTLY specs force a size of 1080 by 1920 whatever the list asks for, so the layout
        // manager binds the rows that fit in it.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The text of a view found by id under the row at the position. */
    protected static String rowText(androidx.recyclerview.widget.RecyclerView list, int position, int id) {
        // Works only for a row inside that 1920-pixel height; a row further down has no view, and
        // the chained call throws NullPointerException.
        return ((TextView) laidOut(list).getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }

    /** Lets posted work and animations (bottom sheets settling) run for a second of the main looper's clock. */
    protected static void settle() {
        // This is one second of looper clock, not wall time; background threads are not waited
        // for.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Whether the latest dialog, such as a progress dialog, still shows. */
    protected static boolean busy() {
        // Only the most recent dialog is checked; an older one still showing underneath is not.
        return ShadowDialog.getLatestDialog().isShowing();
    }

    /** The message of the latest dialog. */
    protected static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks OK on the latest android.app.AlertDialog and lets its listener run. */
    protected static void confirm() {
        // getLatestAlertDialog sees only the framework AlertDialog; an androidx dialog needs
        // clickDialogButton.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the date in the date picker that shows and presses OK. */
    protected static void pickDate(int year, int month, int day) {
        // The month is zero-based, as in Calendar, so month 0 is January.
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // settle rather than idle gives the dismissal, and any follow-up dialog, a second of
        // looper time.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Sets the time in the time picker that shows and presses OK. */
    protected static void pickTime(int hour, int minute) {
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Chooses the item in the screen's drawer and lets the screen change. */
    protected static void choose(Activity screen, int itemId) {
        ((com.google.android.material.navigation.NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // Idling runs whatever the item's handler posted before the caller looks at the screen.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The address of the page that the screen's web view fragment shows. */
    protected static String shownUrl(androidx.fragment.app.FragmentActivity screen) {
        // The cast expects the fragment's root view to be the WebView itself and throws
        // ClassCastException otherwise.
        WebView page = (WebView) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        // Returns what the app last passed to the web view to load, which is the address the tests
        // compare.
        return Shadows.shadowOf(page).getLastLoadedUrl();
    }

    /** Fetches the page as its web view would, with the cookies the app set there for its address; returns the status. */
    protected static int fetchAsWebView(String url) throws Exception {
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // The Cookie header is copied from CookieManager, so the server sees the same session the
        // app set up for that address.
        page.setRequestProperty("Cookie", android.webkit.CookieManager.getInstance().getCookie(url));
        return page.getResponseCode();
    }

    /** Calls the page's JavaScript bridge as the page's script would, and lets the main looper run. */
    protected static void callBridge(WebView page, String method, String... args) throws Exception {
        Object bridge = Shadows.shadowOf(page).getJavascriptInterface("Android");
        // Every argument is a String, so the lookup finds a method with exactly that many String
        // parameters; an overload with other types is not matched.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        java.lang.reflect.Method call = bridge.getClass().getMethod(method, types);
        // setAccessible lets a bridge declared in a private or anonymous class be invoked too.
        call.setAccessible(true);
        call.invoke(bridge, (Object[]) args);
        settle();
    }

    /** The map the view shows, once the main looper has handed it out. */
    protected static GoogleMap mapIn(com.google.android.gms.maps.MapView view) {
        GoogleMap[] map = new GoogleMap[1];
        // The callback runs on the main looper, so the array slot stays null until the idle below.
        view.getMapAsync(googleMap -> map[0] = googleMap);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Shows the fragment in a plain activity and lets it settle; returns the activity. */
    protected static AppCompatActivity host(androidx.fragment.app.Fragment fragment) {
        // setup takes the activity through create, start and resume, so the fragment joins a live
        // window.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow adds the fragment synchronously; settle then lets the fragment's own posted
        // work run.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle();
        return activity;
    }

    /** Clicks a dialog's button and lets its listener run. */
    protected static void clickDialogButton(android.app.Dialog dialog, int which) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one, checks its class and starts it as the device would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) throws InterruptedException {
        Intent[] started = new Intent[1];
        // Intents without a component, such as the system's permission request, are the device's.
        waitFor(() -> (started[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null && started[0].getComponent() != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        // The started intent is passed on, so the new activity sees the same extras.
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** The screen's options menu, made once it is asked for; the same menu keeps its items' states. */
    protected static android.view.Menu optionsMenu(Activity screen) throws InterruptedException {
        // Invalidating asks for the menu again, and waitFor idles until the shadow holds one.
        screen.invalidateOptionsMenu();
        waitFor(() -> Shadows.shadowOf(screen).getOptionsMenu() != null);
        return Shadows.shadowOf(screen).getOptionsMenu();
    }

    /** Checks that the activity started no other screen; the device's intents (no component) are passed over. */
    protected static void noOtherScreen(Activity from) {
        for (Intent started; (started = Shadows.shadowOf(from).getNextStartedActivity()) != null; ) {
            assertEquals(null, started.getComponent());
        }
    }

    /**
     * Signs the user in through the app's own calls, as the start and login screens do: a first
     * call gets the CSRF cookie, then the login, the stored username and the customer sync.
     */
    protected void signIn(String username, String password) throws Exception {
        // The reply is not checked, so a failure here surfaces only when the login below fails.
        JallalinApi.sendRequest(app, "https://tracking.example", "/json/customer/sync/", "GET", null);
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("username", username));
        params.add(new Pair<>("password", password));
        JSONObject reply = JallalinApi.sendRequest(app, "https://app.tracker.example", "/json/login/", "POST", params);
        // The reply nests its result as a JSON string under response, so that string is parsed a
        // second time.
        assertEquals("SUCCESS", new JSONObject(reply.getString("response")).getString("login"));
        // commit writes synchronously, so the username is stored before the sync below runs.
        app.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).edit().putString("username", username).commit();
        assertEquals(0, JallalinApi.syncCustomerWithPerms(app));
        // A stored csrftoken_value shows that the cookie exchange reached the preferences.
        assertNotNull(app.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).getString("csrftoken_value", null));
    }

    /** Signs Asha in from a fresh state; the sign-in's customer sync loads her assets. */
    protected void signInWithAssets() throws Exception {
        // Resetting first keeps assets from an earlier sign-in in the same process out of this
        // one.
        TrackerState.reset();
        signIn("asha@menon.example", "fleet123");
    }

    /** Opens the start screen past the terms, with the permissions it asks for granted. */
    protected StartActivity startAgreed() {
        app.getSharedPreferences("JallalinGPS", Context.MODE_PRIVATE).edit().putBoolean("terms_agreed", true).commit();
        Shadows.shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** Sends the alert settings screen's choices and waits until the server's answer says they are saved. */
    protected static void sendAlerts(Activity settings) throws Exception {
        settings.findViewById(R.id.send_alerts).performClick();
        waitFor(() -> {
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            // Until the reply arrives there may be no dialog, or one without a message view, so
            // both cases are treated as not done.
            TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
            return message != null && message.getText().toString().equals("Alert settings saved successfully");
        });
    }
}
