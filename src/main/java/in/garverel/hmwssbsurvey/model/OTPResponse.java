/*
 * Data holder for the OTP reply, filled by Gson from the fields name, mobile_NO and access_CODE
 * and read only through getters.
 */
package in.garverel.hmwssbsurvey.model;

public class OTPResponse {

    private String name;
    private String mobile_NO;
    private String access_CODE;

    public String getName() {
        return name;
    }

    public String getMobile_NO() {
        return mobile_NO;
    }

    public String getAccess_CODE() {
        return access_CODE;
    }
}
