package in.garverel.hmwssbsurvey;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import in.garverel.hmwssbsurvey.utils.Prefrences;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import surveyapi.SurveyApiStub;

/** Runs the app against the survey API stand-in, started once and shared by the tests. */
class TestSupport {

    static final String SURVEYOR = "9876543210";
    static SurveyApiStub stub;

    static SurveyApiStub startStub() throws Exception {
        if (stub == null) {
            stub = new SurveyApiStub(Paths.get("stubs/survey-data.txt"), Files.createTempDirectory("survey-uploads"));
            System.setProperty("survey.api", "http://127.0.0.1:" + stub.start(0));
        }
        return stub;
    }

    /**
     * Idles the main looper until the condition holds, as the answers from the stand-in come in; the
     * clock moves on too, for the work that waits on it.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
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
        Intent[] intent = new Intent[1];
        idleUntil(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null
                && intent[0].getComponent() != null && intent[0].getComponent().getClassName().equals(started.getName()));
        return intent[0];
    }

    private static void idleUntilToast(String text) throws InterruptedException {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the button and waits for the message that it gives. */
    static void tapFor(View root, int button, String toast) throws InterruptedException {
        click(root, button);
        idleUntilToast(toast);
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idleMain();
    }

    /** A signed-in surveyor on the dashboard, with a location fix unless lat is null. */
    static MainActivity dashboard(Double lat, Double lon) throws Exception {
        startStub();
        Context context = RuntimeEnvironment.getApplication();
        Prefrences.setUserDetails(context, "Ravi Kumar", SURVEYOR, "code");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        if (lat != null) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(lat);
            location.setLongitude(lon);
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(manager).simulateLocation(location);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the photo button and plays the camera, which answers with a thumbnail. */
    static void takePhoto(Activity activity, View form, int button) {
        click(form, button);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        Intent data = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.intent.getAction())) {
            fail("The camera was not opened");
        }
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
