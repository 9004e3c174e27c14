/*
 * Builds one tree row for a resource record, such as a bill or base-data entry, in the
 * multi-component Gantt view. createGanttModel works out the row's number and name from the entity
 * type, fills its cells from the template fields, and applies menus and editability from the cycle
 * model. It then stores the row on this component, attaches it to the parent component's row and
 * adds it to the row list. A child's rows go into the parent's row data, so a parent must build
 * its model before its children. Extension plugins can adjust the result through
 * changeResourceModel.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.composite.comp;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.gantt.extend.GanttExtendDefaultImpl;
import kd.bd.mpdm.common.gantt.extend.GanttExtendInterface;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCellModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttComponent;
import kd.bd.mpdm.common.gantt.trace.TraceSpanType;
import kd.bd.mpdm.common.gantt.trace.TracerWrapper;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.trace.TraceSpan;

import org.apache.commons.lang3.StringUtils;

/**
 * 多组件模式下的资源组件，如工单，工序等
 */
public class ResourceComponent extends AbstractGanttComponent {

    /**
     * Read and written only through its accessors; createGanttModel does not consult it.
     */
    private boolean existGroup = false;

    public ResourceComponent() {
    }

    public ResourceComponent(GanttBuildContext context, DynamicObject dynObj) {
        super(context, dynObj);
    }

    @Override
    public void add(AbstractGanttComponent component) {
        getGanttChildComponent().add(component);
    }

    public boolean isExistGroup() {
        return existGroup;
    }

    public void setExistGroup(boolean existGroup) {
        this.existGroup = existGroup;
    }

    @Override
    protected void remove(AbstractGanttComponent component) {
        getGanttChildComponent().remove(component);
    }

    @Override
    public void createGanttModel() {
        // The trace span is closed when the try block ends, including when model building throws.
        try (TraceSpan ignored = TracerWrapper.create(TraceSpanType.PMC_Gantt, getClass(), "createGanttModel")) {
            //获取本次请求的id
            String requestId = getContext().getRequestId();
            //零件编号、名称、编号；若编码或名称为空表达式则置为 -
            String id = String.valueOf(getDynobj().getLong("id"));
            IDataEntityType entityType = getDynobj().getDataEntityType();
            String metaKey = getDynobj().getDynamicObjectType().getName();

            // Defaults of "-" remain for entity types that are neither base data nor bills.
            String name = "-";
            String number = "-";
            if (entityType instanceof BasedataEntityType) {
                // The work-center entity keeps its name and number on the referenced master
                // record, so they are read through "masterid.".
                Boolean isWorkCenter = "mpdm_workcenter_info".equals(metaKey);
                if (isWorkCenter) {
                    name = getDynobj().getLocaleString("masterid.name").toString();
                    number = getDynobj().getString("masterid.number");
                } else {
                    name = getDynobj().getLocaleString("name").toString();
                    number = getDynobj().getString("number");
                }
            } else if (entityType instanceof BillEntityType) {
                // Bills have no separate name, so the bill number is used as both number and name.
                name = getDynobj().getString("billno");
                number = name;
            }
            //冗余父节点id，跟树结构关联使用
            String parentId = null;
            String parentObjId = getParentComponent() == null ? null : String.valueOf(getParentComponent().getDynobj().getLong("id"));
            if (StringUtils.isNotBlank(parentObjId)) {
                parentId = requestId.concat(parentObjId);
            }
            //当前json的层级结构,父节点的层级
            int level = getLevel();
            //是否为叶子节点
            boolean isLeaf = isIsleaf();
            //是否展开
            boolean isExpend = isExpand();
            //行模型的单元格展示
            List<GanttCellModel> cellsModel = createGanttCellModelByDsView(getContext(), getDynobj());
            // The row id is the request id followed by this record's id, matching the parentId
            // format children build from this component.
            GanttRowDataModel ganttRowDataModel = new GanttRowDataModel(requestId.concat(id), number, name, parentId, isLeaf, isExpend, level, cellsModel,
                    new ArrayList(), metaKey, id, parentObjId);
            ganttRowDataModel.setDataModelType(getContext().getDataModelType());
            Integer index = GanttUtils.getEntityFlagIndex(metaKey);
            // Entities without a flag index in GanttUtils get index 0.
            ganttRowDataModel.setEntityFlagIndex(index == null ? 0 : index.intValue());
            setRowdata(ganttRowDataModel);
            String billFormId = getContext().getBillFormId();
            //区分全表式打印与原有的场景 全表式打印展示不出现菜单菜单项
            if (getContext().getSchemModel().getIsPrintModeShow()) {
                //如果是全表格甘特图 则不展示行菜单项 无需予值
            } else {
                //主动将菜单值设置回去
                ganttRowDataModel.setMenus(getContext().getCycleModel()
                        .getResourceMenusMap()
                        .get(metaKey.concat("_").concat(billFormId)));
            }
            // Menus and editability are both looked up by the key metaKey + "_" + billFormId, e.g.
            // "mpdm_workcenter_info_" + form id.
            ganttRowDataModel.setEditable(getContext().getCycleModel()
                    .getResourceEditSet()
                    .contains(metaKey.concat("_").concat(billFormId)));

            AbstractGanttComponent comps = getParentComponent();
            if (comps != null) {
                // getRowdata() on the parent must already be set by the parent's own
                // createGanttModel, otherwise this dereference fails.
                comps.getRowdata().getChildNodes().add(ganttRowDataModel);
            }
            getGanttRowDataModel().add(ganttRowDataModel);

            //插件调用
            PluginProxy<GanttExtendInterface> pluginProxy = PluginProxy.create(GanttUtils.getDefaultExtendImpl(), GanttExtendInterface.class,
                    "BAMP_MPDM_GANTT_EXT");
            // changeResourceModel runs for the default extension, or for an extension whose
            // bill-form tag list is non-empty and contains the current bill form id.
            pluginProxy.callAfter(extension -> {
                //Extensions never return null，here can not block program
                GanttExtendInterface ext = (GanttExtendInterface) extension;

                //ext must be empty or default implement  default implement return size 0 and contains 0
                if (ext instanceof GanttExtendDefaultImpl
                        || (!CollectionUtils.isEmpty(ext.getBillFormTag())
                        && ext.getBillFormTag().contains(getContext().getBillFormId()))) {

                    ext.changeResourceModel(this);
                }
                return null;
            });


        }
    }

