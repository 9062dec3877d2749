/*
 * Robolectric test. It checks that the package's launch intent targets LoginActivity and that,
 * with no stored access code, the sign-in screen appears with its "Send OTP" button. It prints the
 * server address, the action bar title and every visible text view with its hint.
 */
package in.garverel.hmwssbsurvey;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.garverel.hmwssbsurvey.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The launcher opens the sign-in screen; its text is printed, so this also shows the start. */
    @Test
    public void appStartsOnSignInScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() drives the activity through create, start and resume, so the layout is inflated
        // before it is inspected.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        // Reads the same property and default as GARVERELRestClient, so the printout shows the
        // server the app's calls would use.
        StringBuilder screen = new StringBuilder("Survey API: " + System.getProperty("survey.api", Constants.BASE_URL)
                + "\nTitle: " + activity.getSupportActionBar().getTitle() + "\n");
        describe(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);
        assertEquals("Send OTP", ((TextView) activity.findViewById(R.id.send_otp)).getText().toString());
    }

    /**
     * Depth-first walk that appends "ClassName: text [hint]" for each shown TextView. It descends
     * into every ViewGroup, but isShown checks all ancestors, so nothing under a hidden group is
     * printed.
     */
    static void describe(View view, StringBuilder screen) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            screen.append(view.getClass().getSimpleName()).append(": ").append(text.getText())
                    .append(text.getHint() != null ? " [" + text.getHint() + "]" : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
