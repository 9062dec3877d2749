/*
 * Robolectric tests that drive the dashboard and the commercial conversion flow through real views
 * against TestSupport's stubbed server. They check that screens open only with a fix, that nearby
 * CANs are listed, that the search validates, that a request in flight survives pause and
 * recreation, that a filled form uploads with its photo, and that photos can be added, viewed,
 * zoomed and removed. The helpers at the end search a CAN, synthesise a two-finger pinch and open
 * the form.
 */
package in.garverel.hmwssbsurvey;

import static in.garverel.hmwssbsurvey.TestSupport.click;
import static in.garverel.hmwssbsurvey.TestSupport.idleMain;
import static in.garverel.hmwssbsurvey.TestSupport.idleUntil;
import static in.garverel.hmwssbsurvey.TestSupport.shown;
import static in.garverel.hmwssbsurvey.TestSupport.tapFor;
import static in.garverel.hmwssbsurvey.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import in.garverel.hmwssbsurvey.utils.TouchImageView;

import java.io.FileInputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CommercialConversionTest {

    /**
     * The fix the dashboards are given; the uploaded latitude is compared with
     * String.valueOf(LAT).
     */
    static final double LAT = 17.401, LON = 78.483;

    @Test
    public void dashboardOpensScreensOnlyWithAFix() throws Exception {
        // Buttons and the screens they should open are paired by index; two of the buttons open
        // SurveyFragment.
        int[] buttons = {R.id.commercialConversion, R.id.noticeAcknowledge, R.id.severageConversion, R.id.illegalConnection};
        Class<?>[] screens = {SurveyFragment.class, SurveyFragment.class, SewerageFragment.class, IllegalConnections.class};
        // Null coordinates give a dashboard without a fix, where every button must show a dialog
        // and leave the dashboard in place.
        MainActivity noFix = TestSupport.dashboard(null, null);
        for (int button : buttons) {
            // Resetting first means getLatestDialog can only return the dialog this click raised.
            ShadowDialog.reset();
            click(shown(noFix).getView(), button);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(shown(noFix) instanceof DashFragment);
        }
        MainActivity main = TestSupport.dashboard(LAT, LON);
        for (int i = 0; i < buttons.length; i++) {
            click(shown(main).getView(), buttons[i]);
            assertSame(screens[i], shown(main).getClass());
            // Popping returns to the dashboard, so the next button is clicked from there.
            main.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /** The nearest CANs are listed; pulling reloads them; a tapped row fills the search field. */
    @Test
    public void listsNearbyCans() throws Exception {
        MainActivity main = TestSupport.dashboard(LAT, LON);
        click(shown(main).getView(), R.id.commercialConversion);
        SurveyFragment survey = (SurveyFragment) shown(main);
        // Rows come from an asynchronous reply, so the test waits until the adapter is set and
        // rows are laid out.
        idleUntil(() -> survey.recList.getAdapter() != null && survey.recList.getChildCount() > 0);
        RecyclerView.Adapter<?> first = survey.recList.getAdapter();
        assertEquals(5, first.getItemCount());
        View row = survey.recList.getChildAt(1);
        assertEquals("010100102", ((TextView) row.findViewById(R.id.nearcannumber)).getText().toString());
        row.performClick();
        assertEquals("010100102", survey.can.getText().toString());

        survey.onRefresh();
        // Waiting for a different adapter object proves that a refresh replaces the list.
        idleUntil(() -> survey.recList.getAdapter() != first);
        assertEquals(5, survey.recList.getAdapter().getItemCount());

        // A refused reload stops the indicator and keeps the rows.
        TestSupport.stub.failing.put("/getGeoLocation", 500);
        // Setting the indicator on first means the wait below passes only if the failed reload
        // turns it off.
        survey.swip.setRefreshing(true);
        survey.onRefresh();
        idleUntil(() -> !survey.swip.isRefreshing());
        assertEquals(5, survey.recList.getAdapter().getItemCount());
    }

    @Test
    public void searchValidatesTheCan() throws Exception {
        MainActivity main = TestSupport.dashboard(LAT, LON);
        click(shown(main).getView(), R.id.commercialConversion);
        View search = shown(main).getView();
        // Three bad searches in turn: an eight-digit number, a CAN already noticed, and one the
        // server rejects. Each tapFor pairs the search with the message expected.
        type(search, R.id.editText2, "01010010");
        tapFor(search, R.id.searchBtn, "Invalid CAN Number");

        type(search, R.id.editText2, "010100107");
        tapFor(search, R.id.searchBtn, "Notice Already Generated. Cannot update");

        type(search, R.id.editText2, "999999999");
        tapFor(search, R.id.searchBtn, "Non Domestic/Invalid CAN Number");

        // The form's activity types don't come: submit asks for one.
        TestSupport.stub.failing.put("/getCommercialCategories", 500);
        type(search, R.id.editText2, "010100104");
        click(search, R.id.searchBtn);
        idleUntil(() -> shown(main) instanceof CanFragment);
        Fragment form = shown(main);
        // Lets the refused categories reply arrive before submit is tapped.
        TestSupport.idleAwhile();
        tapFor(form.getView(), R.id.submit, "Choose Commercial Activity");
        // "0" marks a first survey of the CAN, and the CAN field is locked against editing.
        assertEquals("0", form.getArguments().getString("flag"));
        assertEquals("M. Venkatesh", ((EditText) form.getView().findViewById(R.id.name)).getText().toString());
        assertEquals("DM", ((EditText) form.getView().findViewById(R.id.existing_category)).getText().toString());
        assertNull(((EditText) form.getView().findViewById(R.id.can)).getKeyListener());
    }

    /** Leaving the app, or turning it, while the CAN's details come neither crashes nor loses the form. */
    @Test
    public void opensTheFormAcrossLeaving() throws Exception {
        MainActivity main = TestSupport.dashboard(LAT, LON);
        click(shown(main).getView(), R.id.commercialConversion);
        askForDetails(main, "010100104");
        // Pauses and stops the app while the details are in flight; the form must still arrive and
        // resume.
        TestSupport.app.pause().stop();
        idleUntil(() -> shown(main) instanceof CanFragment);
        TestSupport.app.start().resume();
        assertTrue(shown(main).isResumed());

        main.getSupportFragmentManager().popBackStackImmediate();
        askForDetails(main, "010100104");
        // Recreating while details are requested must end on the search screen in the new
        // activity, without a crash.
        MainActivity turned = TestSupport.app.recreate().get();
        TestSupport.idleAwhile();
        assertTrue(shown(turned) instanceof SurveyFragment);
    }

    /** Searches the CAN and returns as soon as its details are asked for, before they come. */
    static void askForDetails(MainActivity main, String can) throws InterruptedException {
        View search = shown(main).getView();
        type(search, R.id.editText2, can);
        search.findViewById(R.id.searchBtn).performClick();
        Dialog validating = ShadowDialog.getLatestDialog();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time until the latest dialog is no longer the validating
        // one, which means the details were asked for. When the looper is idle it sleeps 10 ms so
        // that background replies can post. It gives up after 1000 turns.
        for (int wait = 0; ShadowDialog.getLatestDialog() == validating && wait < 1000; wait++) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
    }

    /** A filled form is uploaded with its photo; the CAN then asks before it is surveyed again. */
    @Test
    public void recordsTheConversion() throws Exception {
        // Granted up front so the form's permission check passes and the camera can open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = TestSupport.dashboard(LAT, LON);
        CanFragment form = openForm(main, "010100102");
        View v = form.getView();
        Spinner activityType = v.findViewById(R.id.spinner);
        idleUntil(() -> activityType.getAdapter() != null);
        Spinner nonDomestic = v.findViewById(R.id.commercial_activity_type_spinner);
        // Index 1 holds the single real category.
        assertEquals(2, nonDomestic.getAdapter().getCount());
        assertEquals("M3-MASC-Non Domestic", nonDomestic.getAdapter().getItem(1));

        // Each submit shows the first missing field's message, so the fields are filled in the
        // order the form validates them.
        tapFor(v, R.id.submit, "Choose Commercial Activity");
        activityType.setSelection(1);
        tapFor(v, R.id.submit, "Business Name Required");
        type(v, R.id.businessname, "Sai Tiffins");
        tapFor(v, R.id.submit, "Area of Commercial Activity Required");
        type(v, R.id.areaofcommerical, "250");
        tapFor(v, R.id.submit, "Choose Non Domestic category");
        nonDomestic.setSelection(1);
        tapFor(v, R.id.submit, "Please add atleast 1 Photo");

        TestSupport.takePhoto(main, v, R.id.addphoto);
        TestSupport.submitRefusedAndWithoutFix(main, v, R.id.submit, LAT, LON);
        // Counting first makes index before point at the report this submit sends.
        int before = TestSupport.stub.reports.size();
        tapFor(v, R.id.submit, "Data Recorded Successfully");
        Map<String, String> report = TestSupport.stub.reports.get(before);
        assertEquals("COMMERCIAL CONVERSION", report.get("report_type"));
        assertEquals("010100102", report.get("can"));
        // "Shop" is the activity type chosen by selecting index 1 above.
        assertEquals("Shop", report.get("type_of_commercial_activity"));
        assertEquals("M3-MASC-Non Domestic", report.get("commercial_category"));
        assertEquals("Sai Tiffins", report.get("business_name"));
        assertEquals(String.valueOf(LAT), report.get("location_latitude"));
        assertEquals("0", report.get("flag"));
        assertTrue(report.get("files").endsWith(".jpg"));
        assertTrue(shown(main) instanceof SurveyFragment);

        View search = shown(main).getView();
        type(search, R.id.editText2, "010100102");
        click(search, R.id.searchBtn);
        // After the upload, the same CAN asks before being surveyed again; answering yes reopens
        // the form with flag "1".
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Would you like to update it?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shown(main) instanceof CanFragment);
        assertEquals("1", shown(main).getArguments().getString("flag"));
    }

    /** The storage grant reaches the form, which opens the camera; photos show, open and go. */
    @Test
    public void takesShowsAndRemovesPhotos() throws Exception {
        MainActivity main = TestSupport.dashboard(LAT, LON);
        CanFragment form = openForm(main, "010100101");
        // 123 is Utility's storage request code, asked for as the form opened.
        assertEquals(123, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Feeding the grant to the activity checks that MainActivity forwards it to the form,
        // which then opens the camera.
        main.onRequestPermissionsResult(123, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("android.media.action.IMAGE_CAPTURE", shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        click(form.getView(), R.id.addphoto);
        assertEquals("android.media.action.IMAGE_CAPTURE", shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // A fresh dashboard, so the strip part starts with no photos.
        main = TestSupport.dashboard(LAT, LON);
        form = openForm(main, "010100101");
        View v = form.getView();
        TestSupport.takePhoto(main, v, R.id.addphoto);
        TestSupport.takePhoto(main, v, R.id.addphoto);
        RecyclerView strip = v.findViewById(R.id.my_recycler_view);
        // Lets the RecyclerView lay out its rows before they are counted.
        idleMain();
        assertEquals(2, strip.getChildCount());

        strip.getChildAt(0).findViewById(R.id.thumbnail).performClick();
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(form.selectedImages.get(0).getImagePath(), full.getStringExtra("imgURI"));
        // Robolectric's content resolver serves no files: the test hands Picasso the photo.
        String path = full.getStringExtra("imgURI");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(Uri.parse("file://" + path), new FileInputStream(path));
        FullScreenImageActivity image = Robolectric.buildActivity(FullScreenImageActivity.class, full).setup().get();
        TouchImageView zoom = image.findViewById(R.id.imgDisplay);
        idleUntil(() -> zoom.getDrawable() != null);
        // A 400 by 400 layout gives the view the size that fitScale assumes.
        zoom.layout(0, 0, 400, 400);
        // Fingers start 100 px apart and end 300 px apart, an overall factor of 3. The check needs
        // only more than 1.5 times the fitted scale.
        pinch(zoom, 50, 150);
        float[] values = new float[9];
        zoom.getImageMatrix().getValues(values);
        assertTrue(values[Matrix.MSCALE_X] > 1.5f * fitScale(zoom));

        strip.getChildAt(0).findViewById(R.id.remove).performClick();
        idleMain();
        // The form's own list shrank, which proves the adapter removes from the list it was
        // handed.
        assertEquals(1, form.selectedImages.size());
        assertEquals(1, strip.getAdapter().getItemCount());
    }

    /**
     * Smaller of the width and height ratios to the 400-pixel square; for example an 800 by 400
     * drawable gives min(0.5, 1.0) = 0.5.
     */
    static float fitScale(TouchImageView view) {
        return Math.min(400f / view.getDrawable().getIntrinsicWidth(), 400f / view.getDrawable().getIntrinsicHeight());
    }

    /** Two fingers from spread apart by `from` to `to` pixels. */
    static void pinch(View view, float from, float to) {
        // All events share down time t and are spaced 20 ms apart, with five moves between the
        // second finger's down and up.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        // Pointer index 1 in the action bits marks the second finger going down.
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from));
        for (int step = 1; step <= 5; step++) {
            // Spread is interpolated linearly; from 50 to 150, step 1 gives 70 and step 5 gives
            // 150.
            view.dispatchTouchEvent(twoFingers(t + step * 20, MotionEvent.ACTION_MOVE, from + (to - from) * step / 5));
        }
        view.dispatchTouchEvent(twoFingers(t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to));
    }

    /**
     * Two pointers with ids 0 and 1 on a horizontal line, centred on (200, 200) at x = 200 minus
     * and plus the spread.
     */
    static MotionEvent twoFingers(long time, int action, float spread) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            coords[i].x = 200 + (i == 0 ? -spread : spread);
            coords[i].y = 200;
        }
        return MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Goes from the dashboard through a search to the CAN form and waits until the form is shown.
     */
    static CanFragment openForm(MainActivity main, String can) throws InterruptedException {
        click(shown(main).getView(), R.id.commercialConversion);
        View search = shown(main).getView();
        type(search, R.id.editText2, can);
        click(search, R.id.searchBtn);
        idleUntil(() -> shown(main) instanceof CanFragment);
        return (CanFragment) shown(main);
    }
}
