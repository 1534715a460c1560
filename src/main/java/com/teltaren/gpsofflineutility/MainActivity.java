/*
 * Hosts the three-tab main screen and connects location tracking, banner and interstitial ads, the
 * no-ads purchase, and SD card import and export. onCreate binds to the in-app billing service,
 * loads an interstitial unless no-ads is set, builds the tabs and pager, and creates apiClient and
 * the public static locationTracker. In the lifecycle, onStart calls apiClient.b() and onStop
 * calls c(). onResume and onConnected call locationTracker.start and ask for location permission
 * when it returns false, and onPause stops the tracker. The no-ads state is one boolean in
 * preferences under the no_ads_sku key; the billing check, the purchase result, the ads and the
 * menu all share it.
 */
package com.teltaren.gpsofflineutility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.a.a.a.a;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity
        implements DialogInterface.OnCancelListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{

    private static final String logTag = MainActivity.class.getName();

    private GoogleApiClient apiClient;
    /**
     * Set while a resolution activity or an error dialog is pending, so that further connection
     * failures are ignored. It is cleared in onActivityResult for request 9000 and in onCancel.
     */
    private boolean resolvingError = false;

    @Bind(R.id.main_layout)
    RelativeLayout rlRoot;

    @Bind(R.id.adView)
    AdView adView;

    /**
     * Assigned first thing in onCreate, and every ad, menu and billing path reads it, so none of
     * them may run before onCreate. The billing background thread also writes to it.
     */
    SharedPreferences preferences;
    /**
     * Assigned when the billing connection comes up and set to null when it drops. The purchase
     * task and onDestroy both check it for null before use.
     */
    a billingService;
    /**
     * Stays null when the no-ads flag was already set during onCreate.
     */
    InterstitialAd interstitialAd;
    TabLayout tabLayout;

    /**
     * Starts at zero, so the first visible-ad update always sends a request.
     */
    long lastAdRequestTime = 0;
    /**
     * Set false in onPause and true in onResume. onConnected starts the tracker only while it is
     * true, so a connection that completes while the activity is paused does not start location
     * updates.
     */
    public boolean resumed = true;

    /**
     * Both static fields are reassigned on every onCreate, so a new instance of this activity
     * replaces the values the previous one stored.
     */
    public static FragmentManager fragmentManager;
    public static OrientationTracker locationTracker;

    /**
     * Hides the banner when no-ads is set. Otherwise it shows the banner and loads a new ad at
     * most once every 120000 ms (two minutes). Example: if the last request was at t=0, a call at
     * t=90000 only shows the view, while a call at t=130000 loads again and stores 130000.
     */
    private void updateAdVisibility() {
        if (preferences.getBoolean(getString(R.string.no_ads_sku), false)) {
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);

            //Only request an ad update if it's been a while since we did it last
            if (System.currentTimeMillis() - lastAdRequestTime > 120000) {
                AdRequest adRequest = new AdRequest.Builder()
                        .a();

                adView.loadAd(adRequest);
                // The time is stored only after a request is sent, so repeated resumes inside the
                // window do not reload the banner.
                lastAdRequestTime = System.currentTimeMillis();
            }
        }
    }
    /**
     * When the billing connection comes up, the owned-items query runs in doInBackground, off the
     * UI thread. onPostExecute then refreshes the banner on the UI thread.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            billingService = a.a_2.a(iBinder);

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... v) {
                    try {
                        Bundle ownedItems = billingService.a(3, getPackageName(), "inapp", (String) null);

                        // Only a response code of 0 is acted on. Any other code is logged and the
                        // stored flag is left as it was.
                        int response = ownedItems.getInt(getString(R.string.responseCode));
                        if (response == 0) {
                            ArrayList<String> ownedSkus =
                                    ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            // This only ever sets the flag and never clears it. Once a purchase
                            // has been seen, it stays recorded even if a later query does not list
                            // it.
                            if (ownedSkus != null && ownedSkus.contains(getString(R.string.no_ads_sku))) {
                                // the ad view itself is updated on the UI thread in onPostExecute
                                preferences.edit().putBoolean(getString(R.string.no_ads_sku), true).apply();
                            }
                        } else {
                            Log.d(logTag, "Resonse not 0, response: " + response);
                        }
                    } catch (RemoteException e) {
                        // A failed remote call leaves the flag unchanged. onPostExecute still runs
                        // and applies whatever value is stored.
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void nothing) {
                    updateAdVisibility();
                }

            }.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With this null, the purchase task gets no bundle and shows its unable-to-purchase
            // snackbar instead of calling the dropped service.
            billingService = null;
        }
    };

    /**
     * Request code 101 is matched in onRequestPermissionsResult, which starts the tracker once the
     * permission is granted.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                101);
    }

    /**
     * Only the GPS provider is checked, and only from onCreate.
     */
    private void checkGpsEnabled() {
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            showGpsDisabledDialog();
    }

    private void showGpsDisabledDialog() {
        // Because the dialog is not cancelable, the user has to answer with one of its two
        // buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.gpsDisabledMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.enableLocationProviders,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        }
                )
                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
        builder.setIcon(R.drawable.ic_launcher);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /* apiClient connections */

    @Override
    public void onConnected(Bundle bundle) {
        // The tracker starts only while resumed. A false return from start leads to the location
        // permission request.
        if (resumed && !locationTracker.start(this))
            ensureLocationPermission();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // The guard stops a second failure from opening another dialog while one is pending. When
        // result.a() is true, the failure goes to startResolutionForResult with code 9000, which
        // onActivityResult handles. Otherwise an error dialog is shown with this activity as its
        // cancel listener.
        if (!resolvingError)
            if (result.a()) {
                try {
                    resolvingError = true;
                    result.startResolutionForResult(this, 9000);
                } catch (IntentSender.SendIntentException e) {
                    // re-attempt connection if an error occurred resolving the conflict
                    apiClient.b();
                }
            } else {
                // If the device is not supported, show error and don't retry
                GoogleApiAvailability.a().getErrorDialog(this, result.c(), 666, this).show();
                // Cleared only when that dialog is cancelled, through onCancel.
                resolvingError = true;
            }
    }

    public void showMessageDialog(String header, String message) {
        // A one-button alert with the app icon; its button only dismisses the alert.
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setIcon(R.drawable.ic_launcher);
        alert.setTitle(header);
        alert.setMessage(message);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.gotIt),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        alert.dismiss();
                    }
                }
        );
        alert.show();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(logTag, "Google api connection suspended");
    }

    /* interstitial ads */

    public void maybeShowInterstitial() {
        // Shows the interstitial at most once per 86400000 ms (24 hours). It needs no-ads to be
        // clear, the ad object to exist, and interstitialAd.a() to return true. Example: if the ad
        // was last shown at t=0, a call at t=90000000 shows it and stores 90000000, and the next
        // showing needs a call after t=176400000.
        if (preferences.getBoolean(getString(R.string.no_ads_sku), false))
            return;

        if (interstitialAd == null)
            return;

        // A missing timestamp reads as 0, so the first eligible call shows the ad.
        long lastShown = preferences.getLong(getString(R.string.interstitalLastShownTime), 0);
        long now = System.currentTimeMillis();

        if (interstitialAd.a() && now - lastShown > 86400000) {
            interstitialAd.b();
            // The time is saved only when the ad is shown.
            preferences.edit().putLong(getString(R.string.interstitalLastShownTime), now).apply();
        }
    }

    /* Runtime permissions */

    public void ensureLocationPermission() {
        // When a rationale is due, an indefinite snackbar explains the need and sends the request
        // only after OK is tapped. Otherwise the request goes out at once. The snackbar is
        // anchored on tabLayout, so this must run after onCreate has set that field.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Snackbar.make(tabLayout, R.string.needsLocation, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestLocationPermission();
                        }
                    })
                    .show();
        } else
            requestLocationPermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 9000 is the code passed to startResolutionForResult. The flag is cleared whatever the
        // result, so a later failure can start a new resolution.
        if (requestCode == 9000) {
            //google connect
            resolvingError = false;
            if (resultCode == Activity.RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!apiClient.e() && !apiClient.d())
                    apiClient.b();
            }
        } else if (requestCode == 1001) {
            //purchase no-add
            if (resultCode == Activity.RESULT_OK) {
                // 1001 is the code the purchase task passes to startIntentSenderForResult.
                // onResume runs after this method and calls updateAdVisibility, which then hides
                // the banner.
                preferences.edit().putBoolean(getString(R.string.no_ads_sku), true).apply();
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the error dialog from onConnectionFailed is cancelled, so the next connection
        // failure is handled again.
        resolvingError = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        // This must come before the no-ads check below and before any other use of preferences.
        preferences = getSharedPreferences(getString(R.string.sharedPref), MODE_PRIVATE);

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The binding targets the billing package explicitly. billingConnection runs the
        // owned-items check once the connection is up.
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        //Load the interstitial ad if we don't have the no-ad purchase
        if (!preferences.getBoolean(getString(R.string.no_ads_sku), false)) {
            // The interstitial is created before the layout is set. Its listener only logs that
            // the ad loaded.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void a() {
                    Log.d(logTag, "Ad is loaded");
                }
            });

            AdRequest adRequest = new AdRequest.Builder()
                    .b("4DBEE3BF7BD5F4B1FB963F0B0AF8648D")
                    .a();

            interstitialAd.loadAd(adRequest);
        }

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Fills rlRoot and adView, so this call must follow setContentView and come before
        // updateAdVisibility runs in onResume.
        ButterKnife.bind(this);

        checkGpsEnabled();

        // This is the framework fragment manager, while the pager below uses the support fragment
        // manager; the two are separate.
        fragmentManager = getFragmentManager();
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The tabs are added in the order home, target, map, which gives them positions 0, 1 and 2
        // for onTabSelected. The adapter receives the tab count, which is 3.
        TabLayout.Tab home = tabLayout.newTab().setIcon(R.drawable.orientation78).setText(R.string.home);
        tabLayout.addTab(home);

        TabLayout.Tab target = tabLayout.newTab().setIcon(R.drawable.aim6).setText(R.string.target);
        tabLayout.addTab(target);

        TabLayout.Tab map = tabLayout.newTab().setIcon(R.drawable.address22).setText(R.string.map);
        tabLayout.addTab(map);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        TabPagerAdapter adapter = new TabPagerAdapter
                (getSupportFragmentManager(), tabLayout.getTabCount());
        pager.setAdapter(adapter);
        // Two listeners keep tabs and pages in step: swiping a page selects its tab, and tapping a
        // tab sets the pager's current item.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // This activity receives both the connection callbacks and the failure callbacks. onStart
        // and onResume call apiClient.b() later.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(com.google.android.gms.location.h.a)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(com.google.android.gms.a.a.a_4)
                .b();

        locationTracker = new OrientationTracker(apiClient, this);
    }

    /* Builds and sets up the menu */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.basemenu, menu);

        // The buy item is left out when no-ads is already set at the time the menu is built.
        if (preferences.getBoolean(getString(R.string.no_ads_sku), false))
            menu.removeItem(R.id.mBuyAddFree);

        return true;
    }

    @Override
    protected void onDestroy() {
        // unbindService is called only while billingService is non-null, that is, after
        // onServiceConnected has run and no disconnect has followed.
        if (billingService != null)
            unbindService(billingConnection);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.mPreferences: {
                // The display mode is stored as 0 for degrees, 1 for minutes and 2 for seconds.
                // The dialog checks the saved mode and writes the chosen one back when OK is
                // pressed.
                final SharedPreferences displayPrefs = getSharedPreferences(
                        getString(R.string.displayPref), Context.MODE_PRIVATE);
                LayoutInflater layoutInflater = (LayoutInflater)
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // The view is inflated against rlRoot for its layout parameters but not attached
                // to it, because the dialog holds the view.
                View layout = layoutInflater.inflate(R.layout.preferences_popup,
                        rlRoot, false);

                final AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setView(layout);
                alert.setCanceledOnTouchOutside(true);
                final RadioGroup modeGroup = (RadioGroup) layout.findViewById(R.id.rgMode);
                // A stored value other than 0, 1 or 2 leaves no radio button checked.
                switch(displayPrefs.getInt(getString(R.string.displayMode), 0)) {
                    case 0:
                        modeGroup.check(R.id.degrees);
                        break;
                    case 1:
                        modeGroup.check(R.id.minutes);
                        break;
                    case 2:
                        modeGroup.check(R.id.seconds);
                        break;
                }
                Button ok = (Button) layout.findViewById(R.id.bOk);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If nothing is checked, the id is -1 and no case matches. The stored mode
                        // then stays unchanged, but the dialog still closes.
                        int checkedId = modeGroup.getCheckedRadioButtonId();
                        SharedPreferences.Editor editor = displayPrefs.edit();
                        switch (checkedId) {
                            case R.id.degrees:
                                editor.putInt(getString(R.string.displayMode), 0);
                                editor.apply();
                                break;
                            case R.id.minutes:
                                editor.putInt(getString(R.string.displayMode), 1);
                                editor.apply();
                                break;
                            case R.id.seconds:
                                editor.putInt(getString(R.string.displayMode), 2);
                                editor.apply();
                                break;
                        }

                        alert.dismiss();
                    }
                });
                alert.show();
                return true;
            }
            case R.id.mBuyAddFree: {
                // The buy intent is fetched off the UI thread and launched on the UI thread with
                // code 1001. onActivityResult turns a successful result into the no-ads flag.
                new AsyncTask<Void, Void, Void>() {

                    // Written in doInBackground and read in onPostExecute. It stays null when the
                    // service is not bound or the remote call fails.
                    Bundle buyIntentBundle = null;

                    @Override
                    protected Void doInBackground(Void... v) {
                        try {
                            String str = "";
                            if (billingService != null)
                                buyIntentBundle = billingService.a(3, getPackageName(),
                                        getString(R.string.no_ads_sku), "inapp", str);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void nothing) {
                        // Every failure path leaves this false and shows the snackbar: no bundle,
                        // a non-zero response, no BUY_INTENT, or a send error.
                        boolean intentSent = false;
                        if (buyIntentBundle != null) {
                            int response = buyIntentBundle.getInt(getString(R.string.responseCode));
                            if (response == 0) {
                                PendingIntent pendingIntent =
                                        buyIntentBundle.getParcelable("BUY_INTENT");

                                if (pendingIntent != null) {
                                    try {
                                        startIntentSenderForResult(pendingIntent.getIntentSender(),
                                                1001,
                                                new Intent(), 0, 0, 0);
                                        intentSent = true;
                                    } catch (IntentSender.SendIntentException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        if (!intentSent)
                            Snackbar.make(rlRoot, R.string.unableToInitiatePurchase,
                                    Snackbar.LENGTH_SHORT).show();
                    }
                }.execute();
                break;
            }
            case R.id.mSaveToSDCard: {
                // After the user confirms, the export runs at once if write permission is held.
                // Otherwise the permissions are requested with code 102, and a grant in
                // onRequestPermissionsResult runs the same export.
                final AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setIcon(R.drawable.ic_launcher);
                alert.setTitle(getString(R.string.exportToSd));
                alert.setMessage(getString(R.string.exportToSdMessage));
                alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (ContextCompat.checkSelfPermission(MainActivity.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(
                                            MainActivity.this,
                                            new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                                            102
                                    );
                                } else {
                                    LocationStore.getInstance(MainActivity.this).exportToSd(MainActivity.this);
                                }
                            }
                        }
                );
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                alert.dismiss();
                            }
                        }
                );
                alert.show();
                return true;
            }
            case R.id.mLoadFromSDCard: {
                // Import runs straight after the user confirms.
                final AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setTitle(getString(R.string.reallyImport));
                alert.setMessage(getString(R.string.reallyImportMessage));
                alert.setIcon(R.drawable.ic_launcher);
                alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                LocationStore.getInstance(MainActivity.this).importFromSd(MainActivity.this);
                            }
                        }
                );
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                alert.dismiss();
                            }
                        }
                );
                alert.show();
                return true;
            }
            case R.id.mCredits: {
                Intent i = new Intent(MainActivity.this, Credits.class);
                startActivity(i);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

     /* App state transition handlers */

    @Override
    protected void onPause() {
        super.onPause();
        // The tracker is stopped only when apiClient.d() returns true, the same condition onResume
        // uses to start it.
        resumed = false;

        if (apiClient.d()) {
            locationTracker.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResult)
    {
        // Code 101 comes from requestLocationPermission and code 102 from the export dialog. An
        // empty result array counts as a denial.
        switch (requestCode) {
            case 101: {
                if (grantResult.length > 0 &&
                        grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    // If start still returns false after the grant, the snackbar's OK closes the
                    // activity. A denial does nothing here; onResume asks again the next time
                    // start fails.
                    if (!locationTracker.start(this))
                        Snackbar.make(tabLayout, R.string.noLocationUpdates,
                                Snackbar.LENGTH_INDEFINITE)
                                .setAction(getString(R.string.ok),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                finish();
                                            }
                                        }
                                )
                                .show();
                }
                break;
            } case 102: {
                // Only the first result, for the write permission, decides whether the export
                // runs.
                if (grantResult.length > 0 &&
                        grantResult[0] == PackageManager.PERMISSION_GRANTED)
                    LocationStore.getInstance(this).exportToSd(this);
                else{
                    Toast.makeText(
                            this,
                            "Permission required for SD card save",
                            Toast.LENGTH_SHORT).show();
                }

                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If apiClient.d() returns true, the tracker starts here. Otherwise apiClient.b() is
        // called, unless apiClient.e() returns true.
        resumed = true;

        if (apiClient.d()) {
            if (!locationTracker.start(this))
                ensureLocationPermission();
        } else if (!apiClient.e()) {
            apiClient.b();
        }

        // Runs on every resume, so a no-ads flag set by onActivityResult or by the owned-items
        // check takes effect here.
        updateAdVisibility();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start. onResume calls b() again only when both apiClient.d() and
        // apiClient.e() return false.
        apiClient.b();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the b() call in onStart. If apiClient.d() was true, onPause has already
        // stopped the tracker by this point.
        apiClient.c();
    }
}
