/*
 * Configures the shared cached-query base for materials by naming bd_material as the entity and
 * listing the fields loaded for it.
 */
package kd.bd.mpdm.common.query.impl;

import kd.bd.mpdm.common.query.IMaterialQuery;
import kd.bos.ext.mmc.business.query.impl.MmcBizQueryImpl;

/**
 * Reads materials from bd_material through the cache.
 */
public class MaterialQueryImpl extends MmcBizQueryImpl implements IMaterialQuery {

	@Override
	public String getSelectProperties() {
		// The field list is comma-separated with no trailing comma, and any field added here must
		// keep that form.
		StringBuilder sf = new StringBuilder();
		sf.append("id,");
		sf.append("number,");
		sf.append("name,");
		sf.append("masterid,");
		sf.append("baseunit,");
		sf.append("auxptyunit,");
		sf.append("unitconvertdir,");
		sf.append("isuseauxpty,");
		sf.append("auxptyentry,");
		sf.append("configproperties,");
		sf.append("isenablematerialversion");
		return sf.toString();
	}

	@Override
	public String getKeyEntityID() {
		return "bd_material";
	}
}
