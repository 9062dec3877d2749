/*
 * One entry of the list that getGeoLocations returns for a coordinate pair, holding a CAN, name,
 * address, mobile number, division and dist as text. It has getters only, so the response
 * converter alone fills it.
 */
package in.garverel.hmwssbsurvey.model;

public class GeoLocationResponse {

    private String divisioncode;
    private String dist;
    private String adress;
    private String name;
    private String can;
    private String spmobileno;

    public String getSpmobileno() {
        return spmobileno;
    }

    public String getName() {
        return name;
    }

    public String getAdress() {
        return adress;
    }

    public String getCan() {
        return can;
    }

    public String getDivisioncode() {
        return divisioncode;
    }

    public String getDist() {
        return dist;
    }
}
