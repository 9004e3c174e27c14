/*
 * Fills a form's business type from an open parameter, and shows or hides the backflush time and
 * stock materials fields by the domain of the selected transaction type. setBizTypeValue writes
 * only into an empty field, so a value the model already holds is kept.
 */
package kd.bd.mpdm.common.transactproduct.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 生产事务类型编辑：新建时带出业务类型，按业务类型的领域显示字段
 */
public class TransactProductEditHelper {

    /** 倒冲时间、备料方式只对领域 7 的业务类型有意义 */
    private static final String DOMAIN_WITH_BACKFLUSH = "7";

    /**
     * 打开界面时传入了业务类型（自定义参数，键为字段名）且字段为空时带出
     */
    public static void setBizTypeValue(IFormView view, IDataModel model, String field) {
        Object bizType = view.getFormShowParameter().getCustomParam(field);
        if (bizType != null && model.getValue(field) == null) {
            model.setValue(field, bizType);
        }
    }

    public static void setVisibleByDomain(IFormView view, IDataModel model) {
        DynamicObject bizType = (DynamicObject) model.getValue("transactiontype");
        // An empty type hides both fields; only a type whose domain text is "7" shows them.
        boolean visible = bizType != null && DOMAIN_WITH_BACKFLUSH.equals(bizType.getString("domain"));
        view.setVisible(visible, "backflushtime", "stockmaterials");
    }
}
