/*
 * Serializable base with a local id, an external id and a synced flag, each starting at 0. Only
 * the local id and the synced flag have setters; subclasses set external_id directly.
 */
package pl.Bo5.model.base;

import java.io.Serializable;

public class Base implements Serializable{
    private static final long serialVersionUID = 9026451622693759554L;
    protected int _id = 0;
    protected int external_id = 0;
    protected int synced = 0;

    public int get_id() {
        return _id;
    }
    public int getExternal_id() {
        return external_id;
    }
    public int getSynced() {
        return synced;
    }
    public void set_id(int id) {
        _id = id;
    }
    public void setSynced(int s) {
        synced = s;
    }

}
