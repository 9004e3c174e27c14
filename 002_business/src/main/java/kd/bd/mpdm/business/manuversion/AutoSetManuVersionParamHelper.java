/*
 * Builds a PluginProxy for IAutoSetManuVersionParamExt under the extension key
 * MPDM_AUTOSETMANUVERSIONPARAM_EXT. The proxy is given an empty default implementation, which
 * leaves the parameter map untouched.
 */
package kd.bd.mpdm.business.manuversion;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;

/**
 * 生产版本匹配参数扩展点（MPDM_AUTOSETMANUVERSIONPARAM_EXT）的代理，默认实现不改参数。
 */
public class AutoSetManuVersionParamHelper {

    public static PluginProxy<IAutoSetManuVersionParamExt> genExtPluginxy() {
        // The default ignores param, model and rowIndex.
        IAutoSetManuVersionParamExt defaultExt = new IAutoSetManuVersionParamExt() {
            @Override
            public void setManuVersionParam(Map<String, Object> param, IDataModel model, int rowIndex) {
            }
        };
        return PluginProxy.create(defaultExt, IAutoSetManuVersionParamExt.class, "MPDM_AUTOSETMANUVERSIONPARAM_EXT", null);
    }
}
