/*
 * Robolectric tests that check how MainActivity starts up. Each test launches a fresh activity
 * against the fake phone number and ANDROID_ID stored in setUp, then checks one of two outcomes:
 * the URL its WebView loaded, a local main.html whose query carries the phone number, a device id,
 * the app version and the screen size, or a pending permission request with code 1000 and no page
 * loaded. Other tests cover the permission answer, the device id fallback at API 28, restoring
 * immersive mode and the back key.
 */
package com.quaretia.gasmaxeye2023;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String[] PHONE_STATE = {Manifest.permission.READ_PHONE_STATE};

    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // Fixed values make the no= and mac= query parameters predictable in every test that reads
        // the URL.
        shadowOf(application.getSystemService(TelephonyManager.class)).setLine1Number("01012345678");
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    private static MainActivity launch() {
        // setup() drives the activity through its normal start-up callbacks, so anything it loads
        // or requests at launch is visible on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** What Cordova's WebView (id 100) last loaded. */
    private static String page(MainActivity activity) {
        WebView webView = activity.findViewById(100);
        // Null means the WebView was never added, which is how the tests detect that no page was
        // loaded.
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    private static void assertRequestedWithoutPage(String permission, MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[] {permission}, request.requestedPermissions);
        assertNull(page(activity));
    }

    @Test
    public void launchWithPermissionLoadsMainPageWithPhoneDeviceVersionAndScreen() {
        // At the runner's default SDK level, granting READ_PHONE_NUMBERS alone is enough for the
        // page to load.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        // 320 x 470 pixels is Robolectric's default screen.
        assertEquals("file:///android_asset/www/main.html?no=01012345678&mac=a1b2c3&ver=2.1.25&width=320&height=470",
                page(launch()));
    }

    @Test
    public void launchWithoutPermissionRequestsPhoneNumbersAtApi35AndPhoneStateAtApi29() {
        // Holding only READ_PHONE_STATE does not satisfy the default SDK level, where
        // READ_PHONE_NUMBERS is still requested.
        shadowOf(application).grantPermissions(PHONE_STATE);
        assertRequestedWithoutPage(Manifest.permission.READ_PHONE_NUMBERS, launch());

        shadowOf(application).denyPermissions(PHONE_STATE);
        // The SDK level is changed only after the first launch, so the first check still runs at
        // the default level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        assertRequestedWithoutPage(Manifest.permission.READ_PHONE_STATE, launch());
    }

    @Test
    public void permissionAnswerLoadsPageOnGrantAndFinishesOtherwise() {
        MainActivity activity = launch();
        // An answer carrying any request code other than 1000 is ignored and the activity keeps
        // running.
        activity.onRequestPermissionsResult(999, PHONE_STATE, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(1000, PHONE_STATE, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());

        activity = launch();
        // An empty results array counts as a refusal and also finishes the activity.
        activity.onRequestPermissionsResult(1000, PHONE_STATE, new int[0]);
        assertTrue(activity.isFinishing());

        activity = launch();
        // The grant is also applied to the shadow, so that it matches the GRANTED result passed
        // in.
        shadowOf(application).grantPermissions(PHONE_STATE);
        activity.onRequestPermissionsResult(1000, PHONE_STATE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(page(activity).startsWith("file:///android_asset/www/main.html?no=01012345678&"));
    }

    @Test
    public void deviceIdAtApi28IsImeiOrAndroidIdWhenImeiUnknown() {
        shadowOf(application).grantPermissions(PHONE_STATE);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        TelephonyManager telephony = application.getSystemService(TelephonyManager.class);

        shadowOf(telephony).setDeviceId("356938035643809");
        assertTrue(page(launch()).contains("&mac=356938035643809&"));

        // When the IMEI reads "unknown", mac= falls back to the ANDROID_ID "a1b2c3" set in setUp.
        shadowOf(telephony).setDeviceId("unknown");
        assertTrue(page(launch()).contains("&mac=a1b2c3&"));
    }

    @Test
    public void statusBarShownReentersImmersiveFullScreen() {
        View decorView = launch().getWindow().getDecorView();
        decorView.setSystemUiVisibility(0);
        // Clearing every flag and dispatching the change stands for the system bars being shown
        // again.
        decorView.dispatchSystemUiVisibilityChanged(0);

        int immersive = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // The mask is applied so that only the immersive flags are compared, whatever other bits
        // are set.
        assertEquals(immersive, decorView.getSystemUiVisibility() & immersive);
    }

    @Test
    public void backLeavesActivityRunning() {
        MainActivity activity = launch();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }
}
