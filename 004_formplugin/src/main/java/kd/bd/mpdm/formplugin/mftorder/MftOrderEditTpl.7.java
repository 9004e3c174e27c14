package kd.bd.mpdm.formplugin.mftorder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Bill edit plugin shared by several manufacturing-order entities (see the entity ids in
 * setDefaultTrans). It mirrors the selected tree entry row into header-level entry* fields and
 * sets their enable state.
 */
public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener,
    BeforeF7SelectListener {

    /**
     * Copies the given tree entry row into the header-level entry* display fields. A null entry
     * empties them all instead.
     */
    private void showOtherInfo(DynamicObject entry, int rowIndex) {
        // Every write below happens with the isIgnoreChangeListener page-cache flag at "true". The
        // non-null path sets it back to "false" as its last step.
        getPageCache().put("isIgnoreChangeListener", "true");

        if (entry == null) {
            getModel().setValue("entrymaterial", null);// 多一个属性：物料
            getModel().setValue("entryauxproperty", null);
            getModel().setValue("entryyieldrate", null);
            getModel().setValue("entryestscrapqty", null);
            getModel().setValue("entryinwardept", null);
            getModel().setValue("entrywarehouse", null);
            getModel().setValue("entrylocation", null);
            getModel().setValue("entryiscontrolqty", null);
            getModel().setValue("entryinwarmax", null);
            getModel().setValue("entryinwarmin", null);
            getModel().setValue("entryrcvinhighlimit", null);
            getModel().setValue("entryrcvinlowlimit", null);
            getModel().setValue("entryoutputoperation", null);
            getModel().setValue("entryrptqty", null);
            getModel().setValue("entryreportqty", null);
            getModel().setValue("entryworkwasteqty", null);
            getModel().setValue("entrymtlcostqty", null);
            getModel().setValue("entryqualifiedqty", null);
            getModel().setValue("entryunqualifiedqty", null);
            getModel().setValue("entryscrapqty", null);
            getModel().setValue("entryrepairqty", null);
            getModel().setValue("entryreworkqty", null);
            getModel().setValue("entrypickingpairs", null);
            getModel().setValue("entrystockqty", null);
            getModel().setValue("entryquainwaqty", null);
            getModel().setValue("entryunquainwaqty", null);
            getModel().setValue("entryscrinwaqty", null);
            getModel().setValue("entryrepinwaqty", null);
            getModel().setValue("entryplansuretime", null);
            getModel().setValue("entrytransmittime", null);
            getModel().setValue("entrystartworktime", null);
            getModel().setValue("entryendworktime", null);
            getModel().setValue("entryclosetime", null);
            getModel().setValue("entrycloser", null);
            getModel().setValue("entrycompletime", null);
            getModel().setValue("entrysourcebilltype", null);
            getModel().setValue("entrysourcebillnumber", null);
            getModel().setValue("entrysourceentryseq", null);
            getModel().setValue("entryunit", null);
            // -1 rather than null marks that no row is shown; the other path writes rowIndex here.
            getModel().setValue("entryseq", -1);
            getModel().setValue("entrybaseunit", null);
            getModel().setValue("entrybaseqty", null);
            getModel().setValue("entryauxptyunit", null);
            getModel().setValue("entryauxptyqty", null);
            getModel().setValue("entryacceptqty", null);
            getModel().setValue("entrysrcsplitbillnumber", null);// 源头分批次单号:srcsplitbillnumber
            getModel().setValue("entrysrcsplitbillseq", null);// 源头分批次单行:srcsplitbillseq

            return;
        }

        // 标签界面
        DynamicObject material = (DynamicObject)entry.get("material");
        DynamicObject auxproperty = (DynamicObject)entry.get("auxproperty");
        DynamicObject inwardept = (DynamicObject)entry.get("inwardept");
        DynamicObject unit = (DynamicObject)entry.get("unit");
        DynamicObject warehouse = (DynamicObject)entry.get("warehouse");
        DynamicObject location = (DynamicObject)entry.get("location");
        boolean iscontrolqty = entry.getBoolean("iscontrolqty");
        BigDecimal inwarmax = entry.getBigDecimal("inwarmax");
        BigDecimal inwarmin = entry.getBigDecimal("inwarmin");
        DynamicObject outputoperation = (DynamicObject)entry.get("outputoperation");
        BigDecimal rptqty = entry.getBigDecimal("rptqty");
        BigDecimal reportqty = entry.getBigDecimal("reportqty");
        BigDecimal workwasteqty = entry.getBigDecimal("workwasteqty");
        BigDecimal mtlcostqty = entry.getBigDecimal("mtlcostqty");
        BigDecimal qualifiedqty = entry.getBigDecimal("qualifiedqty");
        BigDecimal unqualifiedqty = entry.getBigDecimal("unqualifiedqty");
        BigDecimal scrapqty = entry.getBigDecimal("scrapqty");
        BigDecimal repairqty = entry.getBigDecimal("repairqty");
        BigDecimal reworkqty = entry.getBigDecimal("reworkqty");
        BigDecimal pickingpairs = entry.getBigDecimal("pickingpairs");
        BigDecimal stockqty = entry.getBigDecimal("stockqty");
        BigDecimal quainwaqty = entry.getBigDecimal("quainwaqty");
        BigDecimal unquainwaqty = entry.getBigDecimal("unquainwaqty");
        BigDecimal scrinwaqty = entry.getBigDecimal("scrinwaqty");
        BigDecimal repinwaqty = entry.getBigDecimal("repinwaqty");
        Date plansuretime = (Date)entry.getDate("plansuretime");
        Date transmittime = (Date)entry.getDate("transmittime");
        Date startworktime = (Date)entry.getDate("startworktime");
        Date endworktime = (Date)entry.getDate("endworktime");
        Date closetime = (Date)entry.getDate("closetime");
        DynamicObject closer = entry.getDynamicObject("closer");
        Date completetime = (Date)entry.getDate("completime");
        String sourcebilltype = entry.getString("sourcebilltype");
        String sourcebillnumber = entry.getString("sourcebillnumber");
        String sourceentryseq = entry.getString("sourceentryseq");

        // 子单据体
        BigDecimal entryrcvinhighlimit = entry.getBigDecimal("rcvinhighlimit");
        BigDecimal entryrcvinlowlimit = entry.getBigDecimal("rcvinlowlimit");
        // Base unit, base quantity, auxiliary unit and auxiliary quantity are read from the model
        // by rowIndex, not from entry. The caller must pass the index of the same row that entry
        // holds.
        DynamicObject baseunit = (DynamicObject)getModel().getValue("baseunit", rowIndex);
        BigDecimal baseqty = (BigDecimal)getModel().getValue("baseqty", rowIndex);
        DynamicObject auxunit = (DynamicObject)getModel().getValue("auxptyunit", rowIndex);
        BigDecimal auxqty = (BigDecimal)getModel().getValue("auxptyqty", rowIndex);
        BigDecimal estscrapqty = entry.getBigDecimal("estscrapqty");
        BigDecimal acceptqty = entry.getBigDecimal("acceptqty");
        String srcsplitbillnumber = entry.getString("srcsplitbillnumber");
        DynamicObject srcsplitbillseq = entry.getDynamicObject("srcsplitbillseq");
        DynamicObject omsrcsplitbillseq = null;
        // omsrcsplitbillseq is read only when the entry's type declares it, so this template also
        // works for order entities whose rows lack that property.
        if(entry.containsProperty("omsrcsplitbillseq")) {
            omsrcsplitbillseq = entry.getDynamicObject("omsrcsplitbillseq");
        }
        // srcsplitbillseq takes precedence over omsrcsplitbillseq. If both are null,
        // entrysrcsplitbillseq is not written and keeps whatever value it already held.
        if(null != srcsplitbillseq) {
            getModel().setValue("entrysrcsplitbillseq", srcsplitbillseq.getString("entryseq"));
        }else if(null != omsrcsplitbillseq){
            getModel().setValue("entrysrcsplitbillseq", omsrcsplitbillseq.getString("entryseq"));
        }

        // ------------------------------------------------------------------------
        // 产出率：通过行
        getModel().setValue("entryyieldrate", entry.get("yieldrate"));
        // 预计报废数量：通过行
        getModel().setValue("entryestscrapqty", entry.get("scrapqty"));

        // 产品：通过行取值
        getModel().setValue("entrymaterial", material);
        // 单位：通过行取值
        getModel().setValue("entryunit", unit);
        // 辅助属性：通过行取值
        getModel().setValue("entryauxproperty", auxproperty);
        // ---
        // 报工部门：通过行
        getModel().setValue("entryinwardept", inwardept);
        //
        getPageCache().put("isIgnoreChangeListener", "true");
        // 入库仓库：通过行
        getModel().setValue("entrywarehouse", warehouse);
        // 入库仓位：通过行
        getModel().setValue("entrylocation", location);
        // 生成入库：通过行
        getModel().setValue("entryiscontrolqty", iscontrolqty);
        // 通过行
        getModel().setValue("entryinwarmax", inwarmax);// 入库上限
        getModel().setValue("entryinwarmin", inwarmin);// 入库下限
        // 产出作业：通过行
        getModel().setValue("entryoutputoperation", outputoperation);
        // 实际累计报工数量：通过行
        getModel().setValue("entryrptqty", rptqty);
        getModel().setValue("entryreportqty", reportqty);// 报工数量
        getModel().setValue("entryworkwasteqty", workwasteqty);// 机时损耗数量
        getModel().setValue("entrymtlcostqty", mtlcostqty);// 机物料损耗数量
        getModel().setValue("entryqualifiedqty", qualifiedqty);// 良品数量
        getModel().setValue("entryunqualifiedqty", unqualifiedqty);// 次品数量
        getModel().setValue("entryscrapqty", scrapqty);// 报废数量
        getModel().setValue("entryrepairqty", repairqty);// 返修数量
        getModel().setValue("entryreworkqty", reworkqty);// 返工数量
        getModel().setValue("entrypickingpairs", pickingpairs);
        getModel().setValue("entrystockqty", stockqty);// 累计入库数量
        getModel().setValue("entryquainwaqty", quainwaqty);// 良品入库数量
        getModel().setValue("entryunquainwaqty", unquainwaqty);// 次品入库数量
        getModel().setValue("entryscrinwaqty", scrinwaqty);// 报废入库数量
        getModel().setValue("entryrepinwaqty", repinwaqty);// 返修入库数量
        // ---
        getModel().setValue("entryplansuretime", plansuretime);// 计划确认时间
        getModel().setValue("entrytransmittime", transmittime);// 下达时间
        getModel().setValue("entrystartworktime", startworktime);// 最早开始工时间
        getModel().setValue("entryendworktime", endworktime);// 最晚完工时间
        getModel().setValue("entryclosetime", closetime);// 关闭日期
        getModel().setValue("entrycloser", closer);// 关闭人
        getModel().setValue("entrycompletime", completetime);// 完工时间
        // ---
        getModel().setValue("entrysourcebilltype", sourcebilltype);// 源单类型
        getModel().setValue("entrysourcebillnumber", sourcebillnumber);// 源单编号
        getModel().setValue("entrysourceentryseq", sourceentryseq);// 源单行号
        // ---
        getModel().setValue("entryseq", rowIndex);// 行号
        //
        getModel().setValue("entryrcvinhighlimit", entryrcvinhighlimit);// 收货上限
        getModel().setValue("entryrcvinlowlimit", entryrcvinlowlimit);// 收货下限
        // 基本计量单位
        getModel().setValue("entrybaseunit", baseunit);
        // 基本计量单位数量
        getModel().setValue("entrybaseqty", baseqty);
        // 辅助计量单位
        getModel().setValue("entryauxptyunit", auxunit);
        // 辅助计量单位数量
        getModel().setValue("entryauxptyqty", auxqty);
        // 预计报废数量
        getModel().setValue("entryestscrapqty", estscrapqty);
        // 批次生成数量
        getModel().setValue("entryacceptqty", acceptqty);
        // 源头分批次单号
        getModel().setValue("entrysrcsplitbillnumber", srcsplitbillnumber);
        // ---
        getPageCache().put("isIgnoreChangeListener", "false");
    }

    // 界面控制：根据条件设置控件状态
    private void setSomeControl(DynamicObject entry) {
        getPageCache().put("isIgnoreChangeListener", "true");
        if (entry == null) {
            // 辅助属性：锁屏
            getView().setEnable(false, "entryauxproperty");
            // 报工部门：锁屏
            getView().setEnable(false, "entryinwardept");
            // 入库仓库：锁屏
            getView().setEnable(false, "entrywarehouse");
            // 入库仓位：锁屏
            getView().setEnable(false, "entrylocation");
            // 生成入库：锁屏
            getView().setEnable(false, "entryiscontrolqty");
            // 入库上限：锁屏
            getView().setEnable(false, "entryinwarmax");
            // 入库下限：锁屏
            getView().setEnable(false, "entryinwarmin");
            // 产出作业：锁屏
            this.getView().setEnable(false, "entryoutputoperation");
            this.getView().setEnable(true, "advconbaritemap2");
        } else {
            // 报工部门：解锁屏
            getView().setEnable(true, "entryinwardept");
            // 入库仓库：解锁屏
            getView().setEnable(true, "entrywarehouse");
            // 生成入库：解锁屏
            getView().setEnable(true, "entryiscontrolqty");
            // 获取：启用仓位
            Object warehouseObj = getModel().getValue("entrywarehouse");
            // With no warehouse chosen, the enable state of entrylocation is left as it was.
            // Otherwise it follows the warehouse's isopenlocation, reloaded from cache with only
            // that field.
            if (null != warehouseObj) {
                DynamicObject warehouse = (DynamicObject)warehouseObj;
                long warehouseId = warehouse.getLong("id");
                // loadSingleFromCache may return cached data, so a warehouse changed very recently
                // can show its old isopenlocation value.
                warehouse = BusinessDataServiceHelper.loadSingleFromCache(warehouseId, "bd_warehouse", "isopenlocation");
                boolean isopenlocation = warehouse.getBoolean("isopenlocation");
                if (isopenlocation) {
                    // 入库仓位：解锁屏
                    getView().setEnable(true, "entrylocation");
                } else {
                    // 入库仓位：锁屏
                    getView().setEnable(false, "entrylocation");
                }
            }

            // 入库上下限：按生成入库控制
            if (entry.getBoolean("iscontrolqty")) {
                // 解锁屏
                getView().setEnable(true, "entryrcvinhighlimit", "entryrcvinlowlimit");
            } else {
                // 锁屏
                getView().setEnable(false, "entryinwarmax", "entryinwarmin", "entryrcvinhighlimit",
                    "entryrcvinlowlimit");
            }
            // 辅助属性：借助V关联的物料

            DynamicObject material = (DynamicObject)entry.get("material");
            if (material != null) {
                // The row's material is keyed as a bd_materialmftinfo record. Its masterid leads
                // to the bd_material record, which holds isuseauxpty, so this costs two loads per
                // call.
                DynamicObject mftmaterial = BusinessDataServiceHelper.loadSingle(material.getPkValue(),
                    "bd_materialmftinfo");
                material = (DynamicObject)mftmaterial.get("masterid");
                material = BusinessDataServiceHelper.loadSingle(material.getPkValue(), "bd_material");
                setAuxpropLock(material);
            } else {
                // 锁屏
                getView().setEnable(false, "entryauxproperty");
            }
            /**
             * 若单据体分录行的产品类型为联副产，则产出作业锁屏
             */
            String producttype = (String)entry.getString("producttype");
            // Product type "C" locks the output operation and enables advconbaritemap2. Any other
            // value, including null, does the opposite. The null-entry branch also enables
            // advconbaritemap2.
            if ("C".equals(producttype)) {
                // 产出作业：锁屏
                this.getView().setEnable(false, "entryoutputoperation");
                this.getView().setEnable(true, "advconbaritemap2");
            } else {
                // 产出作业：解锁屏
                this.getView().setEnable(true, "entryoutputoperation");
                this.getView().setEnable(false, "advconbaritemap2");
            }

        }
        getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * Locks the same fields as the null-entry branch of setSomeControl. Unlike it, this touches
     * neither advconbaritemap2 nor the isIgnoreChangeListener flag.
     */
    private void lockSomeControls() {
        // 辅助属性：锁屏
        getView().setEnable(false, "entryauxproperty");
        // 报工部门：锁屏
        getView().setEnable(false, "entryinwardept");
        // 入库仓库：锁屏
        getView().setEnable(false, "entrywarehouse");
        // 入库仓位：锁屏
        getView().setEnable(false, "entrylocation");
        // 生成入库：锁屏
        getView().setEnable(false, "entryiscontrolqty");
        // 入库上限：锁屏
        getView().setEnable(false, "entryinwarmax");
        // 入库下限：锁屏
        getView().setEnable(false, "entryinwarmin");
        // 产出作业：锁屏
        getView().setEnable(false, "entryoutputoperation");
    }

    /**
     * Picks the BOM for one row by material, org, version, BOM types, requirement type, WBS and
     * the row's expand date. The lookup runs only when the transaction type's stockmaterials is
     * "A"; otherwise bomid is cleared.
     */
    private void setECNVersionByExpandDate(int rowIndex, DynamicObject pkmaterial, DynamicObject manuversion) {
        IDataModel model = getModel();
        DynamicObject transactype = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "transactiontype");
        // 生产事务性类型
        if (null == transactype || "D".equalsIgnoreCase(transactype.getString("stockmaterials"))
            || !"A".equals(transactype.getString("stockmaterials"))) {
            getPageCache().put("isIgnoreChangeListener", "true");
            // 设置物料清单为空
            model.setValue("bomid", null, rowIndex);
            // 设置方案为空
            IDataEntityProperty programme = model.getProperty("programme");
            // Not every order entity has a programme field, so it is cleared only where the
            // property exists.
            if (programme != null) {
                model.setValue("programme", null, rowIndex);
            }
            getPageCache().put("isIgnoreChangeListener", "false");
            return;
        }
        // 获取展开日期
        Date expendbomtime = (Date)model.getValue("expendbomtime", rowIndex);
        // A row without an expand date is matched against the BOMs valid at the current time.
        if (expendbomtime == null) {
            expendbomtime = new Date();
        }
        // 生产组织
        DynamicObject org = (DynamicObject)model.getValue("org");
        // BOM类型
        Set<Long> bomTypeIDSet = getBomTypeIDSet();
        // 设置物料清单信息
        String selectProperties = "number,enable,id,ecn,type,version,wbs,yieldrate";
        String orderByStr = "";
        DynamicObject entryRow = (DynamicObject)getModel().getEntryRowEntity("treeentryentity", rowIndex);
        DynamicObject requireType = null;
        // The check is made on the tree entry row, but the value is read from the model without a
        // row index.
        if (entryRow.containsProperty("requiretype")) {
            requireType = (DynamicObject)getModel().getValue("requiretype");
        }

        DynamicObject bom = MsBomQueryHelper.getBomFromCache(pkmaterial, Long.valueOf(org.getLong("id")), manuversion,
            bomTypeIDSet, null, null, requireType,
            DynamicObjDataUtil.getDataModelDynamicObjectData(model, "wbs"), null, null, expendbomtime,
            selectProperties, orderByStr);

        // A found BOM is written without raising the isIgnoreChangeListener flag. Only the
        // clearing path raises it.
        if (bom != null) {
            model.setValue("bomid", bom.getPkValue(), rowIndex);
        } else {
            getPageCache().put("isIgnoreChangeListener", "true");
            model.setValue("bomid", null, rowIndex);
            getPageCache().put("isIgnoreChangeListener", "false");
        }
    }

    /**
     * Fills the transaction type only when it is still empty and an org is set. It uses the org's
     * enabled, audited ("C") default record of mpdm_transactproduct.
     */
    private void setDefaultTrans() {
        DynamicObject transactype = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "transactiontype");
        if (null != transactype) {
            return;
        }

        // Holds the org value despite its name. It is used both for the base-data filter and as
        // the precondition.
        DynamicObject dept = (DynamicObject)getModel().getValue("org");
        if (dept == null) {
            return;
        }
        QFilter qFilter = new QFilter("isfault", "=", "1");
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", Long.valueOf(dept.getLong("id"))));
        qFilter.and(new QFilter("isfault", "=", "1"));
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        String entityId = getView().getEntityId();
        // Each order entity narrows the search to its own transaction type or domain. Any other
        // entity id adds no extra condition.
        switch (entityId) {
            case "pom_mftorder":
                qFilter.and(new QFilter("transactiontype", "=", 738166303168232448L));
                break;
            case "om_mftorder":
                qFilter.and(new QFilter("transactiontype", "=", 1213802446967548928L));
                break;
            case "pom_mroorder":
                qFilter.and(new QFilter("transactiontype.domain", "=", "7"));
                break;
            case "prop_mftorder":
                qFilter.and(new QFilter("transactiontype.domain", "=", "9"));
                break;
            default:
        }

        Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("mpdm_transactproduct",
            "number,name", new QFilter[] {qFilter});

        // When several records match, the map's iteration order decides which one is used. The
        // first non-null value is taken and set by its number.
        if (null != load) {
            DynamicObject trans = null;
            for (Map.Entry<Object, DynamicObject> entry : load.entrySet()) {
                trans = entry.getValue();
                if (null != trans) {
                    getModel().setItemValueByNumber("transactiontype", trans.getString("number"));
                    break;
                }
            }
        }
    }

    /**
     * A null material leaves the auxiliary property field's enable state unchanged.
     */
    private void setAuxpropLock(DynamicObject material) {
        if (material != null) {
            boolean isuseauxpty = material.getBoolean("isuseauxpty");
            if (isuseauxpty) {
                // 解锁屏
                getView().setEnable(true, "entryauxproperty");
            } else {
                // 锁屏
                getView().setEnable(false, "entryauxproperty");
            }
        }
    }

    /**
     * 生产产品控制
     * 
     * @param evt
     */
    private void setMaterialF7Filter(BeforeF7SelectEvent evt) {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("treeentryentity");
        // With no selected row, the event is not cancelled, so the material list opens without
        // these filters.
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        // 判断“生产事务性类型shutdowncontrol”生产产品产品类型为主产品or联副产品
        // 生产事务性类型
        DynamicObject transactiontype = (DynamicObject)getModel().getValue("transactiontype");
        // Without a transaction type the product-type and status rules cannot be built. The F7 is
        // therefore cancelled with a tip.
        if (transactiontype == null) {
            getView().showTipNotification(ResManager.loadKDString("请先录入“生产事务类型”。", "MftOrderEditTpl_23",
                "bd-mpdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // 生产产品—>物料主数据
        int currentrow = evt.getRow();
        // The product type comes from the row the F7 was opened on, which may differ from the
        // grid's selected row.
        String producttype = (String)getModel().getValue("producttype", currentrow);
        QFilter qFilter1 = null;
        // Only the MAIN value filters for main products. Every other value, null included, filters
        // for joint products.
        if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
            qFilter1 = new QFilter("ismainproduct", "=", "1");
        } else {
            qFilter1 = new QFilter("isjointproduct", "=", "1");
        }
        // 判断“关闭控制shutdowncontrol”生产产品物料状态为启用or暂停
        QFilter qfilter2 = null;
        // 1=允许使用；2=仅允许使用暂停的；3=仅允许使用启用的
        if (!"1".equals(transactiontype.get("shutdowncontrol").toString())) {
            if ("2".equals(transactiontype.get("shutdowncontrol").toString())) {// 仅允许使用暂停的
                qfilter2 = new QFilter("suspend", "=", "1");
            } else if ("3".equals(transactiontype.get("shutdowncontrol").toString())) {// 仅允许使用启用的
                qfilter2 = new QFilter("suspend", "=", "0");
            }
        }

        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        if (qfilter2 == null) {
            // The filters are appended to those already on the list parameter, so any earlier
            // conditions still apply.
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter1);
        } else {
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter1.and(qfilter2));
        }

    }

}
