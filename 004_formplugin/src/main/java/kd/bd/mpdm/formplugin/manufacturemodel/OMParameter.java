package kd.bd.mpdm.formplugin.manufacturemodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * 统一参数对象: default values of the production transaction type's fields, and the filter of the
 * conversion rules that the auto make method allows.
 */
public class OMParameter {

    private static final String ENTITY = "mpdm_transactproduct";

    /**
     * 字段的默认值，取自生产事务类型的元数据
     */
    public Object getDefaultValue(String key) {
        IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(ENTITY).findProperty(key);
        return prop instanceof DynamicProperty ? ((DynamicProperty) prop).getDefaultValue() : null;
    }

    /**
     * 自动生单方式对应的转换规则过滤：A 生成采购申请单，B 生成委外采购订单
     */
    public QFilter getAutoMakeBillTypeQfilter(String purBillMakeMethod) {
        String target;
        if ("A".equals(purBillMakeMethod)) {
            target = "pm_purapplybill";
        } else if ("B".equals(purBillMakeMethod)) {
            target = "pm_om_purorderbill";
        } else {
            return null;
        }
        return new QFilter("targetentitynumber", "=", target);
    }
}