    /**
     * 根据模板字段组装甘特图行的单元格信息
     */
    private List<GanttCellModel> createGanttCellModelByDsView(GanttBuildContext context, DynamicObject dynobj) {
        //获取方案模板
        DynamicObject mGanttSourceObj = context.getmGanttSourceObj();
        DynamicObject mJobViewSchemObj = context.getmJobViewSchemObj();
        DynamicObjectCollection fieldEntryEntity = mGanttSourceObj.getDynamicObjectCollection("filedentryentity");
        DynamicObjectCollection viewColls = mJobViewSchemObj.getDynamicObjectCollection("entryentity_fieldset");

        String metaKey = getDynobj().getDynamicObjectType().getName();

        int index = 0;
        List<GanttCellModel> res = new ArrayList<>();
        // An empty or null view field set yields no cells at all, even if the source template
        // lists fields.
        if (!CollectionUtils.isEmpty(viewColls)) {
            for (DynamicObject obj : fieldEntryEntity) {
                DynamicObject entryEntity = obj.getDynamicObject("entryentityname");
                String entityNumber = entryEntity.getString("number");
                // Only template rows for this entity make cells, and at most viewColls.size() of
                // them; e.g. with 2 view fields and 3 matching rows, cells get colIndex 0 and 1
                // and the third row is ignored.
                if (metaKey.equals(entityNumber) && index < viewColls.size()) {
                    String entryFieldFlag = obj.getString("entryfieldflag");
                    GanttCellModel cell = new GanttCellModel();
                    cell.setFieldFlag(entryFieldFlag);
                    // The tag is the raw field value's string form, with an empty string for a
                    // null field; the display value comes separately from
                    // GanttUtils.getResouceValue.
                    cell.setCellTag(dynobj.get(entryFieldFlag) == null ? "" : dynobj.get(entryFieldFlag).toString());
                    cell.setColIndex(index);
                    cell.setEnable(true);
                    cell.setVal(GanttUtils.getResouceValue(context, dynobj, entryFieldFlag));
                    res.add(cell);
                    index++;
                }
            }
        }
        return res;
    }

}
