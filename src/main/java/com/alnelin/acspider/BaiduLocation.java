/*
 * Picks the newest last-known location among the enabled location providers and broadcasts it only
 * inside this app. It reads cached locations only and never requests a new one.
 */
package com.alnelin.acspider;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * 定位：取设备最近一次的位置，通过广播 Acspider_Location 发出，
 * extra coordinate 为 "纬度,经度"，没有位置时为 baidu_location_faile 的文字
 */
public class BaiduLocation {

    private static final String TAG = BaiduLocation.class.getSimpleName();
    private static BaiduLocation mInstance = new BaiduLocation();

    public static BaiduLocation getBaiduApplication() {
        return mInstance;
    }

    public void requestLocationInfo() {
        Context context = Application.getInstance();
        Location best = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // getProviders(true) lists enabled providers only. Among them the location with the
            // largest getTime wins, so if two providers both have one, the later reading is sent.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "requestLocationInfo", e);
        }
        Intent intent = new Intent("Acspider_Location");
        // Limits delivery to receivers in this app's package.
        intent.setPackage(context.getPackageName());
        intent.putExtra("coordinate", best == null ? context.getString(R.string.baidu_location_faile)
                : best.getLatitude() + "," + best.getLongitude());
        context.sendBroadcast(intent);
    }
}
