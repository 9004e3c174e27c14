package kd.bd.mpdm.formplugin.mftorder;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.query.helper.BomVersionQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener,RowClickEventListener,BeforeF7SelectListener {

    private void setManuversionF7Filter(BeforeF7SelectEvent evt){
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        // With no row selected, the F7 opens without any of these filters. Otherwise only the
        // first selected row is used.
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        int rowIndex = entryGrid.getSelectRows()[0];
        BigDecimal qty = (BigDecimal)this.getModel().getValue("qty",rowIndex);
        Date expendbomtime = (Date)this.getModel().getValue("expendbomtime", rowIndex);
        // Both ranges are inclusive: the row quantity must lie within beginqty..endqty and the
        // expansion time within begindate..enddate.
        QFilter qfilter1 = new QFilter("beginqty", "<=", qty).and(new QFilter("endqty", ">=", qty));
        qfilter1.and(new QFilter("begindate","<=",expendbomtime).and(new QFilter("enddate",">=",expendbomtime)));
        DynamicObject mftmaterial = (DynamicObject)this.getModel().getValue("material",rowIndex);
        if(mftmaterial != null){
            qfilter1.and(new QFilter("material","=", mftmaterial.getPkValue()));
            //bd物料
            DynamicObject material = (DynamicObject)this.getModel().getValue("materielmasterid",rowIndex);
            boolean isUseAuxpty = material.getBoolean("isuseauxpty");
            DynamicObject config = (DynamicObject)this.getModel().getValue("configuredcode",rowIndex);
            DynamicObject auxPro = (DynamicObject)this.getModel().getValue("auxproperty");
            Set<String> bomTypeSet = new HashSet<>(2);
            bomTypeSet.add("B");
            bomTypeSet.add("C");
            //管理属性不为空，辅助属性为空
            if(config != null && auxPro == null) {
                // A configured code restricts the list to BOMs whose type purpose is B or C.
                qfilter1.and(new QFilter("bom.type.purpose", "in", bomTypeSet));
            }else if(config == null && auxPro != null && isUseAuxpty) {
                //辅助属性不为空、管理属性为空、物料启用辅助属性
                qfilter1 = this.setAuxProFilter(rowIndex, qfilter1, mftmaterial, material, auxPro);
            }else if(config != null && auxPro != null && isUseAuxpty) {
                //辅助属性、管理属性不为空、物料启用辅助属性
                qfilter1.and(new QFilter("bom.type.purpose", "in", bomTypeSet));
                qfilter1 = this.setAuxProFilter(rowIndex, qfilter1, mftmaterial, material, auxPro);
            }
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            // Single select, because one value is filled into one row.
            listShowParameter.setMultiSelect(false);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter1);
        }else{
            // Cancelling keeps the F7 from opening until a material is entered.
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。","MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * Narrows the version F7 to BOMs with the same aux property as the row's current BOM, when the
     * material requires it.
     */
    private QFilter setAuxProFilter(int rowIndex, QFilter qfilter1, DynamicObject mftmaterial, DynamicObject material, DynamicObject auxPro) {
        Set<Object> auxProIds = new HashSet(16);
        DynamicObjectCollection auxptyEntrys = material.getDynamicObjectCollection("auxptyentry");

        for(DynamicObject auxptyEntry : auxptyEntrys) {
            auxProIds.add(auxptyEntry.getDynamicObject("auxpty").getPkValue());
        }

        Map<Object, Object> auxProIdMap = new HashMap(16);
        QFilter qFilter = new QFilter("id", "in", auxProIds);
        DataSet auxProperty = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_auxproperty", "id,flexfield", new QFilter[]{qFilter}, (String)null);

        for(Row row : auxProperty) {
            auxProIdMap.put(row.get("id"), row.get("flexfield"));
        }

        Object auxProPkValue = auxPro.getPkValue();
        Map<Long, Map<String, Object>> flexValues = new HashMap(16);
        DynamicObject rsDyn = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(auxProPkValue, "bd_flexauxprop");
        if (rsDyn != null) {
            long id = rsDyn.getLong("id");
            String json = rsDyn.getString("value");
            Map<String, Object> values = (Map)JSON.parseObject(json, Map.class);
            flexValues.put(id, values);
        }
        Map<Object,Object> bomAuxProvalues = new HashMap<>(16);
        Map<Object, Object> auxProFlexAndId = new HashMap(16);
        DynamicObject bomDyn = (DynamicObject)this.getModel().getValue("bomid", rowIndex);
        if(bomDyn != null){
            bomDyn.getDynamicObject("materialid").getPkValue();
            DynamicObject bomAuxProperty = bomDyn.getDynamicObject("auxproperty");
            if(bomAuxProperty != null){
                DynamicObject auxproDyn = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(bomAuxProperty.getPkValue(), "bd_flexauxprop");
                if(auxproDyn != null){
                    String json = auxproDyn.getString("value");
                    // These are the values of the aux property on the BOM currently on the row,
                    // compared key by key below.
                    bomAuxProvalues = (Map<Object, Object>) JSON.parseObject(json, Map.class);
                    //bom辅助属性
                    auxProFlexAndId.put(auxProperty, auxproDyn.getPkValue());
                }
            }
        }


        List<String> auxptyKeys = new ArrayList<>(16);
        for(DynamicObject auxptyEntry : auxptyEntrys){
            boolean isaffectplan = auxptyEntry.getBoolean("isaffectplan");
            if(isaffectplan){
                // The flex field of each plan-affecting aux entry is the key looked up in both
                // value maps.
                String flexfield = (String)auxProIdMap.get(auxptyEntry.getDynamicObject("auxpty").getPkValue());
                auxptyKeys.add(flexfield);
            }
        }
        // isAffectPlan ends true only if every plan-affecting key has a non-null BOM value equal
        // to the row's value. No keys, or no row aux values, leave it false, and then no filter is
        // added.
        boolean isAffectPlan=false;
        for(String auxptyKey : auxptyKeys){
            if (flexValues != null && flexValues.size() != 0){
                Map<String,Object> flexBizValues = (Map)flexValues.get(auxProPkValue);
                Object bomAuxProvalue = bomAuxProvalues.get(auxptyKey);
                Object flexBizValue = flexBizValues.get(auxptyKey);
                if(bomAuxProvalue != null && bomAuxProvalue.equals(flexBizValue)){
                    isAffectPlan=true;
                }else{
                    isAffectPlan=false;
                    break;
                }
            }
        }

        boolean isBompauxattmust = mftmaterial.getBoolean("isbompauxattmust");
        // The BOM aux property filter is added only when the material requires a BOM aux attribute
        // and all plan-affecting values match.
        if(isBompauxattmust && isAffectPlan){
            qfilter1.and(new QFilter("bom.auxproperty","=",auxProFlexAndId.get(auxProperty)));
        }
        return qfilter1;
    }

    /**
     * bom F7过滤
     * @param evt
     */
    private void setBOMF7Filter(BeforeF7SelectEvent evt) {
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        // 未选中行，直接返回
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        int rowIndex = entryGrid.getSelectRows()[0];
        DynamicObject mftmaterial = (DynamicObject)this.getModel().getValue("material",rowIndex);
        if(mftmaterial == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。","MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        QFilter qfilter = new QFilter("materialid", "=",mftmaterial.getDynamicObject("masterid").getPkValue());
        DynamicObject transactiontype = (DynamicObject)this.getModel().getValue("transactiontype");
        if(transactiontype != null) {
            DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
            if (CollectionUtils.isNotEmpty(bomtypes)) {
                List<Object> pkValues = new ArrayList<>();
                for (DynamicObject dyn : bomtypes) {
                    pkValues.add(dyn.get("fbasedataid_id"));
                }
                qfilter.and(new QFilter("type", "in", pkValues));
            }
        }
        DynamicObject configuredcode = (DynamicObject)this.getModel().getValue("configuredcode",rowIndex);
        if(null != configuredcode){
            QFilter qfilterConfig = new QFilter("configuredcode", "=", configuredcode.getPkValue());
            // With a configured code, BOMs with that code or BOMs of purpose B are both allowed.
            qfilterConfig.or(new QFilter("type.purpose","=","B"));
            qfilter.and(qfilterConfig);
        }
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);

        // 获取当前行物料启用物料版本
        Map<Object, DynamicObject> boms = BusinessDataServiceHelper.loadFromCache("pdm_mftbom",
                "id,type,type.isversion,version",
                new QFilter[]{qfilter});
        boolean isenablematerialversion = false;
        DynamicObject bdmaterial = (DynamicObject)mftmaterial.getDynamicObject("masterid");
        if (bdmaterial != null) {
            bdmaterial = MaterialQueryHelper.getDataCacheByID(bdmaterial.getPkValue());
            isenablematerialversion = bdmaterial.getBoolean("isenablematerialversion");
        }

        List<Long> pkValues = new ArrayList<>();
        for (Map.Entry<Object, DynamicObject> entry : boms.entrySet()) {
            DynamicObject bom = entry.getValue();
            if(null == bom || null == bom.getDynamicObject("type")){
                continue;
            }
            // Versioned BOMs are kept only when they have an expansion time, a version and a
            // matching date window. Non-versioned BOMs pass straight through.
            if(isenablematerialversion || bom.getDynamicObject("type").getBoolean("isversion")){
                Object exptendtimeObj = this.getModel().getValue("expendbomtime", rowIndex);//展开物料需求计划时间
                if(null == exptendtimeObj){
                    continue;
                }
                Date expendbomtime = (Date) exptendtimeObj;
                if(bom.getDynamicObject("version") == null){
                    continue;
                }
                DynamicObject bomVersion = BomVersionQueryHelper.getDataCacheByID(bom.getDynamicObject("version").getPkValue());
                Date effectDate = bomVersion.getDate("effectdate");
                Date invalidDate = bomVersion.getDate("invaliddate");
                // Both version dates are exclusive bounds. A BOM whose version starts or ends
                // exactly at the expansion time is left out, and so is one with a missing date.
                if(null != effectDate && null != invalidDate && expendbomtime.before(invalidDate) && expendbomtime.after(effectDate)){
                    pkValues.add(bom.getLong("id"));
                }
                continue;
            }
            pkValues.add(bom.getLong("id"));
        }
        QFilter qfilter2 = new QFilter("id", "in", pkValues);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter2);

        DynamicObject wbs=(DynamicObject)this.getModel().getValue("wbs",rowIndex);
        if(wbs != null){
            // BOMs tied to the row's WBS are allowed, as well as BOMs with no WBS (0 or null).
            QFilter qfilter3 = new QFilter("wbs", "=", wbs.getPkValue()).or(new QFilter("wbs","=",0l)).or(new QFilter("wbs","is null",null));
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter3);
        }
    }
    /**
     * 单位字段值改变触发
     * @param cd 值改变触发事件参数类
     */
    private void propChangeUnit(ChangeData cd) {
        Object newValue = cd.getNewValue();
        this.getModel().setValue("entryunit", newValue);
        int rowIndex = cd.getRowIndex();
        // 单位不为空时，带出物料的基本单位和辅助单位
        if(newValue != null){
            DynamicObject mftmaterial = (DynamicObject) getModel().getValue("material", rowIndex);
            // A non-null unit assumes the row already has a material, since its master is read
            // without a null check.
            DynamicObject bdmaterial = (DynamicObject) mftmaterial.get("masterid");
            bdmaterial = MaterialQueryHelper.getDataCacheByID(bdmaterial.getPkValue());
            DynamicObject baseunitDO = bdmaterial.getDynamicObject("baseunit");
            DynamicObject auxunitDO = bdmaterial.getDynamicObject("auxptyunit");
            // A missing unit maps to id 0, which clears the target field.
            Long desmuid = baseunitDO == null ? 0l : baseunitDO.getLong("id");
            Long auxmuid = auxunitDO == null ? 0l : auxunitDO.getLong("id");
            this.getModel().setItemValueByID("baseunit",desmuid,rowIndex);
            this.getModel().setItemValueByID("entrybaseunit",desmuid);
            this.getModel().setItemValueByID("auxptyunit",auxmuid,rowIndex);
            this.getModel().setItemValueByID("entryauxptyunit",auxmuid);
        }else{
            // Clearing the unit also clears the base and aux units on both the row and the summary
            // fields.
            this.getModel().setItemValueByID("baseunit",0,rowIndex);
            this.getModel().setItemValueByID("entrybaseunit",0);
            this.getModel().setItemValueByID("auxptyunit",0,rowIndex);
            this.getModel().setItemValueByID("entryauxptyunit",0);
        }
    }

    /**
     * 数量字段值改变触发
     * @param cd 值改变触发事件参数类
     */
    private void propChangeQty(ChangeData cd) {
        // The flag stays "true" while the summary fields, yield, plan end time and co-products are
        // rewritten below. It is set back to "false" at the end, so the writes here run while it
        // is "true".
        this.getPageCache().put("isIgnoreChangeListener", "true");
        int rowIndex = cd.getRowIndex();
        // 计算超发数量
        calHighQty(rowIndex);
        // 计算少发数量
        calLowQty(rowIndex);
        // 将基本数量更新到汇总行基本数量
        Object baseqty = this.getModel().getValue("baseqty",rowIndex);
        this.getModel().setValue("entrybaseqty",baseqty);
        // 辅基数量更新
        Object auxqty = this.getModel().getValue("auxptyqty",rowIndex);
        this.getModel().setValue("entryauxptyqty",auxqty);
        // 设置产量
        setYieldrateQty(rowIndex, DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(),"qty",rowIndex), DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(),"yieldrate",rowIndex));
        // 当物料计划的提前期类型为B时重算计划完工时间
        Object materielmaster = this.getModel().getValue("materielmasterid",rowIndex);
        Long materialId = this.getDyObjId(materielmaster);
        if(materialId != null){
            // 物料计划已启用且状态为C
            QFilter qFilter = new QFilter("masterid", "=",materialId);
            qFilter.and(new QFilter("enable","=","1"));
            // Only an enabled material plan with status C triggers the recalculation, and only
            // when its lead time type is B.
            qFilter.and(new QFilter("status","=","C"));
            DynamicObject materialPlan = BusinessDataServiceHelper.loadSingle("mpdm_materialplan"
                    ,"id,leadtimetype"
                    , new QFilter[]{qFilter});
            if(materialPlan != null){
                String leadTimeType = materialPlan.getString("leadtimetype");
                if("B".equals(leadTimeType)){
                    calPlanEndTime(rowIndex);
                }
            }
        }
        // 改变联副产品数量
        this.autoChangeCoproduct(rowIndex,"qty");

        this.changeQtyOrUnit("qty", cd.getNewValue(), rowIndex);
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * 基本数量字段值改变触发
     * @param cd 值改变触发事件参数类
     */
    private void propChangeBaseQty(ChangeData cd) {
        this.getPageCache().put("isIgnoreChangeListener", "true");
        int rowIndex = cd.getRowIndex();
        Object baseunit = this.getModel().getValue("baseunit",rowIndex);
        // The early return must also reset the flag, or it would stay "true" after this call.
        if(baseunit == null){
            this.getPageCache().put("isIgnoreChangeListener", "false");
            return;
        }
        // 计算超发数量
        calHighQty(rowIndex);
        // 计算少发数量
        calLowQty(rowIndex);
        // 将基本数量更新到汇总行基本数量
        Object baseqty = this.getModel().getValue("baseqty",rowIndex);
        this.getModel().setValue("entrybaseqty",baseqty);
        // 辅基数量更新
        Object auxqty = this.getModel().getValue("auxptyqty",rowIndex);
        this.getModel().setValue("entryauxptyqty",auxqty);
        // 改变联副产品数量
        this.autoChangeCoproduct(rowIndex,"baseqty");
        this.changeQtyOrUnit("baseqty", cd.getNewValue(), rowIndex);
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * 辅助数量字段值改变触发
     * @param cd 值改变触发事件参数类
     */
    private void propChangeAuxptQty(ChangeData cd) {
        this.getPageCache().put("isIgnoreChangeListener", "true");
        int rowIndex = cd.getRowIndex();
        // The base quantity is read only after changeQtyOrUnit runs, so the summary field gets the
        // value as it stands after that call.
        this.changeQtyOrUnit("auxptyqty", cd.getNewValue(), rowIndex);
        Object baseqty = this.getModel().getValue("baseqty",rowIndex);
        this.getModel().setValue("entrybaseqty",baseqty);
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * BOM字段值改变触发
     * @param cd 值改变触发事件参数类
     */
    private void propChangeBOM(ChangeData cd) {
        String typename = this.getModel().getDataEntityType().getName();
        // BOM changes on pom_mroorder do nothing here.
        if("pom_mroorder".equals(typename)){
            return;
        }
        int rowIndex = cd.getRowIndex();
        Object newValue = cd.getNewValue();
        DynamicObject bom = (DynamicObject)newValue;
        DynamicObject mftmaterial = (DynamicObject)this.getModel().getValue("material", rowIndex);
        if(bom == null){
            // The aux property is cleared only when there is no material or the BOM is not
            // mandatory. The summary field is then made editable again.
            if(mftmaterial == null || (this.checkBOMMustInput(rowIndex) == false)){
                this.getModel().setValue("auxproperty", null, rowIndex);
                this.getModel().setValue("entryauxproperty", null);
                this.getView().setEnable(Boolean.TRUE,"entryauxproperty");
            }
            this.setBomVersion(rowIndex);
        }
        // 设置产量
        setYieldrateAll(rowIndex);
        // 自动生成工单行
        autoCreateEntryByBOM(rowIndex);
    }

    /**
     * 根据物料计划的提前期计算计划完工时间
     * @param rowindex，录入行
     */
    private void calPlanEndTime(int rowindex) {
        // 获取计划组织
        Object org = this.getModel().getValue("org");
        Long orgId = this.getDyObjId(org);
        DynamicObject mftmaterial = (DynamicObject)this.getModel().getValue("material", rowindex);
        if(mftmaterial == null){return;}
        Date value = (Date)this.getModel().getValue("planbegintime",rowindex);
        // 当计划开始时间不为空使用计划开始时间，否则使用当前时间
        Date begindate = value==null? new Date():value;
        // 物料计划-提前期类型
        Date planEndDate = null;
        DynamicObject planInfo= getMaterialPlanInfo(rowindex);
        if(planInfo != null){
            String leadtimetype = planInfo.getString("leadtimetype");
            int fixedleadtime = planInfo.getInt("fixedleadtime");//固定固定提前期
            int changeleadtime = planInfo.getInt("changeleadtime");//变动时间
            int changebatch = planInfo.getInt("changebatch");//变动批量
            if("A".equals(leadtimetype)){
                Date endDate = this.getToWorkDateToDate(fixedleadtime, begindate, orgId);
                planEndDate = endDate;
            }else if("B".equals(leadtimetype)){
                BigDecimal qty = (BigDecimal)this.getModel().getValue("qty",rowindex);
                BigDecimal decChangebatch = new BigDecimal(changebatch);
                BigDecimal decChangeleadtime = new BigDecimal(changeleadtime);
                // A zero change batch leaves planEndDate null, so planendtime keeps its old value
                // instead of dividing by zero.
                if(changebatch != 0){
                    // Rounds the quantity-scaled lead time up to whole days. For example, qty 26
                    // with changeleadtime 2 and changebatch 10 gives 52 / 10 = 5.2, so 6 days; qty
                    // 25 gives exactly 5 days.
                    BigDecimal preTime = qty.multiply(decChangeleadtime).divide(decChangebatch,0,BigDecimal.ROUND_UP);
                    int preDays = preTime.setScale(0, BigDecimal.ROUND_UP).intValue();
                    Date endDate = this.getToWorkDateToDate(preDays, begindate, orgId);
                    planEndDate = endDate;
                }
            }
        }else{
            // With no material plan info, the planned end time equals the begin date, which is the
            // planned start time or else the current time.
            planEndDate = begindate;
        }

        if(planEndDate != null){
            this.getModel().setValue("planendtime", planEndDate, rowindex);
        }
    }

    public static Date getToWorkDateToDate(int toDays,Date startDate,Long orgId){
        return CalendarUtils.getToWorkDateToDate(toDays, startDate, orgId);
    }

    //判断obj是long 还是DynamicObject
    public static Long getDyObjId(Object dyObj){
        if(dyObj == null){
            return null;
        }
        if(dyObj instanceof DynamicObject){
            return ((DynamicObject)dyObj).getLong("id");
        }else if(dyObj instanceof Long){
            return (Long)dyObj;
        }else{
            return null;
        }
    }

}
