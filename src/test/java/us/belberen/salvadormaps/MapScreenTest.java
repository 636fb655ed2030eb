/*
 * Runs every case once per map screen, each row giving the screen class, its asset folder name and
 * its title string. open() checks the screen's launcher entry, builds it through the full setup,
 * keeps its WebView and shadow location manager, and gives GPS coarse and network fine criteria so
 * the chosen provider reveals the requested accuracy. The helpers drive the screen as Android
 * would: pageFinished fires the screen's WebViewClient, bridge calls the andromomap JavaScript
 * interface from a separate thread, deliver simulates a fix, and idle drains the main looper;
 * tests then check loaded URLs, listeners, permission requests, dialogs and started intents.
 */
package us.belberen.salvadormaps;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * What the three map screens do, each run on all three, through the screens' own code as
 * Android (Robolectric) drives it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MapScreenTest {

    /**
     * The test name shows the second row element, so each run is labelled by its screen, e.g.
     * [Map35512].
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Map35510.class, "Map35510", R.string.Map35510_activity_title},
                {Map35512.class, "Map35512", R.string.Map35512_activity_title},
                {Map35514.class, "Map35514", R.string.Map35514_activity_title},
        });
    }

    private final Class<? extends AndromoActivity> screen;
    private final String pageUrl;
    private final int titleId;

    /**
     * Set by open(); every test calls open() or openWithLocationGranted() first, so the helpers
     * below find these non-null.
     */
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity activity;
    private WebView webView;
    private ShadowLocationManager locations;
    private long openedAt;

    public MapScreenTest(Class<? extends AndromoActivity> screen, String name, int titleId) {
        this.screen = screen;
        this.pageUrl = "file:///android_asset/" + name + "/map.html";
        this.titleId = titleId;
    }

    /** Opens the screen from its launcher entry in the manifest. */
    private void open() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("us.belberen.salvadormaps");
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // Fails unless the screen class is one of the app's launcher entries in the manifest.
        assertTrue(entries.stream().anyMatch(entry -> entry.activityInfo.name.equals(screen.getName())));
        openedAt = SystemClock.uptimeMillis();
        // setup() drives create, start and resume, so onCreate has already posted the delayed ad
        // load when it returns.
        controller = Robolectric.buildActivity(screen, launcher).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webViewMap);
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // GPS meets only coarse criteria and network only fine ones, so the provider that updates
        // are requested from tells which accuracy the screen asked for.
        locations.setProviderProperties(GPS_PROVIDER, new ShadowLocationManager.ProviderProperties(criteria(Criteria.ACCURACY_COARSE)));
        locations.setProviderProperties(NETWORK_PROVIDER, new ShadowLocationManager.ProviderProperties(criteria(Criteria.ACCURACY_FINE)));
        locations.setProviderEnabled(NETWORK_PROVIDER, true);
    }

    private void openWithLocationGranted() {
        open();
        // Granted only after setup, so onCreate runs without location permission, while later
        // calls such as pageFinished see both granted.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    private static Criteria criteria(int accuracy) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(accuracy);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    private ShadowWebView page() {
        return shadowOf(webView);
    }

    private void pageFinished() {
        // Fires the WebViewClient the screen installed, as WebView would when its page is done,
        // then drains the main looper so work the screen posts takes effect.
        page().getWebViewClient().onPageFinished(webView, pageUrl);
        idle();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the bridge as the page does: from WebView's own looper thread, not the UI thread. */
    private Object bridge(String name, Object... args) throws Exception {
        Object bridge = page().getJavascriptInterface("andromomap");
        // Takes the first public method with that name, so overloads are not told apart; boxed
        // arguments such as Double are unboxed by invoke.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                FutureTask<Object> call = new FutureTask<>(() -> {
                    // The fresh thread gets its own Looper, so bridge code that creates a Handler
                    // on the calling thread works; prepare runs once per thread, as a second call
                    // would throw.
                    Looper.prepare();
                    return method.invoke(bridge, args);
                });
                Thread javaBridge = new Thread(call);
                javaBridge.start();
                // Waits for the bridge call to end, then drains the main looper so anything the
                // bridge posted to the UI thread has run before the caller asserts.
                javaBridge.join();
                idle();
                // Gives the method's return value; if invoke threw, get throws ExecutionException
                // and the test fails.
                return call.get();
            }
        }
        throw new AssertionError("no bridge method " + name);
    }

    private boolean listening(String provider) {
        // The screen itself is the registered LocationListener, so membership in the provider's
        // listener list tells whether updates are running.
        return locations.getLocationUpdateListeners(provider).contains(activity);
    }

    /**
     * Longitude is always -38.5, so tests tell fixes apart by latitude; a null accuracy leaves the
     * Location without one, so hasAccuracy() is false.
     */
    private void deliver(String provider, double latitude, Float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(-38.5);
        if (accuracy != null) {
            location.setAccuracy(accuracy);
        }
        locations.simulateLocation(location);
        idle();
    }

    private MenuItem refreshItem() {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    private View adBanner() {
        LinearLayout ads = activity.findViewById(R.id.contentAdLayout);
        // Exactly one child is expected, since the ad loader empties the layout before adding its
        // banner.
        assertEquals(1, ads.getChildCount());
        return ads.getChildAt(0);
    }

    @Test
    public void opensWithItsTitlePageBridgeAndAd() throws Exception {
        open();
        assertNotNull(activity.findViewById(R.id.contentAdLayout));
        assertEquals(activity.getString(titleId), activity.getSupportActionBar().getTitle());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(page().getJavascriptInterface("andromomap"));
        assertEquals(pageUrl, page().getLastLoadedUrl());
        // Stripping the prefix gives the asset path, e.g. Map35510/map.html; open throws if the
        // asset is missing, which fails the test.
        activity.getAssets().open(pageUrl.substring("file:///android_asset/".length())).close();
        assertNotNull(adBanner());
    }

    @Test
    public void upOpensTheFirstScreenFromTheOthers() {
        open();
        boolean upShown = (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
        // Only the first screen, Map35510, lacks an Up arrow; from the others, Up must start
        // Map35510 and finish the current screen.
        assertEquals(screen != Map35510.class, upShown);
        if (upShown) {
            assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
            Intent up = shadowOf(activity).getNextStartedActivity();
            assertEquals(Map35510.class.getName(), up.getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void adLoadsAgainAfterTheDefaultDelay() {
        open();
        View first = adBanner();
        long sinceCreate = SystemClock.uptimeMillis() - openedAt;
        // Example: if setup took no clock time, sinceCreate is 0 and this idles 4999 ms, one short
        // of the delay posted in onCreate; the next 1 ms reaches 5000, by which point the screen's
        // onDelayedAdLoad must have put in a new banner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AndromoActivity.DEFAULT_AD_LOAD_DELAY - 1 - sinceCreate));
        assertSame(first, adBanner());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertNotSame(first, adBanner());
    }

    @Test
    public void pageFinishedStartsCoarseUpdatesWhenBothPermissionsAreHeld() {
        openWithLocationGranted();
        pageFinished();
        // GPS is chosen, which under the criteria set in open() means the screen asked for coarse
        // accuracy.
        assertTrue(listening(GPS_PROVIDER));
        assertFalse(listening(NETWORK_PROVIDER));
    }

    @Test
    public void pageFinishedRequestsBothPermissionsWhenNotHeld() {
        open();
        pageFinished();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // Request code 1, fine before coarse; no listener is registered until an answer arrives.
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        assertFalse(listening(GPS_PROVIDER));
    }

    @Test
    public void rationaleDialogRequestsOnOkAndHidesLocationOnCancelOrDismiss() {
        open();
        // With a rationale due for coarse location, the screen shows a dialog instead of
        // requesting at once.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION, true);

        pageFinished();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.location_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // OK sends the same request, with code 1, that the direct path uses.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A second finished load shows a new dialog; its negative button makes the page hide the
        // location marker.
        pageFinished();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("javascript:hideMyLocation()", page().getLastLoadedUrl());

        // Reloading the page first changes the last loaded URL, so the next check proves that
        // cancel by itself sends hideMyLocation again.
        webView.loadUrl(pageUrl);
        pageFinished();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals("javascript:hideMyLocation()", page().getLastLoadedUrl());
    }

    @Test
    public void permissionAnswerStartsUpdatesOnlyWhenAllAreGranted() {
        open();
        String[] asked = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
        int granted = PackageManager.PERMISSION_GRANTED;

        // One denied permission is enough to hide the location and start no updates.
        activity.onRequestPermissionsResult(1, asked, new int[] {granted, PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("javascript:hideMyLocation()", page().getLastLoadedUrl());
        assertFalse(listening(GPS_PROVIDER));

        // Resets the last loaded URL so the check after the empty answer is not met by the
        // previous one.
        webView.loadUrl(pageUrl);
        // An empty result array, as when the request is interrupted, is also treated as not
        // granted.
        activity.onRequestPermissionsResult(1, asked, new int[0]);
        idle();
        assertEquals("javascript:hideMyLocation()", page().getLastLoadedUrl());

        activity.onRequestPermissionsResult(1, asked, new int[] {granted, granted});
        // Checked without idling, so the listener is registered inside the callback itself.
        assertTrue(listening(GPS_PROVIDER));
    }

    @Test
    public void firstFixIsStoredSilentlyAndLaterFixesAreSentWhenTighter() throws Exception {
        openWithLocationGranted();
        // Before any fix the bridge reports no location and zero coordinates.
        assertEquals(false, bridge("isLocationAvailable"));
        assertEquals(0.0, bridge("getLatitude"));
        assertEquals(0.0, bridge("getLongitude"));

        pageFinished();
        deliver(GPS_PROVIDER, -12.97, 500f);
        // The first fix (500 m) calls no JavaScript, so the last URL is still the page; updates
        // stop after this one fix and its values are stored.
        assertEquals(pageUrl, page().getLastLoadedUrl());
        assertFalse(listening(GPS_PROVIDER));
        assertEquals(true, bridge("isLocationAvailable"));
        assertEquals(-12.97, bridge("getLatitude"));
        assertEquals(-38.5, bridge("getLongitude"));

        // The page asks: fine accuracy. The stored fix is the provider's last known one, here none.
        bridge("refreshCurrentLocation");
        // NETWORK is the provider set up as meeting fine criteria.
        assertTrue(listening(NETWORK_PROVIDER));
        deliver(NETWORK_PROVIDER, -12.96, 30f);
        // 30 m is tighter than the stored 500 m, so the marker is refreshed with true.
        assertEquals("javascript:refreshCurrentLocationMarker(true)", page().getLastLoadedUrl());
        assertFalse(listening(NETWORK_PROVIDER));

        // Less than 1 m tighter than the stored fix: kept, and the page is told false.
        bridge("refreshCurrentLocation");
        // 29.5 m against the stored 30 m: only 0.5 m tighter.
        deliver(NETWORK_PROVIDER, -12.95, 29.5f);
        assertEquals("javascript:refreshCurrentLocationMarker(false)", page().getLastLoadedUrl());
        assertEquals(-12.96, bridge("getLatitude"));

        // At least 1 m tighter.
        bridge("refreshCurrentLocation");
        // 28 m against 30 m: 2 m tighter, so it replaces the stored fix.
        deliver(NETWORK_PROVIDER, -12.94, 28f);
        assertEquals("javascript:refreshCurrentLocationMarker(true)", page().getLastLoadedUrl());
        assertEquals(-12.94, bridge("getLatitude"));

        // Without accuracy, the fix replaces the stored one.
        bridge("refreshCurrentLocation");
        // Resets the last URL, so the check below shows a fresh marker call rather than the
        // previous true.
        webView.loadUrl(pageUrl);
        deliver(NETWORK_PROVIDER, -12.93, null);
        assertEquals("javascript:refreshCurrentLocationMarker(true)", page().getLastLoadedUrl());
        assertEquals(-12.93, bridge("getLatitude"));
    }

    @Test
    public void stopLocationRequestStopsUpdates() throws Exception {
        openWithLocationGranted();
        bridge("refreshCurrentLocation");
        assertTrue(listening(NETWORK_PROVIDER));
        bridge("stopLocationRequest");
        assertFalse(listening(NETWORK_PROVIDER));
    }

    @Test
    public void directionsNeedAnAppForTheNavigationUri() throws Exception {
        open();
        // The URI the bridge is expected to build from the two doubles, which print as -12.9714
        // and -38.5086.
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=-12.9714,-38.5086"));
        // No app resolves the URI yet, so the bridge reports false.
        assertEquals(false, bridge("isNavigationAppAvailable", -12.9714, -38.5086));

        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "maps.example";
        handler.activityInfo.name = "maps.example.Navigate";
        // Registers a resolver for that exact intent, after which the bridge must report true.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(navigation, handler);
        assertEquals(true, bridge("isNavigationAppAvailable", -12.9714, -38.5086));

        bridge("navigateToLocation", -12.9714, -38.5086);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(navigation.getData(), started.getData());
    }

    @Test
    public void refreshReloadsAndShowsLoadingWhileThePageLoads() {
        open();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // The refresh item makes the WebView reload once.
        assertEquals(1, page().getReloadInvocations());

        page().getWebViewClient().onPageStarted(webView, pageUrl, null);
        // While the page loads, the refresh item's action view is expanded; onPageFinished
        // collapses it.
        assertTrue(refreshItem().isActionViewExpanded());
        pageFinished();
        assertFalse(refreshItem().isActionViewExpanded());

        // The menu built again after loading began still shows it.
        page().getWebViewClient().onPageStarted(webView, pageUrl, null);
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(refreshItem().isActionViewExpanded());
    }

    @Test
    public void rotationClosesTheInfoWindow() {
        open();
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(rotated);
        idle();
        // The same instance survives, so the screen handles the change itself instead of being
        // recreated, and it tells the page to close its info window.
        assertSame(activity, controller.get());
        assertEquals("javascript:closeActiveInfoWindow()", page().getLastLoadedUrl());
    }

    @Test
    public void pauseStopsUpdatesAndResumeRestartsOnlyTheWebView() throws Exception {
        openWithLocationGranted();
        bridge("refreshCurrentLocation");
        controller.pause();
        // Pausing pauses the WebView and removes the location listener.
        assertTrue(page().wasOnPauseCalled());
        assertFalse(listening(NETWORK_PROVIDER));
        controller.resume();
        assertTrue(page().wasOnResumeCalled());
        // Resuming resumes only the WebView; location updates are not restarted.
        assertFalse(listening(NETWORK_PROVIDER));
    }
}
