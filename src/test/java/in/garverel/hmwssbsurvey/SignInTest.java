/*
 * Robolectric tests of signing in against the SurveyApiStub server. The login screen sends the
 * mobile number, and the server keeps a six-digit OTP for it in otps. The OTP screen, built from
 * the intent the login screen started, sends the code back and gets the user's name and access
 * code, which Prefrences stores. Other tests cover the OTP screen's refusals, filling the OTP from
 * an SMS broadcast, skipping login when details are already stored, and signing out from the
 * dashboard menu.
 */
package in.garverel.hmwssbsurvey;

import static in.garverel.hmwssbsurvey.TestSupport.SURVEYOR;
import static in.garverel.hmwssbsurvey.TestSupport.click;
import static in.garverel.hmwssbsurvey.TestSupport.tapFor;
import static in.garverel.hmwssbsurvey.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Telephony;
import android.view.View;
import android.widget.EditText;

import com.android.internal.telephony.GsmAlphabet;

import in.garverel.hmwssbsurvey.utils.Prefrences;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import surveyapi.SurveyApiStub;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The same instance TestSupport holds; startStub creates the server only once and returns it
     * on later calls.
     */
    SurveyApiStub stub;
    /**
     * Used both for Prefrences, which read and write through it, and for looking up system
     * services.
     */
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // The server must be running before any activity is built, because the sign-in screens
        // call it when tapped.
        stub = TestSupport.startStub();
    }

    /** Sends the number from the sign-in screen; the stand-in's OTP opens the dashboard. */
    @Test
    public void signsInWithTheOtpSent() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View screen = login.getWindow().getDecorView();
        // This number is not a surveyor in the server's data, so the PUT to sendOTP answers 404
        // and the not-registered toast is expected.
        type(screen, R.id.mobile_number, "9000000000");
        tapFor(screen, R.id.send_otp, "Mobile Number Not Registered");

        type(screen, R.id.mobile_number, SURVEYOR);
        click(screen, R.id.send_otp);
        // idleUntilStarted also drops intents started before the OTP screen, such as permission
        // requests.
        Intent otpScreen = TestSupport.idleUntilStarted(login, OTPActivity.class);
        // The number is stored before the OTP is checked, so the OTP screen can verify against it.
        assertEquals(SURVEYOR, Prefrences.getMobileNumber(context));

        // Building the OTP screen from the captured intent passes on whatever extras the login
        // screen put in it.
        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class, otpScreen).setup().get();
        View otpView = otp.getWindow().getDecorView();
        // The server removes an OTP once it matches, so this code signs in only once.
        type(otpView, R.id.otpverify, stub.otps.get(SURVEYOR));
        click(otpView, R.id.login);
        TestSupport.idleUntilStarted(otp, MainActivity.class);
        // The name comes from the server's surveyor record, while the access code is a random
        // UUID, so only its presence is checked.
        assertEquals("Ravi Kumar", Prefrences.getName(context));
        assertEquals(SURVEYOR, Prefrences.getMobileNumber(context));
        assertTrue(Prefrences.getAccessCode(context).length() > 0);

        // With details now stored, a newly built MainActivity opens straight on the dashboard.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestSupport.shown(main) instanceof DashFragment);
    }

    @Test
    public void refusesShortWrongAndOfflineOtp() throws Exception {
        // The screen is built without an intent, so the number it verifies is set in Prefrences
        // first.
        Prefrences.setMobileNumber(context, SURVEYOR);
        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class).setup().get();
        View screen = otp.getWindow().getDecorView();
        // Five digits are expected to get the invalid-OTP toast.
        type(screen, R.id.otpverify, "12345");
        tapFor(screen, R.id.login, "Invalid OTP, Please Check Again");

        // A six-digit code that does not match the stored OTP gets 401 from the server, and no
        // access code may be saved.
        type(screen, R.id.otpverify, "000000");
        tapFor(screen, R.id.login, "Unauthorized Access, This will be reported");
        assertNull(Prefrences.getAccessCode(context));

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity check fail, so the same code now gives the
        // offline toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tapFor(screen, R.id.login, "Oops :( Device might not be connected to Internet !");
    }

    /** An SMS that comes while the OTP screen is shown fills the OTP field. */
    @Test
    public void fillsOtpFromSms() throws Exception {
        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class).setup().get();
        // The screen must ask for RECEIVE_SMS as soon as it is set up, as the first permission of
        // its latest request.
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(otp).getLastRequestedPermission().requestedPermissions[0]);
        // The broadcast mirrors the platform's SMS_RECEIVED intent: a "pdus" array holding one
        // PDU, plus its "format", 3GPP, which matches the GSM PDU built below.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{deliverPdu("482913 is your OTP")})
                .putExtra("format", "3gpp");
        context.sendBroadcast(sms);
        // Running the main looper delivers the broadcast to the screen's receiver before the field
        // is read.
        TestSupport.idleMain();
        // The six digits must be taken out of the message text and put into the field.
        assertEquals("482913", ((EditText) otp.findViewById(R.id.otpverify)).getText().toString());
    }

    /** An SMS-DELIVER PDU from a short sender, in the GSM 7-bit alphabet. */
    static byte[] deliverPdu(String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(0x04); // sender: 4 digits,
        pdu.write(0x81); // unknown numbering
        pdu.write(0x21);
        pdu.write(0x43);
        pdu.write(0x00); // protocol
        pdu.write(0x00); // 7-bit alphabet
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x41, 0x21, 0x00, 0x00, 0x00}); // time stamp
        // stringToGsm7BitPacked gives the septet count as its first byte followed by the packed
        // text, which forms the user-data length and user data that end the PDU.
        pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(text));
        return pdu.toByteArray();
    }

    @Test
    public void staysSignedIn() {
        Prefrences.setUserDetails(context, "Ravi Kumar", SURVEYOR, "code");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With stored details, the login screen starts MainActivity during setup and finishes
        // itself.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void signsOut() throws Exception {
        // No location is needed here, so dashboard turns the GPS provider off.
        MainActivity main = TestSupport.dashboard(null, null);
        // The first menu item signs out, which must clear the access code and start the login
        // screen.
        shadowOf(main).clickMenuItem(0);
        assertNull(Prefrences.getAccessCode(context));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
