package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The rows of one entry (or of a collection property) of their owner. It may hold one page of the
 * rows: element 0 is then the row at startRowIndex, and rowCount is the count of all rows.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private transient DynamicObjectType dynamicObjectType;
    private transient Object parent;
    private int startRowIndex;
    private int rowCount;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        this.dynamicObjectType = dynamicObjectType;
        this.parent = parent;
    }

    /**
     * A row added to the collection gets its owner as parent.
     */
    @Override
    public boolean add(DynamicObject row) {
        adopt(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row);
        super.add(index, row);
    }

    @Override
    public DynamicObject set(int index, DynamicObject row) {
        adopt(row);
        return super.set(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(this::adopt);
        return super.addAll(rows);
    }

    private void adopt(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public Object getParent() {
        return parent;
    }

    /**
     * The root of the owners' chain.
     */
    public DynamicObject getRootEntity() {
        Object root = parent;
        while (root instanceof DynamicObject && ((DynamicObject) root).getParent() instanceof DynamicObject) {
            root = ((DynamicObject) root).getParent();
        }
        return (DynamicObject) root;
    }

    public int getStartRowIndex() {
        return startRowIndex;
    }

    public void setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }

    /**
     * The count of all rows: the rows held, or more when only a page of them is held.
     */
    public int getRowCount() {
        return Math.max(rowCount, size());
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }
}
