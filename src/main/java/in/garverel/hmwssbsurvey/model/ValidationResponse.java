package in.garverel.hmwssbsurvey.model;

public class ValidationResponse {

    String notice_GENERATED_FLAG;

    public String getNOTICE_GENREATED_FLAG() {
        return notice_GENERATED_FLAG;
    }

    public void setNOTICE_GENREATED_FLAG(String NOTICE_GENREATED_FLAG) {
        this.notice_GENERATED_FLAG = NOTICE_GENREATED_FLAG;
    }
}
