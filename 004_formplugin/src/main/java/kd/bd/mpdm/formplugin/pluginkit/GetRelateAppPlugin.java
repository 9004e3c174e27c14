/*
 * Gathers the plugin classes registered on the forms of chosen apps, and optionally on service
 * plugin configurations, and saves one mpdm_apprelatedplugin record per registration. A successful
 * pullplugindata operation opens the mpdm_appselect picker as a modal form under action id
 * pullPlugin. Its return data reaches closedCallBack, which hands it to pullNewData. pullNewData
 * reads form, list, mobile, link-set, operation and validation plugins from metadata through
 * setPluginInfo, adds service plugins from pullServiceData when asked, stamps usage counts,
 * version and date, and saves everything in one call. Separately, the app F7 is limited to the
 * selected clouds, and a click on a metanumber link opens the form designer.
 */
package kd.bd.mpdm.formplugin.pluginkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.CloudInfo;
import kd.bos.entity.CloudMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.entity.validation.DynamicValidation;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps no instance state: each pull carries its data from the picker's return map through local
 * collections into the save call.
 */
public class GetRelateAppPlugin extends AbstractListPlugin implements ClickListener, BeforeF7SelectListener {
    private static final String KEY_ENTITYID = "mpdm_appselect";
    private static final String CONSTANT_NUMBER = "number";
    private static final String CONSTANT_NAME = "name";
    private static final Log LOG = LogFactory.getLog(GetRelateAppPlugin.class);
    private static final String KEY_PULL_PLUGIN_ACTIONID = "pullPlugin";
    private static final String KEY_META_NUMBER = "mpdm_apprelatedplugin";
    private static final String KEY_META_FIELD = "metanumber";
    private static final String MULBASEDATCLOUD = "";
    private static final String MULBASEDATAAPP = "";
    private static final String CONSTANT_FBASEDATAID_ID = "fbasedataid_id";
    private static final String BUTTON_PULLPLUGIN_ID = "pullplugindata";
    /**
     * Maps each plugin category to the one-letter code stored in the plugintype field.
     * setPluginInfo chooses G for plugins of type -7, and pullServiceData always uses F.
     */
    private static final HashMap<String, String> PLUGINTYPE = new HashMap<String, String>() {{
        put("formPlugin", "A");
        put("listPlugin", "B");
        put("mobPlugin", "C");
        put("mobListPlugin", "D");
        put("opPlugin", "E");
        put("servicePlugin", "F");
        put("validationPlugin", "G");
        put("cofPlugin", "H");

    }};


