// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObjectCollection: the rows of an entry (a list that knows its row type and parent).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType dt;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType dt, Object parent) {
        this.dt = dt;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType dt, Object parent, List<DynamicObject> rows) {
        this(dt, parent);
        if (rows != null) {
            addAll(rows);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return dt;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public int getRowCount() {
        return size();
    }

    /** Adds a new row of the entry's type, with its parent and sequence number set. */
    public DynamicObject addNew() {
        if (dt == null) {
            dt = new DynamicObjectType("entry");
        }
        DynamicObject row = new DynamicObject(dt);
        row.set("seq", size() + 1);
        add(row);
        return row;
    }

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
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            adopt(row);
        }
        return super.addAll(rows);
    }

    private void adopt(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
    }
}
