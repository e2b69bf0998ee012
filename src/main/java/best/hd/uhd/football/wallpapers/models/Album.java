/*
 * Holds one wallpaper entry as four strings: id, category name, view count and uhd value. It is
 * Serializable, so a list of albums can be put in an Intent bundle. Only id and uhd have getters.
 */
package best.hd.uhd.football.wallpapers.models;

import java.io.Serializable;

public class Album implements Serializable {
    private String id, viewCount, uhd, categoryName;


    /**
     * The parameter order is id, categoryName, viewCount, uhd. Callers that pass the view count
     * third must keep that order.
     */
    public Album(String id, String categoryName, String viewCount, String uhd){
        setId(id);
        setCategoryName(categoryName);
        setUhd(uhd);
        setViewCount(viewCount);
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public String getUhd() {
        return uhd;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setUhd(String uhd) {
        this.uhd = uhd;
    }

    public void setViewCount(String viewCount) {
        this.viewCount = viewCount;
    }
}
