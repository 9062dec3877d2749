/*
 * Pairs a CAN with an image path; canId has no setter, so it stays null unless set reflectively.
 */
package in.garverel.hmwssbsurvey.model;

public class SelectedImages {
    private String canId;
    private String imagePath;

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getCanId() {
        return canId;
    }

    public String getImagePath() {
        return imagePath;
    }
}
