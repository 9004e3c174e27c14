/*
 * Manages the edit form of a manual resource group. It shows or hides the keyresource field by the
 * keyresmanage parameter of application pmpd, and on new data it fills createorg and useorg with
 * the current organisation. It also limits the manperson lookup to people not already in the
 * manresource rows. For delete, it stores the current organisation id as the useorgId custom
 * parameter before the operation, and it closes the form after a successful delete.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ManResourceGroupEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The parameter value is used directly as the visibility flag of keyresource.
        Boolean keyresmanage = (Boolean)getAppParams("keyresmanage");
        this.getView().setVisible(keyresmanage, new String[]{"keyresource"});
    }

    //获取应用参数,注意检查当前应用编码和参数和组织id
    public Object getAppParams(String paramid){
        String app = "pmpd";
        // The application is found by its number. Its id, paired with the root organisation, forms
        // the key of the cached parameter lookup, so the value read is the one held at
        // root-organisation level.
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc", new QFilter[] { new QFilter("number", "=", app) });
        Object batchSizeObj = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(bizApp.getString("id"), OrgUnitServiceHelper.getRootOrgId()), paramid);
        return batchSizeObj;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit manPerson = this.getView().getControl("manperson");
        // Lookups on manperson are routed to beforeF7Select.
        manPerson.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        RequestContext context = RequestContext.get();
        // The organisation of the current request becomes both the creating and the using
        // organisation of the new group.
        long orgId = context.getOrgId();
        //设置请求user主业务组织
        this.getModel().setItemValueByID("createorg",orgId);
        this.getModel().setItemValueByID("useorg",orgId);
    }

    public void beforeF7Select(BeforeF7SelectEvent be){
        String name = be.getProperty().getName();
        switch (name){
            case "manperson":
                manpersonF7(be);
                break;
            default:break;
        }
    }

    private void manpersonF7(BeforeF7SelectEvent be) {
        Set<Object> ids = new HashSet<>();
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("manresource");
        // Every person already in a row is collected, including the current row's, and rows
        // without a person are skipped.
        for (DynamicObject entry : entrys) {
            DynamicObject person = entry.getDynamicObject("manperson");
            if(!Objects.isNull(person)){
                ids.add(person.getPkValue());
            }
        }
        ListShowParameter showParameter = (ListShowParameter)be.getFormShowParameter();
        // The exclusion is added to the lookup's existing filters instead of replacing them.
        // Example: rows holding persons 7 and 9 leave every other person selectable.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id","not in",ids));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "delete":
                // The form closes after a successful delete.
                if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                    this.getView().close();
                }
                break;
            default:
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey){
            case "delete":
                // Before delete runs, the current request's organisation id is stored as a string
                // under useorgId in the form's custom parameters.
                this.getView().getFormShowParameter().setCustomParam("useorgId",String.valueOf(RequestContext.get().getOrgId()));
                break;
            default:
        }
    }
}
