/*
 * Read-only holder for one entry of the getCommercialCategories list; type stays null if absent.
 */
package in.garverel.hmwssbsurvey.model;

public class CommercialCategories {

    private String type;

    public String getType() {
        return type;
    }
}
