/*
 * Operation plug-in that stamps the audit and disable bookkeeping fields inside the operation
 * transaction. It requests loading of the fields it writes. Then, for the operation keys audit,
 * unaudit, enable and disable, it sets or clears auditor/audittime or disabler/disabledate on
 * every entity. Other operation keys leave the entities untouched.
 */
package kd.bd.mpdm.opplugin.kitting;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class KittingOp extends AbstractOperationServicePlugIn {

	private static final String AUDITOR = "auditor";
	private static final String AUDITTIME = "audittime";
	private static final String DISABLER = "disabler";
	private static final String DISABLETIME = "disabledate";
	private static final String CARD_NUMBER = "cardnumber";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add(AUDITOR);
		e.getFieldKeys().add(AUDITTIME);
		e.getFieldKeys().add(DISABLER);
		e.getFieldKeys().add(DISABLETIME);
		e.getFieldKeys().add(DISABLETIME);
		e.getFieldKeys().add(CARD_NUMBER);
		e.getFieldKeys().add("status");
		e.getFieldKeys().add("enable");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		// The current user is loaded once, and the same user object and timestamp are written to
		// every entity in the batch.
		long userId = RequestContext.get().getCurrUserId();
		DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
		DynamicObject[] dataObjects = e.getDataEntities();
		String key = e.getOperationKey();
		Date now = new Date();

		for (int i = 0; i < dataObjects.length; i++) {
			DynamicObject obj = dataObjects[i];

			switch (key) {
			case "audit":
				// auditor is set to the loaded bos_user object rather than to the bare id.
				obj.set(AUDITOR, userObj);
				obj.set(AUDITTIME, now);
				break;
			case "unaudit":
				// Unaudit clears the stamp so an unaudited entity carries no auditor or audit
				// time.
				obj.set(AUDITOR, null);
				obj.set(AUDITTIME, null);
				break;
			case "enable":
				// Re-enabling clears the disable stamp, so it only ever reflects a disable that is
				// still in effect.
				obj.set(DISABLER, null);
				obj.set(DISABLETIME, null);
				break;
			case "disable":
				obj.set(DISABLER, userObj);
				obj.set(DISABLETIME, now);
				break;
			}

		}
	}
}
