/*
 * Sets up a fullscreen Cordova screen, makes sure one phone permission is held, and then opens a
 * local HTML start page, passing device facts in its query string. onCreate checks the permission
 * that fits the API level. If it is already held, onCreate calls appRunning at once; otherwise
 * appRunning waits for a grant in onRequestPermissionsResult, and a denial closes the activity.
 * appRunning collects the line number, a device id, the version name and the screen size.
 */
package com.quaretia.gasmaxeye2023;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    /**
     * Tags the permission request; results carrying any other request code are ignored by
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View decorView = getWindow().getDecorView();

        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Re-enter immersive fullscreen whenever the status bar becomes visible.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    }
                });
        
        // Only one permission is requested, and appRunning then runs from
        // onRequestPermissionsResult on grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            // From API level R, getLine1Number can be covered by READ_PHONE_NUMBERS, so that
            // permission is checked there instead of READ_PHONE_STATE.
            requestPermission(Manifest.permission.READ_PHONE_STATE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !checkPermission(Manifest.permission.READ_PHONE_NUMBERS)) {
            requestPermission(Manifest.permission.READ_PHONE_NUMBERS);
        } else {
            appRunning();
        }

    }

    /**
     * The telephony calls can throw SecurityException if the permission was revoked, so this must
     * run only after a grant.
     */
    private void appRunning() throws SecurityException {
        Context context = getApplicationContext();

        // 사용자 전화번호 가져오기
        TelephonyManager mgr = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
        // May be null or empty; string concatenation below turns null into the text "null".
        String mobile = mgr.getLine1Number();

        // 디바이스 아이디 가져오기
        String deviceId = getDeviceId(false);

        // 실행 버전 가져오기
        String version = getVersionName();

        // 화면 크기 가져오기
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // 초기화면 로드
        loadUrl("file:///android_asset/www/main.html"
                + "?no=" + mobile
                + "&mac=" + deviceId
                + "&ver=" + version
                + "&width=" + dm.widthPixels
                + "&height=" + dm.heightPixels
                );
    }

    /**
     * With fix false on API level P or lower, tries the telephony device id first; otherwise, or
     * on fallback, it returns ANDROID_ID.
     */
    @SuppressLint("MissingPermission")
    private String getDeviceId(boolean fix) throws SecurityException {

        String device_id = null;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !fix) {

            Context context = getApplicationContext();
            TelephonyManager mgr = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);

            device_id = mgr.getDeviceId();

            // Fall back to the Android ID when the IMEI is unavailable
            if (device_id == null || device_id.equalsIgnoreCase("unknown")) {
                // Passing true always takes the else branch, so the recursion stops after one
                // level.
                device_id = getDeviceId(true);
            }

        } else {
            device_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return device_id;
    }

    private boolean checkPermission(String permission) {
        int result = ContextCompat.checkSelfPermission(this, permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission(String permission) {
        // A single-element array, so grantResults[0] in the callback refers to this permission.
        ActivityCompat.requestPermissions(this, new String[] {permission}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array, as from an interrupted request, counts as a denial and
            // finishes the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                appRunning();
            } else {
                finish();
            }
        }
    }

    public static String getVersionName() {
        // Returns the build's version name, which is sent as the ver parameter.
        return BuildConfig.VERSION_NAME;
    }

    /**
     * The empty body consumes the back key, so it never closes this activity.
     */
    @Override
    public void onBackPressed() {

    }
}
