/*
 * Finds boolean fields that have a database column but hold null in stored records, for the forms
 * picked in a multi-select basedata field, and lists them in an entry grid. A click on the
 * getfieldinfo button clears the grid and calls search, which wraps doSearch in a loading mask and
 * timing logs. doSearch turns the selection into a map of form number to name. getNullBooleanField
 * collects candidate fields from entity metadata and queries the records where any of them is
 * null, and populateEntryEntity writes one row per form. Clicking the form number link in a result
 * row opens that form in the form designer, after a page permission check.
 */
package kd.bd.mpdm.formplugin.pluginkit;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * @description 获取元数据上有数据却未赋值的布尔型字段插件
 *
 */
public class GetNullBooleanField extends AbstractFormPlugin implements ClickListener,HyperLinkClickListener {

    private static final Log LOG = LogFactory.getLog(GetNullBooleanField.class);

    /**
     * Button keys registered in registerListener; click acts only when the clicked key equals the
     * first element.
     */
    private static final String[] BUTTON_TAGS = {"getfieldinfo" };

    private static final String CONSTANT_NUMBER = "number";

    private static final String FIELD_FORMNUMBER = "formnumber";

    /**
     * Multi-select basedata field holding the forms to inspect; an empty value stops doSearch with
     * a tip.
     */
    private static final String KEY_MULBASEDATA = "selectmeta";

    /**
     * Entry grid that receives result rows; the same key is written as a literal in
     * registerListener and hyperLinkClick, so all three must stay in step.
     */
    private final static String ENTRYENTITY_NUMBER = "fieldinfoentity";

    //分录列字段标识集合
    private final String[] relatedForms = {"appnumber", "appname", "formnumber", "formname", "fieldsname"};


    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        //注册按钮点击事件
        this.addClickListeners(BUTTON_TAGS);
        //给分录添加超链接点击事件
        EntryGrid entryGrid = this.getControl("fieldinfoentity");
        // Registering this plugin routes clicks on hyperlink cells of the result grid to
        // hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 列超链接点击事件
     *
     * @param event
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();

