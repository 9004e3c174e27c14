// Stand-in for the platform's kd.bos.mvc.bill.BillModel: the model of a bill form (see AbstractFormDataModel).
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;

public class BillModel extends AbstractFormDataModel implements IBillModel {
    public BillModel(String entityId) {
        super(entityId);
    }
}
