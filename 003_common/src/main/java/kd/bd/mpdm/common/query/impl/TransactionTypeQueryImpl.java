/*
 * Configures the shared cached-query base for production transaction types by naming
 * mpdm_transactproduct as the entity and listing its loaded fields.
 */
package kd.bd.mpdm.common.query.impl;

import kd.bd.mpdm.common.query.ITransactionTypeQuery;
import kd.bos.ext.mmc.business.query.impl.MmcBizQueryImpl;

/**
 * Reads production transaction types from mpdm_transactproduct through the cache.
 */
public class TransactionTypeQueryImpl extends MmcBizQueryImpl implements ITransactionTypeQuery {

	@Override
	public String getSelectProperties() {
		// The field list is comma-separated with no trailing comma after bomtypes, and any added
		// field must keep that form.
		StringBuilder sf = new StringBuilder();
		sf.append("id,");
		sf.append("number,");
		sf.append("name,");
		sf.append("transactiontype,");
		sf.append("producttype,");
		sf.append("canusereworkitem,");
		sf.append("stockmaterials,");
		sf.append("showjump,");
		sf.append("bomtypes");
		return sf.toString();
	}

	@Override
	public String getKeyEntityID() {
		return "mpdm_transactproduct";
	}
}
