/*
 * Helpers shared by the Robolectric tests, which drive the app against one SurveyApiStub HTTP
 * server on the loopback address. Taps and typing act on views directly and run the main looper.
 * Because the server answers on its own threads, idleUntil loops in real time, moving the looper's
 * clock on, until a condition such as a toast or a started activity holds. dashboard signs a
 * surveyor in through Prefrences and sets up GPS before MainActivity is built, and
 * submitRefusedAndWithoutFix plays the failing cases before a report is sent.
 */
package in.garverel.hmwssbsurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import in.garverel.hmwssbsurvey.utils.Prefrences;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import surveyapi.SurveyApiStub;

/** Runs the app against the survey API stand-in, started once and shared by the tests. */
class TestSupport {

    /**
     * The surveyor's mobile number; the tests sign in with it and expect it back in every report
     * as submitted_by_mobile.
     */
    static final String SURVEYOR = "9876543210";
    /**
     * Created once by startStub and then reused, so its reports, otps and failing maps carry over
     * between calls; dashboard clears failing for that reason.
     */
    static SurveyApiStub stub;
    /**
     * The controller of the last MainActivity built by dashboard.
     */
    static ActivityController<MainActivity> app;

    static SurveyApiStub startStub() throws Exception {
        if (stub == null) {
            // Photos go to a new temporary directory, while the data file is a relative path, so
            // the tests must run from the repository's top.
            stub = new SurveyApiStub(Paths.get("stubs/survey-data.txt"), Files.createTempDirectory("survey-uploads"));
            // Port 0 lets the system pick a free port, and that port goes into the survey.api
            // property as the server's base address.
            System.setProperty("survey.api", "http://127.0.0.1:" + stub.start(0));
        }
        return stub;
    }

    /**
     * Idles the main looper until the condition holds, as the answers from the stand-in come in; the
     * clock moves on too, for the work that waits on it.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 10 seconds of real time. Each pass moves the looper's clock on 10 ms,
        // running the posted and delayed work then due, checks the condition, and sleeps 10 ms so
        // the server's threads can answer. The condition is first checked only after one idle.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("Timed out");
    }

    /** Idles until the activity starts the given one, passing over others (such as permission requests). */
    static Intent idleUntilStarted(Activity activity, Class<?> started) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it took. Each getNextStartedActivity
        // call removes that intent, so intents for other activities, or with no component, are
        // dropped while waiting.
        Intent[] intent = new Intent[1];
        idleUntil(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null
                && intent[0].getComponent() != null && intent[0].getComponent().getClassName().equals(started.getName()));
        return intent[0];
    }

    private static void idleUntilToast(String text) throws InterruptedException {
        // Only the latest toast is compared, so a text that is already the latest passes on the
        // first pass.
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the button and waits for the message that it gives. */
    static void tapFor(View root, int button, String toast) throws InterruptedException {
        click(root, button);
        idleUntilToast(toast);
    }

    /**
     * Sets the text straight on the view, with no key events and no idling; work that is posted
     * from it waits for the next idle.
     */
    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View root, int id) {
        // performClick runs the listener at once and idling runs what it posted, but answers still
        // coming from the server need idleUntil.
        root.findViewById(id).performClick();
        idleMain();
    }

    /** A signed-in surveyor on the dashboard, with a location fix unless lat is null. */
    static MainActivity dashboard(Double lat, Double lon) throws Exception {
        // The shared server may still fail paths set by an earlier test, so they are cleared
        // first.
        startStub().failing.clear();
        // Stored user details let the app skip the login screen, as staysSignedIn checks.
        Prefrences.setUserDetails(RuntimeEnvironment.getApplication(), "Ravi Kumar", SURVEYOR, "code");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The location is set before the activity is built, so it is already in place when
        // MainActivity is set up.
        if (lat != null) {
            fix(lat, lon);
        }
        return (app = Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    /** Gives the GPS a fix, or with lat null turns it off. */
    static void fix(Double lat, Double lon) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is turned off when lat is null, and lon is then ignored.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, lat != null);
        if (lat != null) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(lat);
            location.setLongitude(lon);
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** Idles the main looper for a while, for answers that change nothing on the screen. */
    static void idleAwhile() throws InterruptedException {
        // Ends on real time, not screen state: about 300 ms of passes, each moving the looper's
        // clock on 10 ms.
        long end = System.currentTimeMillis() + 300;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Submits a filled form that the survey API refuses, then one without a location fix: each
     * keeps the form, with its photos, and leaves no loading dialog up.
     */
    static void submitRefusedAndWithoutFix(MainActivity main, View form, int button, double lat, double lon) throws InterruptedException {
        Fragment screen = shown(main);
        // The photo count is read from the form's list adapter, so it can be compared after both
        // failed attempts.
        int photos = ((RecyclerView) form.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount();
        // The upload path answers 500 until cleared, so this tap must give the error toast and
        // keep the form.
        stub.failing.put("/files/upload", 500);
        tapFor(form, button, "Error Submitting Request");
        stub.failing.clear();
        fix(null, null);
        // Forgets earlier dialogs, so the checks below see only those from the tap with GPS off.
        ShadowDialog.reset();
        click(form, button);
        // GPS is restored before the asserts, so the caller's next submit has a location again.
        fix(lat, lon);
        // The tap without GPS must end on an AlertDialog, and every other dialog it showed, such
        // as a loading one, must be closed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(dialog instanceof AlertDialog || !dialog.isShowing());
        }
        // The very same fragment instance must still be shown, with no rebuilt form.
        assertSame(screen, shown(main));
        assertEquals(photos, ((RecyclerView) form.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
    }

    static Fragment shown(MainActivity activity) {
        // Idling first commits pending fragment transactions; the result is null when
        // R.id.container holds no fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the photo button and plays the camera, which answers with a thumbnail. */
    static void takePhoto(Activity activity, View form, int button) {
        click(form, button);
        ShadowActivity shadow = shadowOf(activity);
        // The tap must have started an activity for a result, and its action must be
        // ACTION_IMAGE_CAPTURE.
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        // A camera result carries its thumbnail as a bitmap in the "data" extra, here 40 by 30
        // pixels.
        Intent data = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.intent.getAction())) {
            fail("The camera was not opened");
        }
        // receiveResult hands the result to the activity under the request code of that started
        // intent, and idling runs what the screen does with the photo.
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
