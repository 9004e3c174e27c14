/*
 * Hook that receives the version-matching parameter map, the form model and the row index; because
 * it returns nothing, any change has to be made in the map itself.
 */
package kd.bd.mpdm.business.manuversion;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 工单自动匹配生产版本的扩展点：可在参数发送前读取或改写匹配参数。
 */
public interface IAutoSetManuVersionParamExt {

    void setManuVersionParam(Map<String, Object> param, IDataModel model, int rowIndex);
}
