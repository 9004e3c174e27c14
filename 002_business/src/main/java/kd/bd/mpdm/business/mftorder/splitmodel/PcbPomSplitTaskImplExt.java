/*
 * A production-order split that takes its order entries from the caller and fills the
 * leftover-split map from the selected rows. initSplitOrderObjs stores one clone per
 * splitmftorderentryid. beforeGenNewOrderPkValues then adds those clones to the full split-entry
 * list before new keys are made.
 */
package kd.bd.mpdm.business.mftorder.splitmodel;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PcbPomSplitTaskImplExt extends PomSplitTaskImpl {

    public PcbPomSplitTaskImplExt(RequestContext requestContext, List<DynamicObject> selectDynamicObjs, String pageId, DynamicObjectCollection orderEntrys) {
        super(requestContext, selectDynamicObjs, pageId);
        setOrderEntrys(orderEntrys);
    }

    @Override
    public void initSplitOrderObjs(SplitModel splitModel) {
        // 初始化 剩余拆分子单据借口对象
        CloneUtils cloneUtils = new CloneUtils(false, false);
        // 准备拆单平台信息
        for (DynamicObject select : splitModel.getSelectDynamicObjs()) {
            // Only the first selected row for each source entry is cloned. With rows A1, A2 and
            // B1, the map holds clones of A1 and B1.
            long srcEntryId = select.getLong("splitmftorderentryid");
            if (splitModel.getSrcEntryLeftSplitObjs().containsKey(srcEntryId)) {
                // 跳过同分录的
                continue;
            }
            DynamicObject cloneObjs = (DynamicObject) cloneUtils.clone(select);
            splitModel.getSrcEntryLeftSplitObjs().put(srcEntryId, cloneObjs);
        }
    }

    @Override
    public void beforeGenNewOrderPkValues(SplitModel splitModel) {
        getAllSplitEntryObjs().addAll(getSrcEntryLeftSplitObjs().values());
    }






}
