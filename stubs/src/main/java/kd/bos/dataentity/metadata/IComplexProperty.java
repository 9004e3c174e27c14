// Stand-in for the platform's kd.bos.dataentity.metadata.IComplexProperty: a property referring to one object of another type.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
    IDataEntityType getComplexType();
}
