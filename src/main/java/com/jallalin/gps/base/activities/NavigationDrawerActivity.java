/*
 * Base screen for the drawer-driven modules. Subclasses supply the default menu item; this class
 * maps menu ids to fragments, tracks which item each stacked fragment belongs to, and handles back
 * presses, logout and payment callbacks. onCreate builds the drawer and its header from stored
 * user data, shows billing warnings from the shared config, hides most items for restricted
 * accounts, opens the starting fragment and, when needed, starts push-token registration.
 * fragmentStack mirrors the fragment back stack: showFragment pushes to both and the back handler
 * pops both, so the checked item and title follow the visible fragment.
 */
package com.jallalin.gps.base.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.billing.BillingTabsFragment;
import app.core.JallalinApi;
import app.core.LogFiles;
import app.core.StatusInfo;
import app.core.TrackerState;
import app.help.HelpFragment;

import com.jallalin.gps.R;
import com.jallalin.gps.common.activities.FilesExplorerActivity;
import com.jallalin.gps.common.activities.LoginActivity;
import com.jallalin.gps.common.activities.MainActivity;
import com.jallalin.gps.common.services.FCMRegistrationService;
import com.jallalin.gps.gps.activities.ProfileActivity;
import com.jallalin.gps.gps.listeners.FragmentPaymentResultListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import java.util.EmptyStackException;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NavigationDrawerActivity
        extends AppCompatActivity
        implements
        PaymentResultWithDataListener,
        NavigationView.OnNavigationItemSelectedListener  {

    protected android.content.SharedPreferences prefs;
    protected Intent intent;
    protected TrackerState appData;
    /**
     * Holds the menu id of each fragment added, with the visible one on top; an id is pushed only
     * when createFragment returns a fragment.
     */
    public Stack fragmentStack;
    private Context context;
    private CharSequence title;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    protected Menu menu;

    /**
     * Set from the config's isKindTwo when the config has a title. A restricted account sees only
     * billing and sign-out, starts on billing and skips token registration.
     */
    private boolean accountRestricted;


    /**
     * The menu id opened when the launching intent carries no "fragment_id" extra.
     */
    abstract protected int getDefaultFragmentId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: an open drawer closes first, then a stacked fragment is popped, and only
        // at the root does the double-press exit apply.
        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Set by the first back press at the root and cleared 3000 ms later, so only a second
            // press inside that window finishes the activity.
            boolean exitPressed = false;

            private void resetExitFlag(){
                exitPressed = false;
            }

            @Override
            public void handleOnBackPressed(){
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.popBackStack();
                    try {
                        // The pop drops the id of the fragment just removed, and peek gives the
                        // one now showing: a stack of billing then help becomes billing alone, and
                        // billing is checked and titled.
                        fragmentStack.pop();
                        selectItem((int) fragmentStack.peek());
                    } catch (EmptyStackException e){
                        e.printStackTrace();
                    }

                } else {
                    if (exitPressed)
                        finish();
                    exitPressed = true;
                    Snackbar.make(navigationView, "Press BACK again to exit", Snackbar.LENGTH_LONG).show();

                    new android.os.Handler().postDelayed( () -> resetExitFlag(), 3000);
                }
            }
        });

        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;

        appData = TrackerState.getInstance();
        intent = getIntent();
        android.content.SharedPreferences mainPrefs = context.getSharedPreferences("JallalinGPS", MODE_PRIVATE);
        // Preferences are kept per user, in a file named after the stored username; LogoutTask
        // opens the same file the same way.
        prefs = getSharedPreferences(mainPrefs.getString("username", ""), MODE_PRIVATE);

        //setup fragment stack
        fragmentStack = new Stack();

        //Setup navigation drawer
        DrawerLayout drawerLayout = this.drawerLayout = findViewById(R.id.drawer_layout);

        // The toggle links the toolbar's drawer icon to the drawer, and syncState draws it in its
        // current open or closed state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        NavigationView navigationView = this.navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Must run before the menu.findItem call further down, which depends on menu being set
        // here.
        setupMenu(navigationView);
        View headerView = navigationView.getHeaderView(0);
        headerView.findViewById(R.id.app_drawer_profile_container)
                .setOnClickListener( (v) -> openProfile(v) );
        android.content.SharedPreferences sharedPreferences = getSharedPreferences("JallalinGPS", MODE_PRIVATE);
        // The alias is the user's initials. "Ab Cd" gives "AC" and "Ab" gives "A"; with a double
        // space, "Ab  Cd" splits into an empty second word and gives only "A".
        String userNameText, emailText, aliasText = null;
        userNameText = sharedPreferences.getString("user_name", null);
        if(userNameText != null) {
            String[] userNames = userNameText.trim().split(" ");
            if(userNames.length > 0 && !userNames[0].isEmpty())
                aliasText = userNames[0].substring(0, 1) + ((userNames.length > 1 && !userNames[1].isEmpty())? userNames[1].charAt(0) : "");
            ((TextView) headerView.findViewById(R.id.app_drawer_user_name)).setText(userNameText);
        }
        emailText = sharedPreferences.getString("username", null);
        if(emailText != null) {
            // The email's first letter is used only when the name produced no alias.
            aliasText = (aliasText == null && !emailText.isEmpty()) ? emailText.substring(0, 1) : aliasText;
            ((TextView)headerView.findViewById(R.id.app_drawer_email_address)).setText(emailText);
        }
        if(aliasText != null)
            ((TextView)headerView.findViewById(R.id.app_drawer_picture_alias)).setText(aliasText);

        StatusInfo appConfig = appData.getConfig();

        if( appConfig != null ){
            if( appConfig.title != null ) {
                accountRestricted = appConfig.isKindTwo;
                // Billing appears only when the config level is at least 2 and flag 163 is set.
                if( appConfig.level >= 2 && appData.hasFlag(163) ) {
                    navigationView.getMenu().findItem(R.id.nav_billing).setVisible(true);
                }
            }

            String message = null;
            TextView label = findViewById(R.id.message);

            // count is read as the number of unpaid items and code as the days left before
            // suspension; a negative code means no suspension notice.
            int pendingCount = appConfig.count;
            int overDueSince = appConfig.code;

            // A code of 0 gives "today.", 1 gives "within 1 day" and 3 gives "within 3 days". A
            // negative code falls through to the unpaid-items message when count is above 0.
            if(overDueSince >= 0){
                String overDue = "";
                if( overDueSince <= 0 )
                    overDue = "today.";
                else
                    overDue = "within " + overDueSince + " day" + (overDueSince > 1 ? "s" : "");
                message = "Due to non-payment of your over due invoices, you account will be suspended " + overDue;
            }else if( pendingCount > 0 ) {
                message = getString(R.string.unpaid_bookings_message);
            }

            if( message != null ) {
                label.setText(message);
                label.setVisibility(View.VISIBLE);
                // The dialog shows only while isEnabled is false, and the flag is set right after
                // so later screens show just the banner.
                if( !appData.isEnabled() ){
                    new AlertDialog.Builder(context)
                            .setTitle("Attention!")
                            .setMessage(message)
                            .setPositiveButton("Pay Now", (dialog, which) -> openBilling(dialog, which))
                            .setNegativeButton("Later", null)
                            .create().show();
                    appData.setEnabled(true);
                }
            }else{
                label.setVisibility(View.GONE);
            }
        }


        // Every item except billing and sign-out is hidden, and the start fragment is forced to
        // billing whatever the intent asked for.
        if( accountRestricted ) {
            for( int i=0; i<navigationView.getMenu().size(); i++){
                MenuItem item = navigationView.getMenu().getItem(i);

                switch( item.getItemId() ){
                    case R.id.nav_billing:
                        break;
                    case R.id.nav_signout:
                        break;
                    default:
                        navigationView.getMenu().getItem(i).setVisible(false);
                }
            }

            intent.putExtra("fragment_id", R.id.nav_billing);
        }

        // On a fresh start the initial fragment is shown. On recreation the fragment manager
        // restores the fragments itself, so only the saved title is read.
        if (savedInstanceState == null) {
            int fragmentId = intent.getIntExtra("fragment_id", getDefaultFragmentId());
            showFragment(fragmentId);
            // Ids that are not in the menu return null and leave the title empty.
            MenuItem menuItem = menu.findItem(fragmentId);
            if (menuItem != null){
                title = menuItem.getTitle().toString();
            } else {
                title = "";
            }
        } else
            title = savedInstanceState.getCharSequence("actionBarTitle");

        if(getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);


        // Registration starts once per user: it is skipped while the per-user flag says the token
        // is registered, and the flag is cleared again at logout.
        if(!accountRestricted && !prefs.getBoolean("fcm_token_registered", false)){
            // check if the app has permission to use READ_PHONE_STATE permission
            if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Without the permission the service waits: request code 999 is matched in
                // onRequestPermissionsResult, which starts it once access is granted.
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // ask for permission - the service is started from onRequestPermissionsResult once granted
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 999);
                }else{
                    Intent intent = new Intent(context, FCMRegistrationService.class);
                    startService(intent);
                }
            }else{
                Intent intent = new Intent(context, FCMRegistrationService.class);
                startService(intent);
            }
        }
    }

    private void openProfile(View v){
        Intent intent = new Intent(context, ProfileActivity.class);
        startActivity(intent);
    }

    /**
     * Its signature matches a dialog click listener. Setting title keeps "Billing & Payments"
     * across recreation through onSaveInstanceState.
     */
    private void openBilling(DialogInterface dialog, int which) {
        title = "Billing & Payments";
        this.showFragment(R.id.nav_billing);
    }

    /**
     * The menu is cached only once. Group three is shown only when the config reports codes.
     */
    protected void setupMenu(NavigationView navigationView){

        if( menu == null ) {
            menu = navigationView.getMenu();
        }

        if( appData.getConfig() != null && appData.getConfig().hasCodes() ){
            navigationView.getMenu().setGroupVisible(R.id.navigation_group_three, true);
        }

    }

    /**
     * Checks the given item and copies its title to the action bar; used after a back pop to match
     * the fragment now showing.
     */
    public void selectItem(int itemId) {
        navigationView.setCheckedItem(itemId);
        MenuItem item = navigationView.getCheckedItem();
        if (item != null && getSupportActionBar() != null)
            getSupportActionBar().setTitle(item.getTitle().toString());
    }

    /**
     * The fragment is added on top of the previous one rather than replacing it, and joins the
     * back stack. The drawer closes even when no fragment was created.
     */
    private void showFragment(int menuId){
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = createFragment(menuId);
        if (fragment != null) {
            navigationView.setCheckedItem(menuId);

            fragmentStack.add(menuId);
            fragmentManager.beginTransaction().add(R.id.fragment_container, fragment).addToBackStack(null).commit();
        }

        drawerLayout.closeDrawer(GravityCompat.START);
    }

    protected void showLogoutDialog(){
        new AlertDialog.Builder(context)
                .setMessage("Are you sure want to logout?")
                .setPositiveButton("Yes", (dialog, which) -> doLogout(dialog, which))
                .setNegativeButton("No", null)
                .create().show();

    }

    /**
     * Only billing and help produce fragments. Sign-out, module switch and files act at once and
     * return null, so nothing is pushed for them.
     */
    protected Fragment createFragment(int menuId){
        Fragment fragment = null;
        if (menuId == R.id.nav_billing) {
            fragment = new BillingTabsFragment();
        } else if (menuId == R.id.nav_help) {
            fragment = new HelpFragment();
        }  else if (menuId == R.id.nav_signout) {
            showLogoutDialog();
        } else if (menuId == R.id.nav_swmodule) {
            Intent intent = new Intent(context, MainActivity.class);
            startActivity(intent);
            // Finishing removes this screen, so back from MainActivity does not return here.
            finish();
        } else if (menuId == R.id.nav_files) {
            FilesExplorerActivity.start(context, LogFiles.instance.getLogDirectory(context));
        }

        return fragment;
    }

    /**
     * Logout runs on the shared thread pool, off the main thread.
     */
    private void doLogout(DialogInterface dialog, int which){
        LogoutTask logoutTask = new LogoutTask();
        logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only one listener is held, so a new one replaces the previous.
     */
    public void setPaymentListener(FragmentPaymentResultListener listener) {
        paymentListener = listener;
    }

    /** Clears the payment listener only while it is still the given one. */
    public void removePaymentListener(FragmentPaymentResultListener listener) {
        if (paymentListener == listener)
            paymentListener = null;
    }

    private FragmentPaymentResultListener paymentListener;

    /**
     * Payment results are forwarded only while a fragment has a listener registered, and are
     * dropped otherwise.
     */
    @Override
    public void onPaymentError(int i, String s, PaymentData paymentData) {
        if(paymentListener != null)
            paymentListener.onPaymentError(i, s,paymentData);
    }

    @Override
    public void onPaymentSuccess(String s, PaymentData paymentData) {
        if(paymentListener != null)
            paymentListener.onPaymentSuccess(s, paymentData);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Tapping the item already on top only closes the drawer, so the same fragment is not
        // stacked twice.
        if( fragmentStack.empty() || (int)fragmentStack.peek() != menuItem.getItemId()) {
            this.showFragment(menuItem.getItemId());
        }else{
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }

        title = menuItem.getTitle().toString();
        if(getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            // The service starts only when the first grant result is granted; a denial leaves
            // registration for the next onCreate.
            case 999:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
                    Intent intent = new Intent(context, FCMRegistrationService.class);
                    startService(intent);
                }
                break;

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Read back in onCreate when the activity is recreated.
        savedInstanceState.putCharSequence("actionBarTitle", title);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Shows a blocking progress dialog, logs out in the background, then either returns to the
     * login screen or shows the error.
     */
    private class LogoutTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog dialog;
        String errorMessage = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            return logout();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot interact while logout is running.
            dialog = new ProgressDialog(context);
            dialog.setMessage("Logging out...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Boolean loggedOut) {
            showResult(loggedOut);
        }

        protected Boolean logout() {
            android.content.SharedPreferences sharedPreferences = context.getSharedPreferences(context.getSharedPreferences("JallalinGPS", MODE_PRIVATE).getString("username", ""), MODE_PRIVATE);
            // The token must be unregistered first; on failure nothing is cleared and the task
            // ends with an error message.
            int responseCode = JallalinApi.unregisterFcmToken( context );

            if( responseCode != 200 ){
                errorMessage = "Failed to delete token! User cannot be logged out. Please try again";
                return false;
            }

            // Clearing the flag means the next login to this account will register a token again.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("fcm_token_registered", false);
            editor.putString("fcm_token", null);
            editor.apply();

            String baseUrl = "https://tracking.example";
            String uri = "/json/logout/";
            String method = "GET";
            JSONObject response = JallalinApi.sendRequest( context, baseUrl, uri, method, null);
            try {
                // Only a 200 code, a JSON body and a result of SUCCESS together count as logged
                // out; any other outcome returns false.
                if (response.getInt("response_code") == 200) {
                    if (response.getString("content_type").contains("json")) {
                        JSONObject jsonResponse = new JSONObject(response.getString("response"));
                        if (jsonResponse.getString("result").equals("SUCCESS")) {
                            return true;
                        }
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
                errorMessage = "User cannot be logged out! " + e.getMessage();
            }
            return false;
        }
        /**
         * Runs on the main thread through onPostExecute, so the dialog and activity calls are made
         * from the UI thread.
         */
        protected void showResult(Boolean loggedOut){
            super.onPostExecute(loggedOut);
            dialog.hide();

            if(loggedOut) {
                // Per-user and shared session keys are removed before TrackerState.reset, so the
                // next login starts without this user's state.
                prefs.edit().remove("perms_ts").apply();
                getSharedPreferences("JallalinGPS", MODE_PRIVATE).edit().remove("selected_module").apply();

                TrackerState.reset();

                startActivity(new Intent(context, LoginActivity.class));
                finish();
            } else{

                new AlertDialog.Builder(context)
                        .setTitle("Error")
                        .setMessage(errorMessage)
                        .setPositiveButton("OK", null).create().show();
            }
        }
    }
}
