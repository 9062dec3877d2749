/*
 * Robolectric tests that fill in three report forms reached from the dashboard: a notice
 * acknowledgement, a sewerage survey and an illegal-connection report. Each form is sent to the
 * SurveyApiStub server that TestSupport holds. Each test taps submit with one field missing at a
 * time and waits for the matching toast, so its steps must follow the order in which the form
 * checks its fields. The shared submit helper first runs the refused-upload and no-location cases,
 * then the successful upload, and reads back the fields the server stored.
 */
package in.garverel.hmwssbsurvey;

import static in.garverel.hmwssbsurvey.TestSupport.click;
import static in.garverel.hmwssbsurvey.TestSupport.idleUntil;
import static in.garverel.hmwssbsurvey.TestSupport.shown;
import static in.garverel.hmwssbsurvey.TestSupport.tapFor;
import static in.garverel.hmwssbsurvey.TestSupport.stub;
import static in.garverel.hmwssbsurvey.TestSupport.takePhoto;
import static in.garverel.hmwssbsurvey.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    MainActivity main;

    @Before
    public void dashboard() throws Exception {
        // Granted before the dashboard activity is built, so the photo screens can write to
        // external storage from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The location 17.41, 78.495 is what submit expects in every report and passes back to
        // submitRefusedAndWithoutFix, so these numbers must change together.
        main = TestSupport.dashboard(17.41, 78.495);
    }

    /** Submits the shown form and returns the report that the stand-in kept. */
    Map<String, String> submit(View form, int button) throws InterruptedException {
        // Runs first, so the form reaches the real upload only after surviving a refused upload
        // and a tap with GPS off, with its values and photos unchanged.
        TestSupport.submitRefusedAndWithoutFix(main, form, button, 17.41, 78.495);
        // The server's reports list only grows and is shared by every test using the same stub, so
        // the new report sits at the old size; with two earlier uploads, before is 2 and the new
        // one is reports.get(2).
        int before = stub.reports.size();
        tapFor(form, button, "Data Recorded Successfully");
        // After a successful upload the form is gone, and either DashFragment or SurveyFragment is
        // accepted as the screen shown next.
        assertTrue(shown(main) instanceof DashFragment || shown(main) instanceof SurveyFragment);
        Map<String, String> report = stub.reports.get(before);
        // The server keeps text parts as strings, so the location is compared as the decimal text
        // of the doubles given to dashboard.
        assertEquals("17.41", report.get("location_latitude"));
        assertEquals("78.495", report.get("location_longitude"));
        assertEquals(TestSupport.SURVEYOR, report.get("submitted_by_mobile"));
        return report;
    }

    @Test
    public void acknowledgesANotice() throws Exception {
        // The acknowledgement tile opens the search screen with searchBtn hidden, so noticeBtn is
        // the only way to search.
        click(shown(main).getView(), R.id.noticeAcknowledge);
        View search = shown(main).getView();
        assertEquals(View.GONE, search.findViewById(R.id.searchBtn).getVisibility());
        // Three numbers are tried in turn: one the test expects to be rejected as invalid, one for
        // which it expects no notice yet, and one that leads to the notice form.
        type(search, R.id.editText2, "NT202");
        tapFor(search, R.id.noticeBtn, "Invalid CAN/Notice Number");
        type(search, R.id.editText2, "010100101");
        tapFor(search, R.id.noticeBtn, "Invalid CAN/ Notice Not Yet Generated");
        type(search, R.id.editText2, "NT2026001");
        // The accepted number needs a server round trip, so the test idles until the notice form
        // replaces the search screen instead of waiting for a toast.
        click(search, R.id.noticeBtn);
        idleUntil(() -> shown(main) instanceof NoticeFragment);

        View form = shown(main).getView();
        EditText notice = form.findViewById(R.id.editText18);
        assertEquals("NT2026001", notice.getText().toString());
        // A null key listener means the notice number carried over from the search cannot be
        // edited on the form.
        assertNull(notice.getKeyListener());
        tapFor(form, R.id.button6, "Please Enter Remarks");
        type(form, R.id.editText19, "Owner signed the notice");
        tapFor(form, R.id.button6, "Please add atleast 1 Photo");
        // A photo that can't be written is not kept.
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempFile("full", "").resolve("sd"));
        // Resolving "sd" under a regular temporary file gives a storage directory whose parent is
        // a file, so nothing can be created there and selectedImages stays empty.
        takePhoto(main, form, R.id.button7);
        assertEquals(0, ((NoticeFragment) shown(main)).selectedImages.size());
        // A fresh temporary directory makes storage writable again for the photo that is kept.
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sd"));
        takePhoto(main, form, R.id.button7);
        // With one photo held, a further tap on the photo button is expected to give the one-photo
        // limit toast.
        tapFor(form, R.id.button7, "You can capture maximum of 1 photo only");

        Map<String, String> report = submit(form, R.id.button6);
        assertEquals("NOTICES", report.get("report_type"));
        assertEquals("NT2026001", report.get("can"));
        assertEquals("Owner signed the notice", report.get("remarks"));
        // files holds the saved photo names joined by commas, so one name stands for the single
        // photo uploaded.
        assertEquals(1, report.get("files").split(",").length);
    }

    @Test
    public void surveysSewerage() throws Exception {
        // Without the categories, submit asks for the form's values.
        stub.failing.put("/getCategories", 500);
        click(shown(main).getView(), R.id.severageConversion);
        // With /getCategories answering 500 the failure changes nothing on screen, so there is
        // nothing to wait for; idleAwhile lets the answer arrive, and submit must still start with
        // the owner name check.
        TestSupport.idleAwhile();
        tapFor(shown(main).getView(), R.id.nocansubmit, "Owner/Contact Name Required");
        // Back to the dashboard, so the form can be opened again once the server answers normally.
        main.getSupportFragmentManager().popBackStackImmediate();
        stub.failing.clear();

        click(shown(main).getView(), R.id.severageConversion);
        View form = shown(main).getView();
        Spinner entity = form.findViewById(R.id.spinner);
        // The spinner gets its adapter only after the categories arrive, which marks the form as
        // ready.
        idleUntil(() -> entity.getAdapter() != null);
        // Entity 1 shows the beds field, while entity 2 hides it and shows the rooms field;
        // idleMain runs the selection listener before each check.
        entity.setSelection(1);
        TestSupport.idleMain();
        assertEquals(View.VISIBLE, form.findViewById(R.id.no_of_beds).getVisibility());
        entity.setSelection(2);
        TestSupport.idleMain();
        assertEquals(View.GONE, form.findViewById(R.id.no_of_beds).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.no_of_rooms).getVisibility());

        // Back to the first entry, so the entity check is reached during the sequence below.
        entity.setSelection(0);
        // Each row is the toast expected on the next submit tap, then the view id name to fill and
        // its value; rows without an id are handled by the loop. The mobile row appears twice: the
        // five-digit number is expected to get the same message before the ten-digit one passes.
        String[][] steps = {{"Owner/Contact Name Required", "ownername", "S. Reddy"},
                {"Business Name Required", "bizName", "Hotel Sitara"}, {"Address Required", "address", "2-1-5, Kavadiguda"},
                {"Mobile Number Must be 10 Digits", "ownermobileno", "98480"}, {"Mobile Number Must be 10 Digits", "ownermobileno", "9848012345"},
                {"Choose Commercial Entity", null, null}, {"Number of Rooms Required", "no_of_rooms", "40"},
                {"Plinth Area Required", "businessplintharea", "5200"}, {"Please add atleast 1 Photo", null, null}};
        // Each tap must fail on exactly the field the earlier rows have not yet filled, and the
        // last row's photo leaves the form complete for submit.
        for (String[] step : steps) {
            tapFor(form, R.id.nocansubmit, step[0]);
            if (step[1] != null) {
                // The id is looked up by its name from the row, in the app's package resources.
                type(form, form.getResources().getIdentifier(step[1], "id", main.getPackageName()), step[2]);
            } else if (step[0].startsWith("Choose")) {
                // Entity 2 is the one that shows the rooms field, which the next row fills.
                entity.setSelection(2);
            } else {
                takePhoto(main, form, R.id.button7);
            }
        }
        Map<String, String> report = submit(form, R.id.nocansubmit);
        assertEquals("SEWERAGE", report.get("report_type"));
        // type_of_commercial_activity holds the spinner entry at index 2, and the plinth area
        // arrives as area_of_commercial_activity.
        assertEquals("Hotels and Lodges", report.get("type_of_commercial_activity"));
        assertEquals("40", report.get("no_of_rooms"));
        assertEquals("9848012345", report.get("mobile_number"));
        assertEquals("5200", report.get("area_of_commercial_activity"));
    }

    @Test
    public void reportsAnIllegalConnection() throws Exception {
        click(shown(main).getView(), R.id.illegalConnection);
        View form = shown(main).getView();
        tapFor(form, R.id.submit, "Address Required");
        type(form, R.id.address, "3-4-12, Gandhinagar");
        tapFor(form, R.id.submit, "Please Enter Remarks");
        type(form, R.id.remarks, "Line tapped before the meter");
        tapFor(form, R.id.submit, "Please add atleast 1 Photo");
        takePhoto(main, form, R.id.addphoto);
        // Two captures are made, so the report must list two file names.
        takePhoto(main, form, R.id.addphoto);

        Map<String, String> report = submit(form, R.id.submit);
        assertEquals("ILLEGAL CONNECTION", report.get("report_type"));
        assertEquals("3-4-12, Gandhinagar", report.get("address"));
        assertEquals("Line tapped before the meter", report.get("remarks"));
        assertEquals(2, report.get("files").split(",").length);
    }
}
