package kd.bos.dataentity.entity;

/**
 * The primary keys read from one table for a data entity, and whether they are loaded.
 */
public class PkSnapshot {
    public String TableName;
    public Object[] Oids;
    private boolean loaded;

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
