package in.garverel.hmwssbsurvey.service;

import in.garverel.hmwssbsurvey.utils.Constants;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's one SurveyApi. The system property "survey.api" points it at another server than
 * Constants.BASE_URL.
 */
public class GARVERELRestClient {

    private static SurveyApi surveyApi;

    public static SurveyApi getSurveyApi() {
        if (surveyApi == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("survey.api", Constants.BASE_URL))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            surveyApi = retrofit.create(SurveyApi.class);
        }
        return surveyApi;
    }
}
