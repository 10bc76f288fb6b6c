/*
 * One row of the info list: a label (title) and its value text, read by Poi_Info_Adapter when it
 * fills the row's two TextViews.
 */
package at.jst.fireyak.ofm_info_window;

public class Poi_Info {
    // TODO: Fill this class if more Information´s needed

    String hydrant_info_name;
    String hydrant_info;

    public Poi_Info(String hydrant_info_name, String hydrant_info) {
        this.hydrant_info_name = hydrant_info_name;
        this.hydrant_info = hydrant_info;
    }

    public String getTitle() {
        return hydrant_info_name;
    }

    public void setTitle(String hydrant_info_name) {
        this.hydrant_info_name = hydrant_info_name;
    }

    public String getInfo() {
        return hydrant_info;
    }

    public void setInfo(String hydrant_info) {
        this.hydrant_info = hydrant_info;
    }
}
