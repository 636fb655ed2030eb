/*
 * Shows a bundled map page in a WebView and feeds it the device location through a JavaScript
 * bridge registered as "andromomap". Each finished page load resets firstFix, checks both location
 * permissions and requests a coarse fix; the first fix is stored silently and updates are removed.
 * Later calls from the page to refreshCurrentLocation request a fine fix, and onLocationChanged
 * compares it with the stored one and calls refreshCurrentLocationMarker(true or false) in the
 * page. The page reads the stored fix through the bridge getters, so lastLocation, firstFix and
 * locationEnabled are shared between the UI thread and the bridge thread. Updates are removed
 * after a fix is handled and in onPause.
 */
package us.belberen.salvadormaps;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The activity is itself the LocationListener, so every update request and every removal uses this
 * same instance.
 */
public class Map35514
        extends AndromoActivity
        implements LocationListener
{
    /**
     * Both permissions are always requested together under request code 1, and every check below
     * needs both to be granted before updates start.
     */
    static String locationPermissions[] = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * -1 marks the theme as not yet resolved; onCreate fills it in from ThemeUtils.
     */
    int theme = -1;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int pendingIndex = -1;
    WebView mapView = null;
    /**
     * Written on the UI thread by startLocationUpdates and onLocationChanged, and read by the
     * bridge methods on the WebView's thread; volatile makes each write visible there.
     */
    private volatile Location lastLocation = null;
    /**
     * Stays null until startLocationUpdates runs; stopLocationUpdates skips the removal while it
     * is null.
     */
    private LocationManager locationManager = null;

    /**
     * Gates every location path and every bridge method that touches location; nothing in this
     * class sets it to false.
     */
    boolean locationEnabled = true;
    /**
     * While true, startLocationUpdates asks for coarse accuracy and onLocationChanged takes the
     * store-and-stop branch; each finished page load sets it back to true.
     */
    boolean firstFix = true;

    /**
     * Lets onCreateOptionsMenu expand the refresh item when the menu is built after a load has
     * already started.
     */
    boolean pageLoading = false;
    MenuItem refreshMenuItem;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Map";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Map35514_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.map_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The field starts at -1, so a fresh instance always resolves the theme here; a value set
        // before onCreate would be kept.
        if (theme == -1) {
            theme = ThemeUtils.getThemeId(this);
        }

        setToolbarTitle(R.string.Map35514_activity_title);

        mapView = findViewById(R.id.webViewMap);
        if (mapView != null) {

            // Script must be on both for the page itself and for the "javascript:" URLs this class
            // loads to call page functions.
            mapView.getSettings().setJavaScriptEnabled(true);
            mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // The bridge is registered before the first loadUrl so page scripts can reach it from
            // their first run.
            mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            mapView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    pageLoading = true;
                    updateRefreshItem();
                }

                @Override
                public final void onPageFinished(WebView view, String url) {

                    // Each new page starts a new location cycle whose first fix is coarse.
                    firstFix = true;
                    pageLoading = false;
                    if (locationEnabled) {
                        // If either permission is missing, both are asked for again.
                        if (ContextCompat.checkSelfPermission(Map35514.this,
                                                                               Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(Map35514.this,
                                                                               Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                            // A rationale dialog is shown when the platform says an explanation is
                            // due; OK asks for the permissions, Cancel hides the location marker
                            // in the page.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(Map35514.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(Map35514.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                String rationale = Map35514.this.getString(R.string.location_permission_request);
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Map35514.this, locationPermissions, 1);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:

                                                // Hide the current location on the map
                                                runOnUiThread(new Runnable()
                                                {

                                                    @Override
                                                    public void run()
                                                    {
                                                        mapView.loadUrl("javascript:hideMyLocation()");
                                                    }
                                                });

                                                break;
                                        }
                                    }
                                };
                                // Dismissing the dialog with back or an outside tap is not a
                                // button click, so this separate listener also hides the marker.
                                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                mapView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                    }
                                };
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Map35514.this);
                                AlertDialog confirmDialog = alertBuilder.setMessage(rationale)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .setOnCancelListener(cancelListener).create();
                                confirmDialog.show();

                            } else {

                                /*
                                 * No explanation needed, we can request the permission immediately (either of the permission is missing)
                                 */
                                ActivityCompat.requestPermissions(Map35514.this, locationPermissions, 1);
                            }

                        } else {
                            // Both permissions are already granted, so coarse updates are
                            // requested right away.
                            startLocationUpdates();
                        }
                    }
                    // Collapsing the refresh item ends the loading state set in onPageStarted.
                    if (refreshMenuItem != null) {
                        MenuItemCompat.collapseActionView(refreshMenuItem);
                    }
                }

            });

            // Loading the bundled page fires onPageStarted and onPageFinished above, which start
            // the location flow.
            mapView.loadUrl("file:///android_asset/Map35514/map.html");
        }

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public void onConfigurationChanged(Configuration myConfig)
    {
        super.onConfigurationChanged(myConfig);

        // Closes any open info window in the page after a change such as rotation; runOnUiThread
        // runs the call at once when already on the UI thread.
        if (mapView != null) {
            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    mapView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    /**
     * Expands the refresh item to show that a page is loading; before the menu exists this does
     * nothing, and onCreateOptionsMenu catches up.
     */
    protected final void updateRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_options_menu, menu);
        // Kept so the page callbacks can expand and collapse it later.
        refreshMenuItem = menu.findItem(R.id.refresh);
        // The page may have started loading before the menu was created, so the loading state is
        // applied now.
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else if (itemId == R.id.refresh) {
            // A reload runs the page callbacks again, so firstFix returns to true and a new coarse
            // fix is requested.
            mapView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Updates are removed here, but onResume does not request them again; the next page load
        // or refreshCurrentLocation call does.
        invokeWebViewMethod("onPause");
        stopLocationUpdates();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    // Calls a no-argument WebView method by reflection; failures are ignored
    private void invokeWebViewMethod(String name)
    {
        if (mapView != null) {
            try {
                // getMethod only finds public methods and throws NoSuchMethodException when there
                // is none, which the handler below swallows.
                Method method = WebView.class.getMethod(name);
                if (method != null) {
                    method.invoke(mapView);
                }
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    public class JavaScriptInterface
    {
        @JavascriptInterface
        public double getLatitude()
        {
            // Returns 0.0 when there is no fix; since 0,0 is a valid coordinate,
            // isLocationAvailable is what tells the page whether a fix exists.
            double latitude = 0.0;
            // lastLocation is read once, so the null check and getLatitude act on the same object
            // even if another thread replaces it.
            Location location = lastLocation;
            if (locationEnabled && location != null) {
                latitude = location.getLatitude();
            }
            return latitude;
        }

        @JavascriptInterface
        public double getLongitude()
        {
            double longitude = 0.0;
            // Same single read as in getLatitude, for the same reason.
            Location location = lastLocation;
            if (locationEnabled && location != null) {
                longitude = location.getLongitude();
            }
            return longitude;
        }

        @JavascriptInterface
        public void refreshCurrentLocation()
        {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // The page calls from WebView's thread; the flag and the location request belong
                // to the UI thread, where fixes are delivered.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refreshCurrentLocation();
                    }
                });
                return;
            }
            if (locationEnabled) {
                // Clearing firstFix makes startLocationUpdates ask for fine accuracy and sends the
                // next fix through the compare-and-notify branch.
                firstFix = false;
                if (ContextCompat.checkSelfPermission(Map35514.this,
                                                                       Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(Map35514.this,
                                                                       Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Map35514.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Map35514.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String rationale = Map35514.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Map35514.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:

                                        // Hide the current location on the map
                                        runOnUiThread(new Runnable()
                                        {

                                            @Override
                                            public void run()
                                            {
                                                mapView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });

                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mapView.loadUrl("javascript:hideMyLocation()");
                                    }
                                });
                            }
                        };
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Map35514.this);
                        AlertDialog confirmDialog = alertBuilder.setMessage(rationale)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener).create();
                        confirmDialog.show();

                    } else {

                        /*
                         * No explanation needed, we can request the permission immediately (either of the permission is missing)
                         */
                        ActivityCompat.requestPermissions(Map35514.this, locationPermissions, 1);
                    }
                } else {
                    // Permissions are held, so fine updates start; the result comes back through
                    // onLocationChanged.
                    startLocationUpdates();
                }
            }
        }

        @JavascriptInterface
        public void stopLocationRequest()
        {
            // Lets the page drop a pending request; removal also happens on its own after a fix or
            // in onPause.
            if (locationEnabled) {
                stopLocationUpdates();
            }
        }

        @JavascriptInterface
        public boolean isLocationAvailable()
        {
            // True once a fix or a cached location is stored; startLocationUpdates can set
            // lastLocation back to null, which makes this false again.
            return (locationEnabled && lastLocation != null);
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double targetLatitude, double targetLongitude)
        {
            boolean available = false;

            if (locationEnabled) {
                // The coordinates are joined with Java's double formatting, for example 13.69 and
                // -89.19 give "google.navigation:q=13.69,-89.19".
                Intent intent = new Intent(Intent.ACTION_VIEW,
                                           Uri.parse("google.navigation:q=" + targetLatitude + "," + targetLongitude));
                List<ResolveInfo> resolveInfoList =
                        getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, the
                // same ones startActivity can reach with this implicit intent.
                available = (resolveInfoList.size() > 0);
            }
            return available;
        }

        @JavascriptInterface
        public void navigateToLocation(double destLatitude, double destLongitude)
        {
            if (locationEnabled) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                                           Uri.parse("google.navigation:q=" + destLatitude + "," + destLongitude));
                // Uses the same URI as isNavigationAppAvailable, so the page can test for a
                // handler with the same coordinates first.
                startActivity(intent);
            }
        }
    }

    /**
     * removeUpdates(this) drops every request registered for this listener, whichever provider it
     * was made on.
     */
    private void stopLocationUpdates()
    {
        if (locationEnabled) {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Code 1 is the only request code this class uses, for the two location permissions.
        switch (requestCode) {
            case 1: {

                /*
                 * If request is cancelled, the result arrays are empty.
                 * grantResults could contain more than one permission
                 */
                boolean allGranted = false;
                // An empty array counts as denied; for example [GRANTED, DENIED] stops at the
                // second entry and also counts as denied.
                if (grantResults.length > 0) {
                    allGranted = true;
                    for (int perm : grantResults) {
                        if (perm != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }
                }

                if (allGranted) {
                    startLocationUpdates();
                } else {
                    // On denial or cancellation the page hides its location marker.
                    runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            mapView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    final void startLocationUpdates()
    {
        if (locationEnabled) {
            // The service is fetched again on each call and kept for stopLocationUpdates.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {

                // Coarse accuracy for the first fix, fine accuracy afterwards
                Criteria criteria = new Criteria();
                if (firstFix) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                // With enabledOnly true, only enabled providers are considered; null means none
                // fits, so nothing is requested and lastLocation keeps its value.
                String bestProviderName = locationManager.getBestProvider(criteria, true);
                if (bestProviderName != null) {
                    // 0 ms and 0 m let the provider deliver fixes as often as it can.
                    locationManager.requestLocationUpdates(bestProviderName, 0, 0, this);
                    // The provider's cached fix, which may be null. Updates are delivered later on
                    // the UI looper, so this value is in place before the first onLocationChanged
                    // call compares against it.
                    lastLocation = locationManager.getLastKnownLocation(bestProviderName);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        /*
         * Keep track of the best location fix and tell the page whether to refresh
         * the current location marker.
         */
        if (locationEnabled) {
            if (location != null) {
                // The first fix is stored and updates stop without notifying the page; the page
                // picks it up through the bridge getters.
                if (firstFix) {
                    lastLocation = location;
                    stopLocationUpdates();
                    firstFix = false;

                } else {

                    if (mapView != null) {
                        // Without an earlier fix the new one is taken as is, and the page is told
                        // to redraw its marker.
                        if (lastLocation == null) {
                            lastLocation = location;
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            });
                        } else {

                            // Check the accuracy of the current fix against the last best fix
                            boolean newFixIsBetter = false;
                            // A smaller accuracy radius is better, and the difference is cut
                            // toward zero by the cast: 9.5 m against 10.2 m gives -0.7, cast to 0,
                            // so the new fix counts as better only when at least 1 m tighter, as
                            // with 9.1 m against 10.2 m giving -1.
                            if (location.hasAccuracy() && lastLocation.hasAccuracy()) {
                                newFixIsBetter = ((int) (location.getAccuracy() - lastLocation.getAccuracy()) < 0);
                            } else {
                                // If either fix lacks an accuracy value, the new fix is always
                                // taken.
                                newFixIsBetter = true;
                            }

                            if (newFixIsBetter) {
                                lastLocation = location;
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                    }
                                });
                            } else {

                                // The new fix is not more accurate; keep the last best location
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // false tells the page the stored location did not change.
                                        mapView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                    }
                                });
                            }
                        }

                        // Updates are removed after one compared fix, so each refresh request
                        // yields a single fix.
                        stopLocationUpdates();
                    }
                }
            }
        }
    }

    /**
     * Provider changes trigger nothing here; the next startLocationUpdates call chooses a provider
     * afresh.
     */
    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }
}
