// Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityType: the type of a data entity (name, table alias, properties).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    String getAlias();

    LocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    String getDBRouteKey();

    Object createInstance();
}
