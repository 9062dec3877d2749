/*
 * Hosts the dashboard and the screens it opens in R.id.container. On create it starts location
 * updates through a long-lived GPSTracker and asks for location permission. Fragments read the
 * current fix through getLocationData. Permission answers feed both the tracker and every attached
 * fragment, and the options menu signs the user out.
 */
package in.garverel.hmwssbsurvey;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import in.garverel.hmwssbsurvey.utils.Prefrences;

/**
 * Holds the dashboard and the screens it opens in R.id.container, and keeps the location fix that
 * they read through getLocationData.
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_LOCATION = 1;
    GPSTracker gps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        gps = new GPSTracker(this);
        // Without the permission yet, this registers nothing; onRequestPermissionsResult calls
        // requestUpdates again once the user answers.
        gps.requestUpdates();
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        // The dashboard is added only on first creation; after recreation the fragment manager
        // restores the screens that were shown.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new DashFragment()).commit();
        }
    }

    /**
     * The latest fix under "lati" and "longi", both 0 while there is none.
     */
    public Bundle getLocationData() {
        // A fresh tracker reads the providers' last known fixes each time. The updates that gps
        // keeps registered are what refresh those fixes.
        GPSTracker tracker = new GPSTracker(this);
        Bundle loc = new Bundle();
        loc.putDouble("lati", tracker.getLatitude());
        loc.putDouble("longi", tracker.getLongitude());
        return loc;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            // Re-registers on any answer, granted or not; requestUpdates itself checks the grant.
            gps.requestUpdates();
        }
        // Utility.checkPermission asks on behalf of the shown screen, which handles request 123.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This is the only item, and onOptionsItemSelected treats any selection as signing out.
        menu.add("Sign Out");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Prefrences.clearPrefrences(this);
        // NEW_TASK with CLEAR_TASK empties the task, so Back after signing out cannot reach the
        // dashboard.
        startActivity(new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener that requestUpdates added.
        gps.stopUsingGPS();
    }
}
