/*
 * Builds the Retrofit SurveyApi on the first call and returns that same instance afterwards. Gson
 * converts the request and reply bodies.
 */
package in.garverel.hmwssbsurvey.service;

import android.os.Handler;
import android.os.Looper;

import in.garverel.hmwssbsurvey.utils.Constants;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's one SurveyApi. The system property "survey.api" points it at another server than
 * Constants.BASE_URL. Its callbacks run on the main thread, as the screens that they update need.
 */
public class GARVERELRestClient {

    private static SurveyApi surveyApi;

    public static SurveyApi getSurveyApi() {
        if (surveyApi == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("survey.api", Constants.BASE_URL))
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
            surveyApi = retrofit.create(SurveyApi.class);
        }
        return surveyApi;
    }
}