    @Override
    public void registerListener(EventObject e) {
        // Runs the base registration first, then adds this plugin as click listener for the pull
        // button.
        super.registerListener(e);
        // 控件增加点击事件
        this.addClickListeners(BUTTON_PULLPLUGIN_ID);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Acts only when the F7 being opened is the app multi-basedata field; all other F7 fields
        // open unfiltered.
        if (evt.getProperty().getName().equals(MULBASEDATAAPP)) {
            MulBasedataDynamicObjectCollection mulbasedatcloud =
                    (MulBasedataDynamicObjectCollection) this.getModel().getValue(MULBASEDATCLOUD);
            List<Object> cloudIdList = new ArrayList<>();
            // With clouds chosen, their ids are read from fbasedataid_id and the app list is
            // filtered to bizcloud in those ids. For example, clouds 101 and 102 give bizcloud in
            // {101, 102}. With no cloud chosen, a tip is shown and the event is cancelled so the
            // picker never opens.
            if (!Objects.isNull(mulbasedatcloud) && !mulbasedatcloud.isEmpty()) {
                for (DynamicObject dynamicObject : mulbasedatcloud) {
                    cloudIdList.add(dynamicObject.get(CONSTANT_FBASEDATAID_ID));
                }
                // The HashSet drops a cloud id that appears twice.
                QFilter qFilter = new QFilter("bizcloud", "in", new HashSet<>(cloudIdList));
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择所属云",
                        "GetMetaInfoFromPlugin_0", "bd-mpdm-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // The operation key equals the button id. The app picker opens only after the operation
        // reports success; a failed operation opens nothing.
        if (StringUtils.equals("pullplugindata", key)) {
            boolean isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
            if (isSuccess) {
                this.selectapplist();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        //	校验返回值
        if (null != closedCallBackEvent.getReturnData()) {
            if (KEY_PULL_PLUGIN_ACTIONID.equals(closedCallBackEvent.getActionId())) {
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                // Wall-clock milliseconds before and after the pull are logged, followed by their
                // difference as the total duration.
                long start = System.currentTimeMillis();
                LOG.info(ResManager.loadKDString("查询插件操作开始时间：","GetRelateAppPlugin_01", "bd-mpdm-formplugin")+start);
                this.pullNewData(returnData);
                long end = System.currentTimeMillis();
                LOG.info(ResManager.loadKDString("查询插件操作结束时间：","GetRelateAppPlugin_02", "bd-mpdm-formplugin")+end+
                		ResManager.loadKDString(";操作总耗时：","GetMetaInfoFromPlugin_3","bd-mpdm-formplugin")+(end-start));
            }
        }
    }

    /**
     * 拉取所选应用下表单的插件信息并保存
     * @param returnData 选择界面返回的数据
     */
    private void pullNewData(Map<String, Object> returnData) {
        // The return map must hold selectapp as a Set of app objects, version as a String and
        // updateservice as a Boolean; the casts here and below depend on those types.
        Set<DynamicObject> appdata = (Set<DynamicObject>) returnData.get("selectapp");
        List<DynamicObject> PluginList = new ArrayList<>(10);
        String version = (String) returnData.get("version");
        // Apps are indexed by primary key string so each form's bizappid string can find its app.
        // A repeated key keeps the app put last.
        Map<String, DynamicObject> bizappdata = new HashMap<>(appdata.size());
        appdata.forEach(app -> {
            DynamicObject object = bizappdata.put(app.getPkValue().toString(), app);
        });
        // Loads id, number, name and bizappid for every form whose bizappid is among the chosen
        // apps, keyed by form id.
        Map<Object, DynamicObject> formdata =
                BusinessDataServiceHelper.loadFromCache("bos_formmeta", "id,number,name,bizappid",
                        new QFilter[]{new QFilter("bizappid", "in", bizappdata.keySet())});
        // One timestamp is shared by every record produced in this pull.
        Date regdate = new Date();
        for (Map.Entry<Object, DynamicObject> entry : formdata.entrySet()) {
            Object key = entry.getKey();
            DynamicObject form = entry.getValue();
            String formId = key.toString();
            String entityNumber = form.getString(CONSTANT_NUMBER);
            String entityname = form.getString(CONSTANT_NAME);
            DynamicObject bizapp = bizappdata.get(form.getString("bizappid"));
            String appId = bizapp.getString(CONSTANT_NUMBER);
            String appName = bizapp.getString(CONSTANT_NAME);
            DynamicObject bizcloud = bizapp.getDynamicObject("bizcloud");
            String cloudnumber = bizcloud.getString(CONSTANT_NUMBER);
            String cloudname = bizcloud.getString(CONSTANT_NAME);
            // If reading the form metadata throws, the error is logged and formMetadata stays
            // null. The check below then skips the form, so it adds no rows.
            FormMetadata formMetadata = null;
            FormAp rootAp = new FormAp();
            try {
                formMetadata = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
                rootAp = formMetadata.getRootAp();
            } catch (Exception e) {
                LOG.info("元数据【" + entityNumber + "】中存在元数据错误。" + e);
            }
            // Identity fields that setPluginInfo copies into every row built for this form.
            HashMap<String, String> infomap = new HashMap<>(8);
            infomap.put("appnumber", appId);
            infomap.put("appname", appName);
            infomap.put("metanumber", entityNumber);
            infomap.put("metaname", entityname);
            infomap.put("cloudnumber", cloudnumber);
            infomap.put("cloudname", cloudname);
            // Only forms whose metadata was read and whose app id differs from this constant
            // contribute plugins.
            if (formMetadata != null && !"2HGKTA7HH43C".equals(formMetadata.getBizappId())) {
                List<Plugin> formPlugins = rootAp.getPlugins();
                List<Plugin> listPlugins = new ArrayList<>(10);
                List<Plugin> mobPlugins = new ArrayList<>(10);
                List<Plugin> mobListPlugins = new ArrayList<>(10);
                // Only bill forms carry list, mobile and mobile-list sub-metadata. For other forms
                // those three lists stay empty and add nothing.
                if (rootAp instanceof BillFormAp) {
                    if (((BillFormAp) rootAp).getListMeta() != null) {
                        listPlugins = ((BillFormAp) rootAp).getListMeta().getRootAp().getPlugins();
                    }
                    if (((BillFormAp) rootAp).getMobMeta() != null) {
                        mobPlugins = ((BillFormAp) rootAp).getMobMeta().getRootAp().getPlugins();
                    }
                    if (((BillFormAp) rootAp).getMobListMeta() != null) {
                        mobListPlugins = ((BillFormAp) rootAp).getMobListMeta().getRootAp().getPlugins();
                    }
                }
                // Form-level plugins belong to no operation, so operation name and number are
                // blank.
                List<DynamicObject> formPList = setPluginInfo(formPlugins, PLUGINTYPE.get("formPlugin"), infomap, "", "");
                List<DynamicObject> listPList = setPluginInfo(listPlugins, PLUGINTYPE.get("listPlugin"), infomap, "", "");
                List<DynamicObject> mobPList = setPluginInfo(mobPlugins, PLUGINTYPE.get("mobPlugin"), infomap, "", "");
                List<DynamicObject> mobListPList = setPluginInfo(mobListPlugins, PLUGINTYPE.get("mobListPlugin"), infomap, "", "");
                PluginList.addAll(formPList);
                PluginList.addAll(listPList);
                PluginList.addAll(mobPList);
                PluginList.addAll(mobListPList);
                //操作
                EntityMetadata entityMetadata = formMetadata.getEntityMetadata();
                if (entityMetadata == null) {
                    try {
                        entityMetadata = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
                    } catch (Exception e) {
                        LOG.info("表单【" + entityNumber + "】实体元数据存在错误。" + e);
                    }
                }
                MainEntity mainEntity = (entityMetadata == null) ? new MainEntity() : entityMetadata.getRootEntity();
                // Bill entities also add the plugins of their link set, tagged with the cofPlugin
                // code.
                if (mainEntity instanceof BillEntity) {
                    List<Plugin> cofPlugins = ((BillEntity) mainEntity).getLinkSet().getPlugIns();
                    List<DynamicObject> cofPList = setPluginInfo(cofPlugins, PLUGINTYPE.get("cofPlugin"), infomap, "", "");
                    PluginList.addAll(cofPList);
                }
                List<Operation> operations = mainEntity.getOperations();
                // Each operation's plugins are recorded with the operation's name and key, so the
                // same class on two operations gives two rows.
                for (Operation op : operations) {
                    String oppName = op.getName().toString();
                    String oppNumber = op.getKey();
                    List<Plugin> opPlugins = op.getPlugins();
                    // Each validation whose rule type is DynamicValidate becomes a Plugin built
                    // from its run class, enabled flag, inherit flag and description. Type -7
                    // makes setPluginInfo tag it G instead of the operation code E.
                    op.getValidations().stream().filter(validation -> "DynamicValidate".equals(validation.getRuleType())).map(validation -> (DynamicValidation) validation).forEach(dynamicValidation -> {
                        Plugin plugin = new Plugin();
                        plugin.setClassName(dynamicValidation.getRunClass());
                        plugin.setEnabled(dynamicValidation.getEnabled());
                        plugin.setInherit(dynamicValidation.isInherit());
                        plugin.setDescription(String.valueOf(dynamicValidation.getDescription()));
                        //标记为校验插件
                        plugin.setType(-7);
                        opPlugins.add(plugin);
                    });
                    List<DynamicObject> opPList = setPluginInfo(opPlugins, PLUGINTYPE.get("opPlugin"), infomap, oppName, oppNumber);
                    PluginList.addAll(opPList);
                }
            }
        }
        // Service plugin rows are appended only when the picker asked for them.
        if ((Boolean) returnData.get("updateservice")) {
            List<DynamicObject> serviceplugins = pullServiceData(this.getView());
            PluginList.addAll(serviceplugins);
        }
        // Capacity is sized for HashMap's 0.75 load factor: 30 rows give ceil(40.0) = 40, so
        // counting never triggers a resize.
        int initialCapacity = (int) Math.ceil(PluginList.size() / 0.75);
        Map<String, Integer> nameCountMap = new HashMap<>(initialCapacity);
        // Counts how often each class name appears across every row of this pull, whether form,
        // operation, validation or service. A class registered on three forms counts 3.
        for (DynamicObject dj : PluginList) {
            String pluginclass = dj.getString("pluginclass");
            nameCountMap.put(pluginclass, nameCountMap.getOrDefault(pluginclass, 0) + 1);
        }
        // Stamping runs only after counting has finished, so each row gets the final count. In the
        // example above, all three rows get usedtimes 3, along with the picker's version and the
        // shared date.
        for (DynamicObject obj : PluginList) {
            String classname = obj.getString("pluginclass");
            obj.set("usedtimes", nameCountMap.get(classname));
            obj.set("recversion", version);
            obj.set("regdate", regdate);
        }
        DynamicObject[] dysarr = PluginList.toArray(new DynamicObject[0]);
        // All rows are saved in one save operation. On success a notice is shown and the list is
        // refreshed. On failure, the overall message and each error or validation message are
        // joined with spaces, logged and shown.
        OperationResult result = SaveServiceHelper.saveOperate(KEY_META_NUMBER, dysarr, OperateOption.create());
        if (result.isSuccess()) {
            getView().showSuccessNotification("Success");
            getView().invokeOperation("refresh");
        } else {
            StringBuilder msg = new StringBuilder(StringUtils.isBlank(result.getMessage()) ? "" : result.getMessage());
            result.getAllErrorOrValidateInfo().forEach(info -> msg.append(' ').append(info.getMessage()));
            LOG.error("保存插件数据失败：" + msg);
            getView().showErrorNotification(msg.toString().trim());
        }
    }

    /**
     * Builds one row per entry line of every mpdm_atmocfg record with status C. The record's
     * number and name fill the operation fields, and its group supplies the metadata number and
     * name.
     */
    private List<DynamicObject> pullServiceData(IFormView formView) {
            QFilter qf = new QFilter("status", "=", "C");
            Map<Object, DynamicObject> dataMap =
                    BusinessDataServiceHelper.loadFromCache("mpdm_atmocfg",
                            new QFilter[]{qf});
            List<DynamicObject> serviceplugins = new ArrayList<>();
            // With nothing found, a tip is shown and an empty list is returned, so the caller
            // appends nothing.
            if (Objects.isNull(dataMap) || dataMap.isEmpty()) {
                formView.showTipNotification(ResManager.loadKDString("未查询到服务插件数据。",
                        "GetRelateAppPlugin_1", "bd-mpdm-formplugin"));
                return serviceplugins;
            }
            // All cloud info is fetched once before the loop and looked up by each app's cloud
            // number.
            Map<String, CloudInfo> clouds = CloudMetadataCache.getAllCloudInfo();
            Collection<DynamicObject> Values = dataMap.values();
            for (DynamicObject value : Values) {
                String oppnumber = value.getString("number");
                String oppname = value.getString("name");
                String enable = value.getString("enable");
                DynamicObject group = value.getDynamicObject("group");
                String metanumber = group.getString("number");
                String metaname = group.getString("name");
                // App and cloud fields start blank. If both lookups below fail, the rows are still
                // built with these blanks.
                String appId = "";
                String appName = "";
                String cloudnumber = "";
                String cloudname = "";
                // First the app is resolved from the cached entity type of the group number; from
                // the app come its name and cloud number, and the cloud name comes from the cloud
                // map.
                try{
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(metanumber);
                    appId = mainEntityType.getBizAppNumber();
                    AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                    appName = appInfo.getName().toString();
                    cloudnumber = appInfo.getCloudNum();
                    cloudname = clouds.get(cloudnumber).getName().toString();
                }catch (Exception e){
                    // On any failure the app is resolved again, this time from the form metadata
                    // found by the same number. A second failure is only logged.
                    try {
                        String formId = MetadataDao.getIdByNumber(metanumber, MetaCategory.Form);
                        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
                        appId = formMetadata.getBizappNumber();

                        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                        appName = appInfo.getName().toString();
                        cloudnumber = appInfo.getCloudNum();
                        cloudname = clouds.get(cloudnumber).getName().toString();
                    }catch (Exception ex) {
                        LOG.info("元数据【" + metanumber+ "】存在错误，无法获取所属应用信息。" + ex);
                    }
                }
                //单据体
                DynamicObjectCollection entitys = value.getDynamicObjectCollection("entryentity");
                // Every entry line yields its own row, and its class path comes from the line's
                // atmop reference.
                for (DynamicObject plugin : entitys) {
                    //服务插件返回结果META
                    DynamicObject plugininfo = BusinessDataServiceHelper.newDynamicObject(KEY_META_NUMBER);
                    plugininfo.set("cloudnumber", cloudnumber);
                    plugininfo.set("cloudname", cloudname);
                    plugininfo.set("appnumber", appId);
                    plugininfo.set("appname", appName);
                    plugininfo.set("metanumber", metanumber);
                    plugininfo.set("metaname", metaname);
                    plugininfo.set("oppname", oppname);
                    plugininfo.set("oppnumber", oppnumber);
                    //单据体中的内部插件
                    DynamicObject atmop = plugin.getDynamicObject("atmop");
                    String pluginclass = atmop.getString("classpath");
                    plugininfo.set("pluginclass", pluginclass);
                    // Only the string "1" counts as enabled; any other value, null included,
                    // stores false.
                    plugininfo.set("isenable", "1".equals(enable));
                    plugininfo.set("plugintype", PLUGINTYPE.get("servicePlugin"));
                    //服务插件不设置 isinherit、description 字段
                    serviceplugins.add(plugininfo);
                }
            }
            return serviceplugins;
    }


    /**
     * 设置返回插件内部数据
     */
    private List<DynamicObject> setPluginInfo(List<Plugin> plugins, String pluginType, HashMap<String,
            String> infomap, String oppName, String oppNumber) {
        // Builds one new row per plugin and returns an empty list for an empty input. The row
        // copies infomap's identity fields, the given operation name and number, and the plugin's
        // class, flags and description.
        List<DynamicObject> pluginList = new ArrayList<>(plugins.size());
        for (Plugin p : plugins) {
            DynamicObject newobj = BusinessDataServiceHelper.newDynamicObject(KEY_META_NUMBER);
            newobj.set("cloudnumber", infomap.get("cloudnumber"));
            newobj.set("cloudname", infomap.get("cloudname"));
            newobj.set("appnumber", infomap.get("appnumber"));
            newobj.set("appname", infomap.get("appname"));
            newobj.set("metanumber", infomap.get("metanumber"));
            newobj.set("metaname", infomap.get("metaname"));
            newobj.set("oppname", oppName);
            newobj.set("oppnumber", oppNumber);
            newobj.set("pluginclass", p.getClassName());
            newobj.set("isenable", p.isEnabled());
            newobj.set("isinherit", p.isInherit());
            newobj.set("description", p.getDescription());
            // Type -7 marks a row built from a dynamic validation. It overrides the category
            // passed in, so validations attached to operations are stored as G.
            newobj.set("plugintype", (p.getType() == -7) ? PLUGINTYPE.get("validationPlugin") : pluginType);
            pluginList.add(newobj);
        }
        return pluginList;
    }

    /**
     * 点击元数据标识超链接时打开表单设计器
     *
     * @param args 事件参数
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Default link handling is cancelled for every column. Only the metanumber column then
        // opens the designer; links in other columns do nothing.
        args.setCancel(true);
        String fieldName = args.getFieldName();
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow selectRow = hyperLinkClickEvent.getCurrentRow();
        // The list's primary key is cast to Long before use as the load key.
        Long pkV = (Long) selectRow.getPrimaryKeyValue();
        if (KEY_META_FIELD.equals(fieldName)) {
            // Loads only the metanumber field of the clicked record to get the form number.
            DynamicObject selectData = BusinessDataServiceHelper.loadSingleFromCache(pkV,
                    KEY_META_NUMBER, KEY_META_FIELD);
            String formNumber = selectData.getString(KEY_META_FIELD);
            IFormView view = this.getView();
            this.gotoFormDesigner(view, formNumber);
        }
    }

    /**
     * 打开表单设计器
     *
     * @param view       视图对象
     * @param formNumber 表单标识
     */
    private void gotoFormDesigner(IFormView view, String formNumber) {
//        二开平台：打开分离式界面设计器
        boolean isPermission = AppUtils.checkPagePermission("bos_devportal_bizpagelist", "4715a0df000000ac");
        // Without permission on the page list, a message is shown and the designer is not opened.
        if (!isPermission) {
            view.showMessage(ResManager.loadKDString("没有权限，请查验权限后再试。",
                    "GetMetaInfoFromPlugin_21","bd-mpdm-formplugin"));
            return;
        }
        // Resolves the form id from its number, then finds the app the form is bound to in
        // bos_devportal_unitrelform. With no binding, a message is shown and nothing opens.
        String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
//    获取应用信息:  表-bos_devportal_unitrelform
        QFilter qFormId = new QFilter("form", "=", formId);
        DynamicObject formappInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp,bizunit",
                new QFilter[]{qFormId});
        if (StringUtils.isBlank(formappInfo)) {
            view.showMessage(ResManager.loadKDString("页面无跳转内容。",
                    "GetMetaInfoFromPlugin_31","bd-mpdm-formplugin"));
            return;
        }
        // The designer receives the form id, number and app id as custom parameters, plus the
        // form's modeltype from bos_formmeta as a client parameter, and opens in a new window.
        String appId = formappInfo.getString("bizapp");
//    获取模型类型  表：bos_formmeta      字段：modeltype
        DynamicObject formInfo = BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_formmeta");

//    打开分离式界面设计器
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ide_formdesigner");
        formShowParameter.setCustomParam("id", formId);
        formShowParameter.setCustomParam("number", formNumber);
        formShowParameter.setCustomParam("bizappid", appId);
        formShowParameter.setClientParam("modeltype", formInfo.get("modeltype"));
        formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        view.showForm(formShowParameter);
    }

    /**
     * 选择拉取表单插件的list
     */
    private void selectapplist() {
        // Opens the mpdm_appselect picker with action id pullPlugin, so closedCallBack routes its
        // return data to pullNewData.
        FormShowParameter showParameter = selectShowForm(
                ResManager.loadKDString("选择拉取对象", "GetRelateAppPlugin_11", "bd-mpdm-formplugin"), this, KEY_PULL_PLUGIN_ACTIONID, KEY_ENTITYID);
        this.getView().showForm(showParameter);
    }

    /**
     * 构造以模态方式打开并带关闭回调的表单参数
     */
    public static FormShowParameter selectShowForm(String caption, IFormPlugin plugin, String action, String formId) {
        // The close callback pairs the given plugin with the action id. Closing the modal form
        // then calls that plugin's closedCallBack with this id, which is how callers tell their
        // returns apart.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCaption(caption);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, action));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

}
