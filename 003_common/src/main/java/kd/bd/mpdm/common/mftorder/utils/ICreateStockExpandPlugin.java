package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生成组件清单的扩展插件：由扩展配置的 classpath 创建，给计划展开生成的组件分录赋值
 */
public interface ICreateStockExpandPlugin {

    /**
     * @param stockEntry 组件清单分录
     * @param childStock 计划订单下推得到的子项组件清单
     */
    void setStockEntryByChild(DynamicObject stockEntry, DynamicObject childStock);
}
