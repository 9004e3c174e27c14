/*
 * Looks up the BOM version to use for a material. It builds a filter over bd_bomversion_new that
 * keeps enabled, status C, type A rows valid at the current moment, optionally narrowed to one
 * version rule. It then returns the id of the row with the highest version entry sequence.
 */
package kd.bd.mpdm.common.query.impl;

import java.util.Date;

import kd.bd.mpdm.common.query.IBomVersionQuery;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ext.mmc.business.query.impl.MmcBizQueryImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BomVersionQueryImpl extends MmcBizQueryImpl implements IBomVersionQuery {

	@Override
	public String getSelectProperties() {
		StringBuilder sf = new StringBuilder();
		sf.append("id,");
		sf.append("number,");
		sf.append("name,");
		sf.append("bomversionrule,");
		sf.append("enable,");
		sf.append("type,");
		sf.append("material,");
		sf.append("effectdate,");
		sf.append("invaliddate");
		return sf.toString();
	}

	@Override
	public String getKeyEntityID() {
		return "bd_bomversion_new";
	}

	@Override
	public Long getBomVersionByMaterial(Long orgID, Long materialID) {
		// Zero means no rule filter, so versions under every rule compete.
		return getBomVersionByMaterial(orgID, materialID, 0L);
	}

	private QFilter[] buildQFilter(Long orgID, Long materialID, Long versionRuleId) {
		// One timestamp feeds both date bounds, so effectdate <= now < invaliddate is tested
		// against the same instant.
		Date date = new Date();
		QFilter qFilterMater = new QFilter("material", "=", materialID);
		// 启用的、已审核的、已生效且未失效的
		qFilterMater.and(new QFilter("enable", "=", "1"));
		qFilterMater.and(new QFilter("status", "=", "C"));
		qFilterMater.and(new QFilter("effectdate", "<=", date));
		qFilterMater.and(new QFilter("invaliddate", ">", date));
		qFilterMater.and(new QFilter("type", "=", "A"));
		// Both null and 0 skip the rule condition.
		if (versionRuleId != null && !versionRuleId.equals(0L)) {
			qFilterMater.and(new QFilter("bomversionrule", "=", versionRuleId));
		}

		return new QFilter[] { qFilterMater };
	}

	@Override
	public Long getBomVersionByMaterial(Long orgID, Long materialID, Long versionRuleId) {
		// Stays 0 when no row matches, so callers get 0 rather than null.
		Long id = 0L;
		try(DataSet ds = QueryServiceHelper.queryDataSet("mmc-bomversionImpl-getBomVersionByMaterial",
				this.getKeyEntityID(), "id,versionname.entryseq entryseq",
				this.buildQFilter(orgID, materialID, versionRuleId),
				"versionname.entryseq desc").top(1);) {
			while (ds.hasNext()) {
				Row arow = ds.next();
				id = arow.getLong("id");
			}
		}
		return id;
	}
}
