/*
 * Ties the equipment tree list's delete operation to the sync-resource helper. Before delete runs,
 * the selected primary keys are stored in ids, and the matching mpdm_equipment records are passed
 * to ResourceSynHelper.deleteSynResource. After a delete that did not fully succeed, the keys that
 * were not deleted are reloaded and passed to buildSynResource. The before and after handlers must
 * run in that order on the same instance, because ids carries the selection from one to the other.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.business.helper.resource.ResourceSynHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class MPDMEquipmentList extends AbstractTreeListPlugin {
	/**
	 * Holds the selected keys of the current delete; it is filled in beforeDoOperation and trimmed
	 * in afterDoOperation.
	 */
	private Set<Object> ids = new HashSet<>(16);

	@Override
	public void initTreeToolbar(EventObject e) {
		super.initTreeToolbar(e);
		this.getView().setVisible(Boolean.TRUE, new String[] { "flexpanel_treebtn" });
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if (StringUtils.equals(operateKey, "delete")) {
			// Clearing first keeps keys of an earlier delete from leaking into this one.
			ids.clear();
			ListSelectedRowCollection listSelectedData = args.getListSelectedData();
			for (ListSelectedRow listSelectedDatum : listSelectedData) {
				Object rowValue = listSelectedDatum.getPrimaryKeyValue();
				ids.add(rowValue);
			}
			DynamicObject[] mpdm_equipments = BusinessDataServiceHelper.load(ids.toArray(),
					MetadataServiceHelper.getDataEntityType("mpdm_equipment"));
			ResourceSynHelper.deleteSynResource(mpdm_equipments);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if (StringUtils.equals(operateKey, "delete")) {
			if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
				return;
			}
			List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
			// Equal sizes mean every selected key was deleted, so no record needs its sync
			// resource built again.
			if (successPkIds.size() == ids.size()) {
				return;
			}
			// Example: five keys selected and three deleted leaves two keys, and only those
			// records get buildSynResource.
			ids.removeAll(successPkIds);
			DynamicObject[] mpdm_equipments = BusinessDataServiceHelper.load(ids.toArray(),
					MetadataServiceHelper.getDataEntityType("mpdm_equipment"));
			ResourceSynHelper.buildSynResource(mpdm_equipments);
		}
	}
}
