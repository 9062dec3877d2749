/*
 * Holds the server root as scheme, host and port, with no trailing slash or path.
 */
package in.garverel.hmwssbsurvey.utils;

public class Constants {

    public static final String BASE_URL = "https://survey-api.example:8182";
}
