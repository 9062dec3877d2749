/*
 * Holds the notice flag that getValidateCan returns; the field name is lower-case
 * notice_GENERATED_FLAG while the accessors use the upper-case name.
 */
package in.garverel.hmwssbsurvey.model;

public class ValidationResponse {

    String notice_GENERATED_FLAG;

    public String getNOTICE_GENERATED_FLAG() {
        return notice_GENERATED_FLAG;
    }

    public void setNOTICE_GENERATED_FLAG(String NOTICE_GENERATED_FLAG) {
        this.notice_GENERATED_FLAG = NOTICE_GENERATED_FLAG;
    }
}
