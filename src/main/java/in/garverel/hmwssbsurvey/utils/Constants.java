package in.garverel.hmwssbsurvey.utils;

public class Constants {

    public static final String BASE_URL = "http://survey-api.example:8182";
}
