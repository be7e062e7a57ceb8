/*
 * Court record adding a short name and a full name to Base's ids. The constructor sets both ids
 * and both names and leaves synced at 0.
 */
package pl.Bo5.model.base;

import java.io.Serializable;

public class Court extends Base implements Serializable {
    private static final long serialVersionUID = 8241896003129555694L;
    private String name;
    private String full_name;

    public String getName() { return name; }
    public String getFullName() {
        return full_name;
    }

    public Court(int _id,int external_id, String name, String full_name) {
        this._id            = _id;
        this.external_id    = external_id;
        this.name           = name;
        this.full_name      = full_name;
    }
}