        //获取事件源
        EntryGrid entrysource = (EntryGrid)event.getSource();
        //获取分录属性值
        String entryKey = entrysource.getEntryKey();
        //获取当前行的引入对象
        DynamicObjectCollection entrys = getModel().getEntryEntity(entryKey);
        // The event's row index picks the clicked row out of the current entry data of whichever
        // grid raised the event.
        DynamicObject selectRow = entrys.get(event.getRowIndex());
        //获取表单编号
        String formNumber = "fieldinfoentity".equals(entryKey) ? selectRow.getString("formnumber") : "";
        IFormView view = this.getView();
        // Only the form number column navigates; link clicks on the other columns do nothing.
        if ("formnumber".equals(fieldName)) {
            gotoFormDesigner(view, formNumber);
        }
    }

    /**
     * 按钮点击事件
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button bt = (Button)evt.getSource();
        String keyValue = bt.getKey();
        // 获取模型
        IDataModel dataModel = this.getModel();
        // Old rows are removed before searching, so a search that finds nothing leaves the grid
        // empty instead of showing stale results.
        if (BUTTON_TAGS[0].equals(keyValue)) {
            //清空分录数据
            this.getModel().deleteEntryData(ENTRYENTITY_NUMBER);
            //查询未赋值的布尔型字段
            this.search(dataModel);
        }
    }

    private void search(IDataModel dataModel) {
        // The loading mask is shown for the whole synchronous search and hidden once doSearch has
        // returned.
        this.getView().showLoading(new LocaleString());
        long startTime = System.currentTimeMillis();
        LOG.info(ResManager.loadKDString("查询开始时间：","GetNullBooleanField_0", "bd-mpdm-formplugin") + startTime);
        this.doSearch(dataModel, this.getView());
        // The logged duration is end minus start in milliseconds; for example, 1000 and 1350 give
        // 350.
        long endTime = System.currentTimeMillis();
        LOG.info(ResManager.loadKDString("查询结束时间：","GetNullBooleanField_1", "bd-mpdm-formplugin") + endTime
            + ResManager.loadKDString(";操作总耗时：","GetNullBooleanField_2", "bd-mpdm-formplugin") + (endTime - startTime));
        this.getView().hideLoading();
    }

    /**
     * 查询未赋值的布尔型字段
     *
     * @param dataModel 元数据模型
     * @param formView  交互界面
     */
    private void doSearch(IDataModel dataModel, IFormView formView) {
        // 获取选项
        DynamicObjectCollection appdata = (DynamicObjectCollection)dataModel.getValue(KEY_MULBASEDATA);
        // An empty selection is treated the same as no selection.
        if (Objects.isNull(appdata) || appdata.isEmpty()) {
            //未选择单据对象时提示
            formView.showTipNotification(
                ResManager.loadKDString("请选择要操作的单据对象。", "GetMetaInfoFromPlugin_11", "bd-mpdm-formplugin"));
            return;
        }
        // Keyed by form number, so a form chosen twice collapses to one entry, with the later name
        // kept.
        Map<String,String> fnumbers = new HashMap<>();
        for (DynamicObject entityDyn : appdata) {
            // Each selected row of the multi-select basedata field holds the picked form under
            // fbasedataid.
            DynamicObject baseobj = entityDyn.getDynamicObject("fbasedataid");
            String entityNumber = baseobj.getString(CONSTANT_NUMBER);
            String entityname = baseobj.getString("name");
            fnumbers.put(entityNumber,entityname);
        }

        //表单的布尔型字段是否存在空值，结果集【formnumber,fieldname】
        Map<String,Map<String,Object>> dataMap = getNullBooleanField(fnumbers);
        // A null result means no selected form had any candidate boolean field, so nothing is
        // written.
        if (dataMap != null && !dataMap.isEmpty()) {
            //空列表数大于0
            List<List<String>> entrydata = new ArrayList<>(dataMap.size());
            for (Map.Entry<String,Map<String,Object>> entry : dataMap.entrySet()) {
                Map<String,Object> metaInfo = entry.getValue();
                Map<String,String> formInfo = (Map<String,String>)metaInfo.get("formInfo");
                Set<String> nullFields = (Set<String>)metaInfo.get("nullFields");
                // Forms whose queried records held no null in any candidate field produce no grid
                // row.
                if (nullFields.isEmpty()){
                    continue;
                }
                // The field names are joined with semicolons, for example "a;entry.b"; the order
                // follows the HashSet and is not fixed.
                String fieldString = String.join(";",nullFields);
                // Values are added in the same order as the relatedForms column keys, which
                // populateEntryEntity pairs up by position.
                List<String> rowdata = new ArrayList<>(5);
                rowdata.add(formInfo.get("appId"));
                rowdata.add(formInfo.get("appName"));
                rowdata.add(formInfo.get("formNumber"));
                rowdata.add(formInfo.get("formName"));
                rowdata.add(fieldString);
                entrydata.add(rowdata);
            }
            this.populateEntryEntity(entrydata, relatedForms, ENTRYENTITY_NUMBER);
        }
    }

    /**
     * 获取表单（单据和基础资料）中的字段编码key集合
     *
     * @param formKey 表单或者实体编码
     * @return 字段集合字段key集合
     */
    public static List<String> getFormFieldKeyList(String formKey) {
        // 字段key列表
        List<String> resultList = Lists.newArrayList();
        // 读取表单运行时元数据
        FormMetadata entityMetadata =
            (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formKey, MetaCategory.Form), MetaCategory.Form);
        // An unknown form number yields null metadata, and the method then returns an empty list.
        if (entityMetadata != null) {
            // 基础资料或单据字段列表
            List<ControlAp<?>> itemList = entityMetadata.getItems();
            // 遍历字段列表
            if (CollectionUtils.isNotEmpty(itemList)) {
                itemList.forEach(forItem -> resultList.add(forItem.getKey()));
            }
        }
        // 返回字段key集合
        return resultList;
    }


    /**
     * 查询未赋值字段
     *
     * @param fNumbers 单据或基础资料编码
     * @return 表单编码为key，空值字段及表单信息为value
     */
    private Map<String,Map<String,Object>> getNullBooleanField(Map<String, String> fNumbers) {
        // Capacity sized so the given count fits under the default 0.75 load factor; for example,
        // 3 forms give ceil(3 / 0.75) = 4.
        int initialCapacity = (int)Math.ceil(fNumbers.size() / 0.75);
        // 表单编码为key，字段集合为value
        Map<String, Set<String>> fieldsInfo = new HashMap<>(initialCapacity);
        // 表单编码为key，表单信息为value
        Map<String,Map<String,String>> formInfo = new HashMap<>(fNumbers.size());

        // Collects only the forms that end up with at least one candidate field; only these are
        // queried later.
        Set<String> formlist = new HashSet<>();
        for (Map.Entry<String, String> entry : fNumbers.entrySet()) {
            // 获取数据标识
            String formNumber = entry.getKey();
            // 获取表单名称
            String formName = entry.getValue();

            Set<String> fieldname = new HashSet<>();
            //获取应用编码
            String appId = "";
            //获取应用名称
            String appName = "";
            DataEntityPropertyCollection properties = null;
            //获取FormId
            String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
            MainEntityType mainEntityType;
            try {
                // Primary path: the cached runtime entity type supplies the properties, the table
                // alias and the app number.
                mainEntityType = EntityMetadataCache.getDataEntityType(formNumber);
                properties = mainEntityType.getProperties();
                // 表单的数据库表名
                String tableName = mainEntityType.getAlias();
                // Without a table alias there is no table to query, so the form is skipped
                // entirely and gets no formInfo entry either.
                if (null == tableName || "".equals(tableName)) {
                    continue;
                }
                appId = mainEntityType.getBizAppNumber();
                AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                appName = appInfo.getName().toString();
            } catch (Exception e) {
                // Fallback when the cached type or the app lookup throws: it reads runtime entity
                // metadata by id and uses the designer meta type's properties and app number.
                try {
                    EntityMetadata entityMetadata =
                        (EntityMetadata) MetadataDao.readRuntimeMeta(formId,MetaCategory.Entity);
                    //判断主表表名是否有值
                    if(entityMetadata.getDesingerMetaType().getAlias() == null || entityMetadata.getDesingerMetaType().getAlias().equals("")){
                        continue;
                    }
                    properties = entityMetadata.getDesingerMetaType().getProperties();
                    appId = entityMetadata.getBizappNumber();
                    AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                    appName = appInfo.getName().toString();
                }catch (Exception ex){
                    // Both exceptions are logged; properties may then still be null, so the form
                    // gets no candidates, although it still receives a formInfo entry with
                    // whatever app values were set.
                    LOG.info("元数据【" + formNumber + "】存在错误，无法获取所属应用信息。" + e + "；" + ex);
                }
            }

            BaseDataCheckRefrence baseDataCheckRefrence = new BaseDataCheckRefrence();

            if(null != properties){
                for (IDataEntityProperty property : properties) {
                    // A top-level boolean counts only when it has a column alias, and it is
                    // recorded by its plain property name.
                    if (property instanceof BooleanProp && property.getAlias() != null && !property.getAlias().equals("")) {
                        String name = property.getName();
                        fieldname.add(name);
                    } else if (property instanceof EntryProp) {
                        EntryProp entryProp = (EntryProp)property;
                        DynamicObjectType dynamicObjectType = entryProp.getDynamicCollectionItemPropertyType();
                        // An entry counts only when its row type has its own table alias; its
                        // booleans are recorded as "entryName.fieldName", e.g. "entryentity.isok".
                        if (dynamicObjectType.getAlias() != null && !dynamicObjectType.getAlias().equals("")) {
                            DataEntityPropertyCollection entryProperties = dynamicObjectType.getProperties();
                            entryProperties.stream().filter(v -> v instanceof BooleanProp && v.getAlias() != null && !v.getAlias().equals(""))
                                .forEach(iDataEntityProperty -> {
                                    String name = iDataEntityProperty.getName();
                                    fieldname.add(property.getName() + '.' + name);
                                });
                        }
                    }
                }
            }
            //过滤掉没有非空布尔类型字段的表单
            if(fieldname.size() > 0){
                // The qualified names stored here serve both as the select list and as the filter
                // fields of the later query.
                fieldsInfo.put(formNumber, fieldname);
                formlist.add(formNumber);
            }

            // App and form details are kept for every form that reaches this point, even one
            // without candidates; only forms found in formlist are used later.
            Map<String,String> formAppInfo = new HashMap<>(4);
            formAppInfo.put("appId",appId);
            formAppInfo.put("appName",appName);
            formAppInfo.put("formNumber",formNumber);
            formAppInfo.put("formName",formName);
            formInfo.put(formNumber,formAppInfo);
        }

        //元数据信息为空或不存在可疑字段，则直接返回
        if (fieldsInfo.isEmpty()) {
            // Returning null rather than an empty map; doSearch checks for both.
            return null;
        }

        //查询数据内容
        Map<String,Map<String,Object>> formNullFieldMap = new HashMap<>(formlist.size());
        for (String form : formlist) {
            List<String> fields = new ArrayList<String>(fieldsInfo.get(form));
            // 选择字段（查询字段），指定字段或是全部字段
            QFilter qFilter = new QFilter("1", "=", 0);
            for (String field : fields) {
                qFilter.or(new QFilter(field, "=", null));
            }
            // 将集合转换为字符串，多个字段程序逗号分隔
            String fieldstring = String.join(",", fields);
            // 查询实体逐个输出
            Map<Object, DynamicObject> dm = new HashMap<>((int)Math.ceil(fields.size() * 0.5));
            try {
                // Loads the matching records, keyed by primary key, restricted to the selected
                // fields and the null filter.
                dm = BusinessDataServiceHelper.loadFromCache(form, fieldstring, qFilter.toArray());
            } catch (Exception e) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("元数据存在表数据错误。","GetNullBooleanField_3", "bd-mpdm-formplugin"));
                LOG.info("元数据【" + form + "】存在错误，无法查询数据信息。" + e);
                // A query failure shows a tip and returns what was gathered so far; the remaining
                // forms in formlist are not queried.
                return formNullFieldMap;
            }

            // A form with no matching records gets no entry in the result, and so no grid row.
            if (!dm.isEmpty()) {
                DynamicObject[] dys = dm.values().toArray(new DynamicObject[0]);
                Set<String> fieldset = new HashSet<>();
                for(DynamicObject obj : dys){
                    for (String field : fields) {
                        // A qualified name is reduced to its entry property, so the whole entry
                        // collection is read for the check below.
                        field = field.contains(".") ? field.split("\\.")[0] : field;
                        Object value =
                            obj.getDataStorage().getLocalValue(dys[0].getDynamicObjectType().getProperty(field));
                        // A null top-level boolean is recorded under its own name.
                        if (value==null) {
                            fieldset.add(field);
                        } else if(value instanceof DynamicObjectCollection){
                            DynamicObjectCollection values = (DynamicObjectCollection)value;
                            String fieldname = field;
                            List<String> nullstrings =
                                fields.stream().filter(s -> s.startsWith(fieldname + ".") &&
                                    values.stream().anyMatch(dynamicObject ->
                                    dynamicObject.getDataStorage().getLocalValue(dynamicObject.getDynamicObjectType().getProperty(s.split("\\.")[1])) == null)).collect(Collectors.toList());
                            // Repeated hits across records and rows collapse because fieldset is a
                            // Set.
                            fieldset.addAll(nullstrings);
                        }
                    }
                }


                Map<String,Object> nullFieldInfo = new HashMap<>(formlist.size());
                nullFieldInfo.put("nullFields",fieldset);
                nullFieldInfo.put("formInfo",formInfo.get(form));
                // Each form's result carries both the null field set and the app and form details
                // that doSearch turns into one row.
                formNullFieldMap.put(form,nullFieldInfo);
            }
        }

        return formNullFieldMap;
    }

    /**
     * 将结果集populate到分录中
     *
     * @param resultList 查询结果集
     * @param fields     分录列字段标识集合
     * @param entryKey   分录
     */
    private void populateEntryEntity(List<List<String>> resultList, String[] fields, String entryKey) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Rows are created between beginInit and endInit, and the grid is then refreshed with
        // updateView so the new rows appear on the client.
        model.beginInit();
        // The column keys fix the order that every row array must follow.
        TableValueSetter tvs = new TableValueSetter(fields);

        for (List<String> result : resultList) {
            tvs.addRow(result.toArray());
        }
        // Existing rows of the entry are cleared again before the batch insert, so only the new
        // results remain.
        this.getModel().deleteEntryData(entryKey);
        model.batchCreateNewEntryRow(entryKey, tvs);
        model.endInit();
        this.getView().updateView(entryKey);
    }

    /**
     * 跳转到设计器界面
     * @param view
     * @param formNumber
     */
    private void gotoFormDesigner(IFormView view, String formNumber) {
        //判断当前用户角色是否授予该权限
        boolean isPermission =
            AppUtils.checkPagePermission("bos_devportal_bizpagelist", "4715a0df000000ac");
        // Without the page permission, the user gets a message and no designer opens.
        if (!isPermission) {
            view.showMessage(
                ResManager.loadKDString("没有权限，请查验权限后再试。", "", "bd-mpdm-formplugin"));
            return;
        }

        //在新窗口中打开表单设计器
        String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
        //1.先找到表单所属开发单元
        QFilter qFormId = new QFilter("form", "=", formId);
        // The unit relation table gives the business app that owns the form; the designer needs it
        // as bizappid.
        DynamicObject formappInfo =
            QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp,bizunit",
                new QFilter[] {qFormId});
        // No relation row means the form has no development unit to open, so a message is shown
        // instead.
        if (StringUtils.isBlank(formappInfo)) {
            view.showMessage(
                ResManager.loadKDString("页面无跳转内容。", "GetMetaInfoFromPlugin_31", "bd-mpdm-formplugin"));
            return;
        }
        String appId = formappInfo.getString("bizapp");
        //2.找到表单的模型类型
        DynamicObject formInfo = BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_formmeta");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ide_formdesigner");
        formShowParameter.setCustomParam("id", formId);
        formShowParameter.setCustomParam("number", formNumber);
        formShowParameter.setCustomParam("bizappid", appId);
        formShowParameter.setClientParam("modeltype", formInfo.get("modeltype"));
        // The designer opens in a new browser window, leaving the result grid in place.
        formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        view.showForm(formShowParameter);
    }

}
