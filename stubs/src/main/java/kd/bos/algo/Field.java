// Stand-in for the platform's kd.bos.algo.Field: one column of a RowMeta (name, alias, type).
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String alias;
    private DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.alias = name;
        this.dataType = dataType == null ? DataType.AnyType : dataType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Field copy() {
        Field field = new Field(name, dataType);
        field.alias = alias;
        return field;
    }

    /** The field's name: callers parse Arrays.toString(getFields()) back into a select list. */
    @Override
    public String toString() {
        return name;
    }
}
