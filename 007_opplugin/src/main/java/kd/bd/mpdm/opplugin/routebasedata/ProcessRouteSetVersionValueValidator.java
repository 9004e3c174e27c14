/*
 * Never adds an error message; it only changes data, writing the selected version's name onto each
 * route.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 工艺路线版本赋值：在其他校验之前，按所选的工艺路线版本（routeversion）填写版本文本（version）；未选版本时保留原值
 */
public class ProcessRouteSetVersionValueValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject route = dataEntity.getDataEntity();
            DynamicObject routeVersion = route.getDynamicObject("routeversion");
            if (routeVersion != null) {
                route.set("version", routeVersion.getString("name"));
            }
        }
    }
}
