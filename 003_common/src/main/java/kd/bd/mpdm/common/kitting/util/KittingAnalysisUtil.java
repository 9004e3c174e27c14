/*
 * Sets form defaults from the app the form was opened in: a production domain code and an entity
 * type record. Both methods read the app id from the form show parameters, and a missing or
 * unrecognized id falls back to the same values as pom.
 */
package kd.bd.mpdm.common.kitting.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 齐套分析条件模板工具类
 */
public class KittingAnalysisUtil {

    /**
     * 根据进入的应用 设置生产领域
     *
     * @param view                                       IFormView
     */
    public static void setProductionDomain(IFormView view) {
        view.getModel().setValue("productiondomain", getProductionDomain(view));
    }

    /**
     * 根据进入的应用 获取生产领域
     *
     * @param view                                       IFormView
     * @return String
     */
    public static String getProductionDomain(IFormView view) {
        // A null, empty or unknown app id keeps "A", the same result as the explicit pom case.
        String productionDomain = "A";
        String appId = view.getFormShowParameter().getAppId();
        if (StringUtils.isNotEmpty(appId)) {
            switch (appId) {
                case "pom":
                    productionDomain = "A";
                    break;
                case "om":
                    productionDomain = "C";
                    break;
                case "prop":
                    productionDomain = "E";
                    break;
                default:
                    break;
            }
        }
        return productionDomain;
    }

    /**
     * 根据进入的应用设置实体类型
     *
     * @param view                                       IFormView
     */
    public static void setEntitytype(IFormView view) {
        // 默认为生产订单
        String entityName = "pom_mftorder";
        String appId = view.getFormShowParameter().getAppId();
        if (StringUtils.isNotEmpty(appId)) {
            switch (appId) {
                case "om":
                    entityName = "om_mftorder";
                    break;
                case "prop":
                    entityName = "prop_mftorder";
                    break;
                default:
                    break;
            }
        }
        // The entity object is looked up by number and set as the result of the lookup, with no
        // null check.
        view.getModel().setValue("entitytype", BusinessDataServiceHelper.loadSingle("bos_entityobject", new QFilter("number", "=", entityName).toArray()));
    }

}
