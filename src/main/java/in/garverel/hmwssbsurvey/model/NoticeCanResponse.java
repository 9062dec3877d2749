/*
 * Wraps the single CAN that getNoticeStatus returns, which is null if the reply lacks it.
 */
package in.garverel.hmwssbsurvey.model;

public class NoticeCanResponse {

    String can;


    public String getCan() {
        return can;
    }

    public void setCan(String can) {
        this.can = can;
    }
}
