/*
 * Shows a map page from the app's assets in a WebView and feeds it the device location through a
 * JavaScript bridge named "andromomap". After each page load, updates are requested at coarse
 * accuracy, and the first fix is stored quietly. When the page later asks for a refresh, updates
 * are requested at fine accuracy, and the page is told through refreshCurrentLocationMarker
 * whether the marker should move. Permission requests, rationale dialogs, and denial, which calls
 * hideMyLocation in the page, are handled on both paths. needsInitialFix and lastLocation are
 * shared between the UI thread and the bridge calls.
 */
package us.belberen.salvadormaps;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
public class Map35512 extends AndromoActivity implements LocationListener {

	// Request code that ties requestPermissions calls to the matching case in
	// onRequestPermissionsResult.
	private static final int REQUEST_ACCESS_FINE_LOCATION = 1;
	// Both permissions are requested together, and location use goes ahead only when every entry
	// is granted.
	static String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	// -1 means the theme has not been looked up yet. onCreate fills it in once.
	int theme = -1;
	// Static, so one checker is shared by every instance of this activity.
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
	// Set when the options menu is created. It stays null until then, so each use is null-checked.
	MenuItem refreshMenuItem;
	private int selectedIndex = -1;
	WebView mapView = null;
	// Volatile because the bridge methods read it on WebView's thread while location callbacks
	// write it on the UI thread.
	private volatile Location lastLocation = null;
	private LocationManager locationManager = null;
	// Gates every bridge method and every location step. When false, the getters report 0.0 and
	// false, and no updates are started or stopped.
	boolean locationEnabled = true;
	// True selects a coarse, silent first fix after a page load. False selects fine accuracy and
	// page marker updates for refreshes the page asks for.
	boolean needsInitialFix = true;
	// Lets onCreateOptionsMenu show the loading state if the menu is built after onPageStarted has
	// already fired.
	boolean pageLoading = false;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Map";
	}

	@Override
	protected boolean isParentReachable() {
		// Checks reachability through the shared static checker, using this activity and the
		// "material" key.
		return Map35512.reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Map35512_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.map_main);
	}

	// Page-facing bridge registered in onCreate. The page reads the stored fix and asks for
	// location refreshes or navigation through it.
	public class JavaScriptInterface
	{
		@JavascriptInterface
		public double getLatitude()
		{
			// Copies the volatile field once, so the null check and the read use the same object
			// even if a callback replaces it in between.
			Location location = Map35512.this.lastLocation;
			if(Map35512.this.locationEnabled && location != null)
			{
				return location.getLatitude();
			}
			else
			{
				// 0.0 is returned both when there is no fix and when location is disabled, so the
				// page must check isLocationAvailable to tell these apart from a real zero
				// coordinate.
				return 0.0d;
			}
		}

		@JavascriptInterface
		public double getLongitude()
		{
			Location location = Map35512.this.lastLocation;
			if(Map35512.this.locationEnabled && location != null)
			{
				return location.getLongitude();
			}
			else
			{
				return 0.0d;
			}
		}

		@JavascriptInterface
		public void refreshCurrentLocation()
		{
			if(Looper.myLooper() != Looper.getMainLooper())
			{
				// The page calls from WebView's thread; the flag and the location request belong
				// to the UI thread, where fixes are delivered.
				Map35512.this.runOnUiThread(new Runnable()
				{
					public final void run()
					{
						JavaScriptInterface.this.refreshCurrentLocation();
					}
				});
				return;
			}
			if(Map35512.this.locationEnabled)
			{
				// Clearing the flag before starting updates makes startLocationUpdates ask for
				// fine accuracy, and makes onLocationChanged push the result to the page marker.
				Map35512.this.needsInitialFix = false;
				// Both fine and coarse location must be granted. Missing either one leads to the
				// rationale dialog or a permission request.
				if(ContextCompat.checkSelfPermission(Map35512.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(Map35512.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{
					// If the system says a rationale should be shown, a dialog explains it first.
					// OK asks for the permissions, while Cancel or dismissing the dialog hides the
					// location display in the page.
					if(ActivityCompat.shouldShowRequestPermissionRationale(Map35512.this, Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Map35512.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						final String message = Map35512.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
						{
							public final void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Map35512.this, Map35512.permissions, Map35512.REQUEST_ACCESS_FINE_LOCATION);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										Map35512.this.runOnUiThread(new Runnable()
										{
											public final void run()
											{
												Map35512.this.mapView.loadUrl("javascript:hideMyLocation()");
											}
										});
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							public final void onCancel(DialogInterface dialog)
							{
								Map35512.this.runOnUiThread(new Runnable()
								{
									public final void run()
									{
										Map35512.this.mapView.loadUrl("javascript:hideMyLocation()");
									}
								});
							}
						};
						new AlertDialog.Builder(Map35512.this).setMessage(message)
							.setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener)
							.setOnCancelListener(cancelListener).create().show();
					}
					else
					{
						// The answer arrives in onRequestPermissionsResult, which starts updates
						// or hides the location display.
						ActivityCompat.requestPermissions(Map35512.this, Map35512.permissions, Map35512.REQUEST_ACCESS_FINE_LOCATION);
						return;
					}
				}
				else
				{
					Map35512.this.startLocationUpdates();
				}
			}
		}

		@JavascriptInterface
		public void stopLocationRequest()
		{
			// Removes the listener only. lastLocation keeps the last fix, so the getters still
			// return it.
			if(Map35512.this.locationEnabled)
			{
				Map35512.this.stopLocationUpdates();
			}
		}

		@JavascriptInterface
		public boolean isLocationAvailable()
		{
			boolean isLocationAvailable = false;
			// True only when location is enabled and at least one fix has been stored.
			if(Map35512.this.locationEnabled && Map35512.this.lastLocation != null)
			{
				isLocationAvailable = true;
			}
			return isLocationAvailable;
		}

		@JavascriptInterface
		public boolean isNavigationAppAvailable(double destinationLatitude, double destinationLongitude)
		{
			boolean isAvailable = false;
			if(Map35512.this.locationEnabled)
			{
				// Coordinates are joined with Double.toString, so 1.5 and 2.25 give
				// "google.navigation:q=1.5,2.25".
				Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + destinationLatitude + "," + destinationLongitude));
				PackageManager packageManager = Map35512.this.getPackageManager();
				// MATCH_DEFAULT_ONLY counts only activities that can take this implicit intent.
				// Any single match makes the result true.
				List<ResolveInfo> activities = packageManager.queryIntentActivities(navigationIntent, PackageManager.MATCH_DEFAULT_ONLY);
				if(activities.size() > 0)
				{
					isAvailable = true;
				}
			}
			return isAvailable;
		}

		@JavascriptInterface
		public void navigateToLocation(double destinationLatitude, double destinationLongitude)
		{
			if(Map35512.this.locationEnabled)
			{
				// Ask a navigation app for directions to the given point.
				Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + destinationLatitude + "," + destinationLongitude));
				// startActivity throws ActivityNotFoundException when nothing handles the URI.
				// isNavigationAppAvailable checks the same intent beforehand.
				Map35512.this.startActivity(navigationIntent);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The theme is looked up only while it is still unset.
		if(this.theme == -1)
		{
			this.theme = ThemeUtils.getThemeId(this);
		}

		this.setToolbarTitle(R.string.Map35512_activity_title);

		this.mapView = this.findViewById(R.id.webViewMap);
		if(this.mapView != null)
		{
			this.mapView.getSettings().setJavaScriptEnabled(true);
			this.mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			// The page reaches the bridge under the name "andromomap". JavaScript must be enabled
			// above for it to be callable.
			this.mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
			this.mapView.setWebViewClient(new WebViewClient() {
			    @Override
			    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			        Map35512.this.pageLoading = true;
			        // Puts the refresh item into its expanded loading state. onPageFinished
			        // collapses it again.
			        Map35512.this.setRefreshLoading();
			    }
			    @Override
			    public final void onPageFinished(WebView view, String url) {
					// Each finished load, including a refresh-button reload, resets to the coarse
					// first-fix mode before location is started below.
					Map35512.this.needsInitialFix = true;
			        Map35512.this.pageLoading = false;
					if(Map35512.this.locationEnabled)
					{
						// Same permission flow as refreshCurrentLocation, except that here
						// needsInitialFix is true, so a granted permission leads to a coarse,
						// silent fix.
						if (ContextCompat.checkSelfPermission(Map35512.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
								|| ContextCompat.checkSelfPermission(Map35512.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							if (ActivityCompat.shouldShowRequestPermissionRationale(Map35512.this, Manifest.permission.ACCESS_FINE_LOCATION)
									|| ActivityCompat.shouldShowRequestPermissionRationale(Map35512.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
								String message = Map35512.this.getString(R.string.location_permission_request);
								DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Map35512.this, Map35512.permissions, Map35512.REQUEST_ACCESS_FINE_LOCATION);
												break;
											case DialogInterface.BUTTON_NEGATIVE:
												Map35512.this.runOnUiThread(new Runnable() {
													@Override
													public final void run() {
														Map35512.this.mapView.loadUrl("javascript:hideMyLocation()");
													}
												});
												break;
										}
									}
								};
								DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										Map35512.this.runOnUiThread(new Runnable() {
											@Override
											public final void run() {
												Map35512.this.mapView.loadUrl("javascript:hideMyLocation()");
											}
										});
									}
								};
								new AlertDialog.Builder(Map35512.this).setMessage(message)
										.setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener)
										.setOnCancelListener(cancelListener).create().show();
							} else {
								ActivityCompat.requestPermissions(Map35512.this, Map35512.permissions, Map35512.REQUEST_ACCESS_FINE_LOCATION);
							}
						} else {
							Map35512.this.startLocationUpdates();
						}
					}
					// Ends the loading display that setRefreshLoading began. The item may still be
					// null if the menu has not been created yet.
					if(Map35512.this.refreshMenuItem != null)
					{
						MenuItemCompat.collapseActionView(Map35512.this.refreshMenuItem);
					}
				}
			});
			// Loading starts only after the client and the bridge are attached, so the page's
			// first calls find them in place.
			this.mapView.loadUrl("file:///android_asset/Map35512/map.html");
		}

		// onDelayedAdLoad repeats this same call into the same container.
		AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if(this.mapView != null)
		{
			// Asks the page to close any open info window after a configuration change.
			this.runOnUiThread(new Runnable()
			{
				public final void run()
				{
					Map35512.this.mapView.loadUrl("javascript:closeActiveInfoWindow()");
				}
			});
		}
	}

	protected final void setRefreshLoading()
	{
		if(this.refreshMenuItem != null)
		{
			// The expanded action view marks the refresh item as busy while a page loads.
			MenuItemCompat.expandActionView(this.refreshMenuItem);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.map_options_menu, menu);

		this.refreshMenuItem = menu.findItem(R.id.refresh);
		// Covers a menu created after loading began, when onPageStarted found refreshMenuItem
		// still null.
		if(this.pageLoading)
		{
			this.setRefreshLoading();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();

		if(id == R.id.refresh)
		{
			// Reloading runs onPageStarted and onPageFinished again, which restarts the location
			// flow from a coarse first fix.
			this.mapView.reload();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		// Pauses the WebView and stops location updates. onResume resumes only the WebView, and
		// updates start again on the next page load, page refresh request or permission grant.
		this.invokeWebViewMethod("onPause");
		this.stopLocationUpdates();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		this.invokeWebViewMethod("onResume");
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

		AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout));
	}

	// Calls the parameterless WebView method with the given name, if it exists.
	private void invokeWebViewMethod(String methodName)
	{
		if (this.mapView != null) 
		{
			try 
			{
				// getMethod finds only public methods. All three exceptions are ignored, so a
				// missing or failing method has no effect.
				Method method = WebView.class.getMethod(methodName);
				if (method != null) 
				{
					method.invoke(this.mapView);
				}
			} 
			catch (NoSuchMethodException e) {} 
			catch (IllegalAccessException e) {} 
			catch (InvocationTargetException e) {}
		}
	}

	private void stopLocationUpdates()
	{
		if(this.locationEnabled)
		{
			if(this.locationManager != null)
			{
				// locationManager is null until startLocationUpdates has run at least once, and
				// then nothing is removed.
				this.locationManager.removeUpdates(this);
			}
		}
	}

	// Callback received when a permissions request has been completed.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		switch(requestCode)
		{
			case Map35512.REQUEST_ACCESS_FINE_LOCATION:
				// If request is cancelled, the result arrays are empty.
				boolean canAccessLocation = (grantResults.length > 0);
				for(int grantResult : grantResults) 
				{
					if (grantResult != PackageManager.PERMISSION_GRANTED) 
					{
						canAccessLocation = false;
						break;
					}
				}
				if(canAccessLocation)
				{
					// needsInitialFix still decides the accuracy here: coarse after a page load,
					// fine after a refresh from the page.
					this.startLocationUpdates();
				}
				else
				{
					this.runOnUiThread(new Runnable()
					{
						public final void run()
						{
							Map35512.this.mapView.loadUrl("javascript:hideMyLocation()");
						}
					});
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	final void startLocationUpdates()
	{
		if(this.locationEnabled)
		{
			// The manager is fetched on each start, and stopLocationUpdates reuses this reference.
			this.locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			if(this.locationManager != null)
			{
				Criteria criteria = new Criteria();
				if(this.needsInitialFix)
				{
					// For example, right after onPageFinished the flag is true, so the best
					// enabled provider for coarse accuracy is chosen.
					criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				}
				else
				{
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
				}
				// true limits the choice to enabled providers. If there is none, the result is
				// null and nothing is requested or stored.
				String bestProvider = locationManager.getBestProvider(criteria, true);
				if(bestProvider != null)
				{
					// Zero minimum time and distance means updates arrive as often as the provider
					// gives them. The first one is handled in onLocationChanged, which stops
					// updates.
					this.locationManager.requestLocationUpdates(bestProvider, 0L, 0F, this);
					// Seeds lastLocation with the provider's cached fix, which may be null.
					// onLocationChanged then compares new fixes against it.
					this.lastLocation = this.locationManager.getLastKnownLocation(bestProvider);
				}
			}
		}
	}

	@Override
	public void onLocationChanged(Location location)
	{
		if(this.locationEnabled)
		{
			if(location != null)
			{
				// First fix after a page load: it is stored, updates stop, and refresh mode starts
				// without calling the page.
				if(this.needsInitialFix)
				{
					this.lastLocation = location;
					this.stopLocationUpdates();
					this.needsInitialFix = false;
					return;
				}
				if(this.mapView != null)
				{
					// With no earlier fix, the new one is always taken, and the page is told to
					// move its marker.
					if(this.lastLocation == null)
					{
						this.lastLocation = location;
						this.runOnUiThread(new Runnable()
						{
							public final void run()
							{
								Map35512.this.mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
							}
						});
					}
					else
					{
						if(location.hasAccuracy() && this.lastLocation.hasAccuracy())
						{
							// Accuracy is a radius in metres, so a negative value means the new
							// fix is tighter. For example, 10.0 minus 25.0 gives -15, and the new
							// fix replaces the old one. 12.7 minus 13.2 gives -0.5, which
							// truncates to 0, so the old fix is kept.
							int accuracyDifferential = (int) (location.getAccuracy() - this.lastLocation.getAccuracy());
							if (accuracyDifferential < 0) 
							{
								this.lastLocation = location;
								this.runOnUiThread(new Runnable()
								{
									public final void run()
									{
										Map35512.this.mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
									}
								});
							}
							else
							{
								// The old fix is kept, and false still lets the page know that the
								// refresh has finished.
								this.runOnUiThread(new Runnable()
								{
									public final void run()
									{
										Map35512.this.mapView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
									}
								});
							}
						}
						else
						{
							// When either fix lacks an accuracy value, they can't be compared, so
							// the newest fix wins.
							this.lastLocation = location;
							this.runOnUiThread(new Runnable()
							{
								public final void run()
								{
									Map35512.this.mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
								}
							});
						}
					}
					// Each refresh handles one fix and then stops listening. Only the page's next
					// refresh or the next page load asks again.
					this.stopLocationUpdates();
				}
			}
		}
	}

	// Provider changes are ignored. A disabled provider is only avoided when startLocationUpdates
	// next chooses among enabled ones.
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
