package at.jst.fireyak.ofm_info_window;

import android.graphics.Bitmap;

/**
 * One Flickr photo of a water point, filled by ImageGrabber: date taken, description, the url of
 * the large size and the medium-size bitmap.
 */
public class ImageList {

    private String date;
    private String description;
    private String url;
    private Bitmap image;

    public void setDate(String date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
