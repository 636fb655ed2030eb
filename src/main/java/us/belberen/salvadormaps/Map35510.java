package us.belberen.salvadormaps;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Activity that displays a map.
 */
public class Map35510 extends AndromoActivity implements LocationListener {

    WebView mapView = null;

    // Store currently best location. Used to determine if a new location computed is a better one.
    private volatile Location currentLocation = null;

    private LocationManager locationManager = null;

    /**
     * Every location path and every JavaScript getter checks this flag. While it is false, the
     * getters return 0.0 or false.
     */
    boolean locationEnabled = true;

    /**
     * This is true until the first fix of a page load arrives. While it is true, updates use
     * coarse accuracy and the fix is not sent to the page.
     */
    boolean awaitingFirstFix = true;

    MenuItem refreshMenuItem;

    /**
     * This is true between onPageStarted and onPageFinished. It lets a menu created late still
     * show the refresh animation.
     */
    boolean pageLoading = false;


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The theme is looked up only while it still holds the -1 set by its initializer.
        if (theme == -1) {
            theme = ThemeUtils.getThemeId(this);
        }

        setToolbarTitle(R.string.Map35510_activity_title);

        mapView = findViewById(R.id.webViewMap);
        if (mapView != null) {
            mapView.getSettings().setJavaScriptEnabled(true);
            mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            // The page reaches these methods through the global name "andromomap", so renaming it
            // breaks every call made from map.html.
            mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            mapView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    pageLoading = true;
                    startRefreshAnimation();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    /*
                     *  Activation of the My Location button and request for location based on page load.
                     */
                    awaitingFirstFix = true;
                    pageLoading = false;

                    requestLocationAccess();

                    // Collapsing the action view ends the refresh animation that expandActionView
                    // started.
                    if (refreshMenuItem != null) {
                        MenuItemCompat.collapseActionView(refreshMenuItem);
                    }
                }
            });

            mapView.loadUrl("file:///android_asset/Map35510/map.html");
        }

        // Load Ads
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
	}

    /**
     * Captures configuration changes.
     * @param newConfig new configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mapView != null) {
            Map35510.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Close any active info window to avoid any error when scrolling it out of the screen.
                    Map35510.this.mapView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    /**
     * Responsible to start the refresh menu animation.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /** 
     * Callback method used to notify the activity when it is being started.
     */
	@Override
    public void onStart() {
    	super.onStart();
    }

    /**
     * Callback method used to notify the activity when it is being stopped.
     */
    @Override
    public void onStop() {
    	super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu may be built after the page has started loading. This replays the animation
        // that onPageStarted could not show while refreshMenuItem was still null.
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh: {
                // A reload fires onPageStarted and onPageFinished again, which restarts the
                // animation and the location request.
                mapView.reload();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

	@Override
	public void onPause() {
		super.onPause();

        // Pausing stops both the WebView and location updates. onResume restarts only the WebView,
        // so location resumes when the page asks for it or reloads.
        invokeWebViewMethod("onPause");

        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Invoked after the default delay has passed. Can be used to load additional non-essential resources.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are loaded again into the same layout once the delay has passed.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Invokes a method inside the WebView by name.
     * @param methodName method name to execute.
     */
    private void invokeWebViewMethod(String methodName) {
        if (mapView != null) {
            try {
                // This looks up a public no-argument WebView method by name. A missing method or
                // one that throws is ignored, and the activity carries on.
                Method method = WebView.class.getMethod(methodName);
                if (method != null) {
                    method.invoke(mapView);
                }
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Stops location updates, releasing location services.
     */
    private void stopLocationUpdates() {
        // The manager is set only by startLocationUpdates. Before that, there is nothing to
        // remove.
        if (locationEnabled) {
            if (locationManager != null) {
                locationManager.removeUpdates(Map35510.this);
            }
        }
    }

    /**
     * Both permissions are requested together and both must be granted.
     */
    static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 1 matches both requestPermissions calls in requestLocationAccess. An
            // empty grantResults array, as for an interrupted request, counts as denied.
            case 1: {
                // Permission granted?
                boolean permissionsGranted = grantResults.length > 0;

                if (permissionsGranted) {
                    // Both fine and coarse access must be granted. One denial hides the location
                    // button.
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            permissionsGranted = false;
                            break;
                        }
                    }
                }

                if (permissionsGranted) {
                    // permission was granted, yay!
                    startLocationUpdates();
                } else {
                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mapView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
    }

    /**
     * Triggers the initial location request for new emitted locations.
     */
    final void startLocationUpdates() {
        if (locationEnabled) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                final Criteria criteria = new Criteria();

                // Let's try to obtain a course initial location
                if (awaitingFirstFix) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }

                // With enabledOnly set to true, this returns null when no enabled provider fits
                // the criteria. In that case no updates are requested and the page gets no fix.
                String bestProvider = locationManager.getBestProvider(criteria, true);
                if (bestProvider != null) {
                    // A zero time and zero distance pass on every fix the provider emits. This
                    // stays bounded because onLocationChanged stops updates after one fix.
                    locationManager.requestLocationUpdates(bestProvider, 0, 0, this);
                    // This overwrites any stored fix with the provider's last known location,
                    // which may be null. A null value sends the next fix down the "no previous
                    // location" branch.
                    currentLocation = locationManager.getLastKnownLocation(bestProvider);
                }
            }
        }
    }

    /**
     * New location listener. For every new location emitted, this method is called.
     * @param location new location received.
     */
    @Override
    public void onLocationChanged(final Location location) {
        if (locationEnabled) {
            if (location != null) {
                // The first fix after a page load is only stored and is not sent to the page.
                // Updates stop and the flag clears, so the next request made by the page asks for
                // fine accuracy.
                if (awaitingFirstFix) {
                    // We are just waiting for a coarse location update.
                    currentLocation = location;
                    stopLocationUpdates();
                    awaitingFirstFix = false;
                } else {
                    if (mapView != null) {
                        if (currentLocation == null) {
                            // With no stored fix, any fix is accepted and the marker is refreshed
                            // with true.
                            currentLocation = location;

                            Map35510.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Mark current location on page
                                    mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            });
                        } else {
                            // When either fix has no accuracy, the two cannot be compared, so the
                            // newer one replaces the stored one.
                            if (location.hasAccuracy() && currentLocation.hasAccuracy()) {
                                // The difference is truncated toward zero by the int cast, so only
                                // an improvement of at least one metre counts as better. New 11.5
                                // m against old 12.0 m gives (int)(-0.5) = 0, which is not better.
                                // New 10.9 m against 12.0 m gives -1, which is better.
                                int accuracyDifferential = (int) (location.getAccuracy() - currentLocation.getAccuracy());

                                // Update location only if better than the previous one.
                                boolean newLocationBetter = accuracyDifferential < 0;

                                if (newLocationBetter) {
                                    currentLocation = location;

                                    Map35510.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                        }
                                    });
                                } else {
                                    // A fix that is not better is dropped, but the page is still
                                    // told with false so it can react.
                                    Map35510.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mapView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                        }
                                    });
                                }
                            } else {
                                currentLocation = location;

                                Map35510.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                    }
                                });
                            }
                        }
                        // Every fix after the first also stops updates, so each request yields one
                        // marker refresh at most. The page must call refreshCurrentLocation again
                        // to get another fix.
                        stopLocationUpdates();
                    }
                }
            }
        }
    }

    /**
     * Requests the location permissions if needed, or starts location updates when already granted.
     */
    private void requestLocationAccess() {
        if (locationEnabled) {
            // Updates start only when both permissions are already held. Otherwise the user is
            // asked, and the result arrives in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(Map35510.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(Map35510.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(Map35510.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Map35510.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    String locationPermissionRequest = getString(R.string.location_permission_request);

                    final android.content.DialogInterface.OnClickListener optionClickListener =
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(android.content.DialogInterface dialog, int which) {
                                    switch (which) {
                                        case android.content.DialogInterface.BUTTON_POSITIVE: {
                                            // Ok
                                            ActivityCompat.requestPermissions(Map35510.this,
                                                    locationPermissions,
                                                    1);
                                            break;
                                        }
                                        case android.content.DialogInterface.BUTTON_NEGATIVE: {
                                            // Cancel
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mapView.loadUrl("javascript:hideMyLocation()");
                                                }
                                            });
                                            break;
                                        }
                                    }
                                }
                            };

                    final android.content.DialogInterface.OnCancelListener cancelListener =
                            new android.content.DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(android.content.DialogInterface dialog) {
                                    // Cancel
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mapView.loadUrl("javascript:hideMyLocation()");
                                        }
                                    });
                                }
                            };

                    AlertDialog optionDialog = new AlertDialog.Builder(Map35510.this)
                            .setMessage(locationPermissionRequest)
                            .setPositiveButton(android.R.string.ok, optionClickListener)
                            .setNegativeButton(android.R.string.cancel, optionClickListener)
                            .setOnCancelListener(cancelListener)
                            .create();

                    optionDialog.show();

                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(Map35510.this,
                            locationPermissions,
                            1);
                    // callback method gets the result of the request.
                }
            } else {
                // Permission has already been granted
                startLocationUpdates();
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map35510_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    int theme = -1;

    private int pendingValue = -1;

    /**
     * One checker instance is shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns the array of names of all the Activities that this Activity can navigate to (Parent Activities).
     * @return array of parent activity names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * JavaScript interface which must be exposed.
     */
    public class JavaScriptInterface {

        /**
         * Obtain the current location latitude.
         * @return latitude if a first fix was obtained or 0.0 otherwise.
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public double getLatitude() {
            // A result of 0.0 is also a real coordinate. Callers should check isLocationAvailable
            // instead of testing for zero.
            Location location = currentLocation;
            if (locationEnabled) {
                if (location != null) {
                    return location.getLatitude();
                } else {
                    return 0.0;
                }
            } else {
                return 0.0;
            }
        }

        /**
         * Obtain the current location longitude.
         * @return longitude if a first fix was obtained or 0.0 otherwise.
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public double getLongitude() {
            Location location = currentLocation;
            if (locationEnabled) {
                if (location != null) {
                    return location.getLongitude();
                } else {
                    return 0.0;
                }
            } else {
                return 0.0;
            }
        }
        
        /**
         * Request a new location for the user.
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void refreshCurrentLocation() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // The page calls from WebView's thread; the flag and the location request belong
                // to the UI thread, where fixes are delivered.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshCurrentLocation();
                    }
                });
                return;
            }
            if (locationEnabled) {
                // Clearing the flag first makes startLocationUpdates ask for fine accuracy and
                // lets the next fix update the marker.
                awaitingFirstFix = false;
                requestLocationAccess();
            }
        }

        /**
         * Request to stop any pending location updates.
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void stopLocationRequest() {
            if (locationEnabled) {
                stopLocationUpdates();
            }
        }

        /**
         * Indicates if the current location is available.
         * @return true if a first fix location is available or false otherwise.
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public boolean isLocationAvailable() {
            // This is true once any fix is stored, including a coarse first fix or a last known
            // location.
            return (locationEnabled) && (currentLocation != null);
        }

        /**
         * Indicates if a navigation app is available.
         * @return true if a navigation app is available or false otherwise.
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public boolean isNavigationAppAvailable(double latitude, double longitude) {
            if (locationEnabled) {
                // Double.toString can give exponent form for small values, for example 0.0001
                // becomes "1.0E-4", and that text goes into the query unchanged.
                Intent navIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q="
                                + Double.toString(latitude)
                                + ","
                                + Double.toString(longitude)));
                PackageManager packageManager = getPackageManager();
                List activities = packageManager.queryIntentActivities(navIntent, PackageManager.MATCH_DEFAULT_ONLY);

                // This returns true only if some activity handles the google.navigation URI as a
                // default-category match.
                return activities.size() > 0;
            } else {
                return false;
            }
        }

        /**
         * Navigate to a place specified by latitude and longitude.
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void navigateToLocation(double latitude, double longitude) {

            if (locationEnabled) {
                Intent navIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q="
                                + Double.toString(latitude)
                                + ","
                                + Double.toString(longitude)));
                // Nothing here checks for a handler. startActivity throws
                // ActivityNotFoundException when none exists, so the page should call
                // isNavigationAppAvailable first.
                startActivity(navIntent);
            }
        }
    }
}
