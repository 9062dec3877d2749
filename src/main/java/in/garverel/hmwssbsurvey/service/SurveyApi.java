/*
 * Declares the Retrofit calls the survey app makes: OTP send and check, category lists, CAN
 * details, lookup by coordinates, notice and validation status for a CAN, and a multipart photo
 * upload. Each method returns an unstarted Call, which the caller must execute or enqueue, and the
 * converter configured on the Retrofit instance turns each reply into the named model class. Every
 * path begins with serverBase and a slash, so it resolves from the host root of the base URL.
 */
package in.garverel.hmwssbsurvey.service;

import in.garverel.hmwssbsurvey.model.CANResponse;
import in.garverel.hmwssbsurvey.model.Categories;
import in.garverel.hmwssbsurvey.model.CommercialCategories;
import in.garverel.hmwssbsurvey.model.GeoLocationResponse;
import in.garverel.hmwssbsurvey.model.NoticeCanResponse;
import in.garverel.hmwssbsurvey.model.OTPResponse;
import in.garverel.hmwssbsurvey.model.ValidationResponse;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

public interface SurveyApi {

    /**
     * Annotation values must be compile-time constants, so every path is a static final String
     * built by concatenation.
     */
    String serverBase = "/garverel-1.0";

    String sendOTP = serverBase + "/api/users";
    String verifyOTP = serverBase + "/api/sendOTP/users";
    String getCategoriesUrl = serverBase + "/api/getCategories";
    String commercialCategoriesUrl = serverBase + "/api/getCommercialCategories";
    String getFileUploadUrl = serverBase + "/api/files/upload";
    String getCan = serverBase + "/api/getCan/getData";
    String fileUploadUrl = serverBase + "/api/files/upload";
    String getGeoLocationUrl = serverBase + "/api/getGeoLocation";
    String getValidateCanUrl = serverBase + "/api/validateCan";
    String getNoticeStatusUrl = serverBase + "/api/getNoticeCan";

    /**
     * Both OTP calls use the verifyOTP path: this PUT sends only the number as id, while the GET
     * below also sends access_code.
     */
    @PUT(verifyOTP)
    Call<String> sendOTP(@Query("id") String mobileNumber);

    @GET(verifyOTP)
    Call<OTPResponse> verifyOTP(@Query("id") String mobileNumber, @Query("access_code") String otp);

    @GET(commercialCategoriesUrl)
    Call<List<CommercialCategories>> getCommercialCategories();

    @GET(getCategoriesUrl)
    Call<List<Categories>> getCategories();

    @GET(getCan)
    Call<CANResponse> getCanDetails(@Query("id") String can);

    @GET(getGeoLocationUrl)
    Call<List<GeoLocationResponse>> getGeoLocations(
            @Query("latitude") String latitude,
            @Query("longitude") String longitude);

    @GET(getNoticeStatusUrl)
    Call<NoticeCanResponse> getNoticeStatus(
            @Query("id") String can);
    @GET(getValidateCanUrl)
    Call<ValidationResponse> getValidateCan(
            @Query("id") String can);

    /**
     * Each map entry becomes one form part named by its key, and the caller builds every
     * RequestBody.
     */
    @Multipart
    @POST(getFileUploadUrl)
    Call<ResponseBody> uploadPhotosFromCan(@PartMap Map<String,RequestBody> params);
}
