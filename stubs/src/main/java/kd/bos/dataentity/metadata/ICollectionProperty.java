// Stand-in for the platform's kd.bos.dataentity.metadata.ICollectionProperty: a property holding a collection of child rows.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty<T> extends IDataEntityProperty {
    IDataEntityType getItemType();
}
