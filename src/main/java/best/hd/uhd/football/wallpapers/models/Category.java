/*
 * Holds a category's id, name and description as strings, each with a getter and a setter. The
 * constructor assigns through the setters. Serializable allows instances to be placed in a Bundle.
 */
package best.hd.uhd.football.wallpapers.models;

import java.io.Serializable;

public class Category implements Serializable {
    private String id, name, description;


    public Category(String id, String name, String description){
        setId(id);
        setName(name);
        setDescription(description);
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

}
