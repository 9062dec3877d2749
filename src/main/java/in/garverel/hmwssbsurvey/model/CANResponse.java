/*
 * Carries the record the server returns for one CAN lookup through SurveyApi.getCanDetails. It is
 * a plain holder with a getter and setter for each field and no logic of its own. Every value is
 * kept as a String exactly as received, including coordinates, counts and areas, so any parsing or
 * range check falls to the code that reads it. Fields missing from the response stay null, and
 * nothing here keeps one field consistent with another.
 */
package in.garverel.hmwssbsurvey.model;

public class CANResponse {

    private String sectioncode;

    private String spmobileno;

    private String adress;

    private String psize;

    private String divisioncode;

    /**
     * The CAN this record describes, the same kind of value that getNoticeStatus and
     * getValidateCan send as their id query.
     */
    private String can;

    private String noofflatsformsb;

    private String sectionname;

    private String docketcode;

    private String meterno;

    /**
     * Latitude and longitude are text, not numbers, so parse them before doing any geometry and
     * expect null when the server leaves them out.
     */
    private String latitude;

    private String name;

    private String rbstcategoryid;
    /**
     * The area is held as text like every other field here, so it keeps whatever format the server
     * sends.
     */
    private String plintharea;

    private String longitude;

    public String getDivisioncode() {
        return divisioncode;
    }

    public void setDivisioncode(String divisioncode) {
        this.divisioncode = divisioncode;
    }

    public String getCan() {
        return can;
    }

    public void setCan(String can) {
        this.can = can;
    }

    public String getRbstcategoryid() {
        return rbstcategoryid;
    }

    public void setRbstcategoryid(String rbstcategoryid) {
        this.rbstcategoryid = rbstcategoryid;
    }

    public String getSectioncode ()
    {
        return sectioncode;
    }

    public void setSectioncode (String sectioncode)
    {
        this.sectioncode = sectioncode;
    }

    public String getSectionname ()
    {
        return sectionname;
    }

    public void setSectionname (String sectionname)
    {
        this.sectionname = sectionname;
    }


    public String getDocketcode ()
    {
        return docketcode;
    }

    public void setDocketcode (String docketcode)
    {
        this.docketcode = docketcode;
    }

    public String getName ()
    {
        return name;
    }

    public void setName (String name)
    {
        this.name = name;
    }

    public String getSpmobileno ()
    {
        return spmobileno;
    }

    public void setSpmobileno (String spmobileno)
    {
        this.spmobileno = spmobileno;
    }
    public String getAdress ()
    {
        return adress;
    }

    public void setAdress (String adress)
    {
        this.adress = adress;
    }

    public String getMeterno ()
    {
        return meterno;
    }

    public void setMeterno (String meterno)
    {
        this.meterno = meterno;
    }

    public String getPsize ()
    {
        return psize;
    }

    public void setPsize (String psize)
    {
        this.psize = psize;
    }

    public String getNoofflatsformsb ()
    {
        return noofflatsformsb;
    }

    public void setNoofflatsformsb (String noofflatsformsb)
    {
        this.noofflatsformsb = noofflatsformsb;
    }

    public String getLatitude ()
    {
        return latitude;
    }

    public void setLatitude (String latitude)
    {
        this.latitude = latitude;
    }

    public String getLongitude ()
    {
        return longitude;
    }

    public void setLongitude (String longitude)
    {
        this.longitude = longitude;
    }


    public String getPlintharea() {
        return plintharea;
    }

    public void setPlintharea(String plintharea) {
        this.plintharea = plintharea;
    }
}
