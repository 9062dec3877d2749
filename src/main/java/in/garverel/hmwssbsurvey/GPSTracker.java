/*
 * Holds one location fix taken from the platform LocationManager. The constructor seeds it from
 * the last known fix of GPS, and from the network provider only when GPS gives nothing. While
 * requestUpdates has this object registered, onLocationChanged replaces the fix. Readers poll
 * canGetLocation, getLatitude and getLongitude, which report 0 for both coordinates until a fix
 * exists. Every path first checks the fine-location grant, so without it the object stays empty
 * and registers nothing. stopUsingGPS must follow requestUpdates, because the manager keeps
 * calling this listener until it is removed.
 */
package in.garverel.hmwssbsurvey;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

/**
 * Reads the device's location, from GPS, else from the network, when the permission is held.
 */
public class GPSTracker implements LocationListener {

    private final Context mContext;
    private final LocationManager locationManager;
    private Location location;

    public GPSTracker(Context context) {
        mContext = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (hasPermission()) {
            // The location == null test gives GPS priority. The network fix is read only when GPS
            // is disabled or has no last fix, and getLastKnownLocation may itself return null.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (location == null && locationManager.isProviderEnabled(provider)) {
                    location = locationManager.getLastKnownLocation(provider);
                }
            }
        }
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Keeps the providers reporting, so that a later fix reaches every new GPSTracker.
     */
    @SuppressLint("MissingPermission")
    public void requestUpdates() {
        if (hasPermission()) {
            // getProviders(true) lists only the providers enabled right now, so a provider
            // switched on later is not registered until requestUpdates runs again. Each provider
            // reports at most every 10000 ms and only after a move of 10 m.
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, 10000, 10, this);
            }
        }
    }

    public void stopUsingGPS() {
        locationManager.removeUpdates(this);
    }

    public boolean canGetLocation() {
        return location != null;
    }

    /**
     * 0 doubles as "no fix", which is why the forms treat a latitude of exactly 0 as missing.
     */
    public double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    /**
     * The dialog is built on mContext, so that context must be able to show windows. The Settings
     * button opens the system location-source screen from the same context.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("GPS settings");
        alertDialog.setMessage("Location is not available. Do you want to go to the settings menu?");
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.setNegativeButton("Cancel", null);
        alertDialog.show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the latest fix is kept; each update overwrites the one before it.
        this.location = location;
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
}
