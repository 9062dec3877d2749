/*
 * Read-only pair of property type and category; with no setters, only the getCategories response
 * converter fills it.
 */
package in.garverel.hmwssbsurvey.model;

public class Categories {

    private String propertyType;
    private String category;

    public String getPropertyType() {
        return propertyType;
    }

    public String getCategory() {
        return category;
    }
}
