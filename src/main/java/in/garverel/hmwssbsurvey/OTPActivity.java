/*
 * Verifies a one-time code of six or more characters for the mobile number kept in preferences. On
 * success it stores the returned name, mobile number and access code, then opens MainActivity. A
 * receiver is registered in onResume and removed in onPause. While registered, it passes each
 * incoming SMS body to recivedSms, which fills the code field with the message's digits. The login
 * tap checks length and connectivity, shows a blocking dialog and enqueues the verify call, and
 * that call's callbacks dismiss the dialog.
 */
package in.garverel.hmwssbsurvey;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.telephony.SmsMessage;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import in.garverel.hmwssbsurvey.model.OTPResponse;
import in.garverel.hmwssbsurvey.service.GARVERELRestClient;
import in.garverel.hmwssbsurvey.utils.ConnectionDetector;
import in.garverel.hmwssbsurvey.utils.Prefrences;

import retrofit2.Call;
import retrofit2.Response;

public class OTPActivity extends AppCompatActivity{
    EditText access_code;
    AppCompatButton login;
    Dialog LoadingDialog;

    /**
     * Hands each incoming SMS to recivedSms while this screen is shown.
     */
    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getMessagesFromIntent can return several parts of one long SMS; each part overwrites
            // the field, so the digits of the last part remain.
            for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                recivedSms(sms.getMessageBody());
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so SMS are caught only while this screen is
        // resumed.
        registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(smsReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only looks the code field up again; nothing is written to outState.
        access_code = findViewById(R.id.otpverify);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        access_code = findViewById(R.id.otpverify);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("GARVEREL");
        actionBar.setSubtitle(Html.fromHtml("<font color='#FFFFFF'>Survey</font>"));

        access_code = findViewById(R.id.otpverify);
        login = findViewById(R.id.login);
        // Asks for RECEIVE_SMS with request code 1, and this class does not handle the answer;
        // without the grant no SMS reaches smsReceiver, and the code has to be typed.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, 1);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the length is checked, so five characters get the toast, while any six or
                // more, digits or not, are sent.
                int length = access_code != null ? access_code.getText().length() : 0;
                if (length < 6) {
                    Toast.makeText(OTPActivity.this, "Invalid OTP, Please Check Again", Toast.LENGTH_SHORT).show();
                } else {
                    if (ConnectionDetector.isConnectingToInternet(OTPActivity.this)) {
                        showLoadingDialog();
                        String phoneNumber = Prefrences.getMobileNumber(OTPActivity.this);

                        System.out.println(phoneNumber);

                        Call<OTPResponse> call = GARVERELRestClient.getSurveyApi().verifyOTP(phoneNumber,access_code.getText().toString() );

                        call.enqueue(new retrofit2.Callback<OTPResponse>() {
                            @Override
                            public void onResponse(Call<OTPResponse> call, Response<OTPResponse> response) {
                                System.out.println(response);
                                // Only status 200 counts as verified; any other code, including
                                // other 2xx codes, shows the unauthorized toast.
                                if (response.code()==200) {
                                    // The body's name, mobile and access code are stored before
                                    // MainActivity starts; finish() removes this screen, so Back
                                    // does not return to it.
                                    Prefrences.setUserDetails(OTPActivity.this,response.body().getName(),response.body().getMobile_NO(),response.body().getAccess_CODE());
                                    LoadingDialog.dismiss();
                                    Toast.makeText(OTPActivity.this, "OTP Verified", Toast.LENGTH_SHORT).show();
                                    Intent i = new Intent(OTPActivity.this, MainActivity.class);
                                    startActivity(i);
                                    finish();
                                } else {
                                    LoadingDialog.dismiss();
                                    Toast.makeText(OTPActivity.this, "Unauthorized Access, This will be reported", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<OTPResponse> call, Throwable t) {
                                // Covers transport errors and responses that could not be
                                // converted to OTPResponse.
                                LoadingDialog.dismiss();
                                Toast.makeText(OTPActivity.this, "Network Error, Please Check Your Internet Connection", Toast.LENGTH_SHORT).show();
                                System.out.println(t);
                            }
                        });

                    } else {
                        Toast toast = Toast.makeText(OTPActivity.this, "Oops :( Device might not be connected to Internet !", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        });

    }

    /**
     * Removes every non-digit from the message, so "Your OTP is 123456." becomes 123456, and a
     * message with other numbers yields them all run together. Exceptions, such as from a null
     * body, are caught and ignored, leaving the field unchanged.
     */
    public void recivedSms(String message) {
        try {
            EditText access_code = findViewById(R.id.otpverify);
            String str = message.replaceAll("\\D+", "");
            access_code.setText(str);

        } catch (Exception e) {
        }
    }

    /**
     * Creates a new non-cancellable, untitled, transparent dialog on each call and keeps it in
     * LoadingDialog so that the callbacks can dismiss it.
     */
    public void showLoadingDialog() {
        LoadingDialog = new Dialog(this);
        LoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LoadingDialog.setContentView(R.layout.loading_dialog);
        LoadingDialog.getWindow().setLayout(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        LoadingDialog.setCancelable(false);
        LoadingDialog.setCanceledOnTouchOutside(false);
        LoadingDialog.show();
    }
}
