/*
 * First screen of the app. When an access code is already stored, it goes straight to
 * MainActivity. Otherwise it sends the typed mobile number to sendOTP. On HTTP 200 it saves the
 * number in Prefrences and opens OTPActivity, finishing itself so Back does not return here. Any
 * other status is shown as an unregistered number, and a transport failure as a network error.
 */
package in.garverel.hmwssbsurvey;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import in.garverel.hmwssbsurvey.service.GARVERELRestClient;
import in.garverel.hmwssbsurvey.utils.Prefrences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The start: asks the server to send an OTP to the mobile number, then hands on to OTPActivity.
 * A surveyor who holds an access code goes straight to MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Prefrences.getAccessCode(this) != null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            // Returning right after finish skips building the layout for an activity that is
            // already closing.
            return;
        }
        setContentView(R.layout.activity_login);
        final EditText mobile = findViewById(R.id.mobile_number);
        findViewById(R.id.send_otp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is sent exactly as typed, with no check, so an empty field is sent
                // too.
                final String mobileNumber = mobile.getText().toString();
                GARVERELRestClient.getSurveyApi().sendOTP(mobileNumber).enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // Only exactly 200 counts as success; any other status, even another 2xx,
                        // shows the unregistered message. The saved number is what the report
                        // forms later send as submitted_by_mobile.
                        if (response.code() == 200) {
                            Prefrences.setMobileNumber(LoginActivity.this, mobileNumber);
                            startActivity(new Intent(LoginActivity.this, OTPActivity.class));
                            finish();
                        } else {
                            Toast.makeText(LoginActivity.this, "Mobile Number Not Registered", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Toast.makeText(LoginActivity.this, "Network Error, Please Check Your Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
