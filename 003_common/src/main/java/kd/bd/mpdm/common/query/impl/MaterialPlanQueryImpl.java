/*
 * Reads material plan records (yield, lead times, wastage and similar fields) from
 * mpdm_materialplan through the cache. Records are filtered by material master id, the
 * organization's base data filter, enabled and status C. The single-record methods pass the
 * combined filter to loadSingleFromCache. The set method keeps one record per master id and lets a
 * record created by the requested organization win.
 */
package kd.bd.mpdm.common.query.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.IMaterialPlanQuery;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.mmc.business.query.impl.MmcBizQueryImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MaterialPlanQueryImpl extends MmcBizQueryImpl implements IMaterialPlanQuery {

	@Override
	public String getSelectProperties() {
		StringBuilder sf = new StringBuilder(200);
		sf.append("id,");
		sf.append("number,");
		sf.append("createorg,");
		sf.append("masterid,");
		sf.append("status,");
		sf.append("enable,");
		sf.append("yield,");
		sf.append("leadtimetype,");
		sf.append("fixedleadtime,");
		sf.append("changeleadtime,");
		sf.append("wastagerate,");
		sf.append("wastagerateformula,");
		sf.append("preprocessingtime,");
		sf.append("postprocessingtime,");
		sf.append("changebatch,");
		sf.append("materialattr,");
		sf.append("supplynetwork");
		return sf.toString();
	}

	@Override
	public String getKeyEntityID() {
		return "mpdm_materialplan";
	}

	@Override
	public DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject mftorg) {
		QFilter qFilter = new QFilter("masterid", "=", material.getLong("id"));
		qFilter.and(BaseDataServiceHelper.getBaseDataFilter(getKeyEntityID(), mftorg.getLong("id")));
		qFilter.and(new QFilter("enable", "=", "1"));
		qFilter.and(new QFilter("status", "=", "C"));
		return loadSingleFromCache(new QFilter[] { qFilter }, getSelectProperties(), getKeyEntityID());
	}

	@Override
	public DynamicObject getDataCacheByMaterialID(Long materialID, Long orgID, QFilter orgFilter) {
		// A null or 0 material id short-circuits to null.
		if (materialID == null || 0 == materialID.longValue()) {
			return null;
		}
		// A passed orgFilter replaces the base data filter; orgID is then only required when
		// orgFilter is null.
		if ((orgID == null || 0 == orgID.longValue()) && orgFilter == null) {
			return null;
		}
		QFilter qFilter = new QFilter("masterid", "=", materialID);
		if (orgFilter == null) {
			qFilter.and(BaseDataServiceHelper.getBaseDataFilter(getKeyEntityID(), orgID));
		} else {
			qFilter.and(orgFilter);
		}
		qFilter.and(new QFilter("enable", "=", "1"));
		qFilter.and(new QFilter("status", "=", "C"));
		return loadSingleFromCache(new QFilter[] { qFilter }, getSelectProperties(), getKeyEntityID());
	}

	@Override
	public Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> materialIDSet, Long orgID) {
		// A null or empty set, or a missing organization, returns an immutable empty map without a
		// query.
		if (materialIDSet == null || materialIDSet.isEmpty()) {
			return Collections.emptyMap();
		}
		if (orgID == null || 0 == orgID.longValue()) {
			return Collections.emptyMap();
		}
		QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter(getKeyEntityID(), orgID);
		qFilter.and(new QFilter("enable", "=", "1"));
		qFilter.and(new QFilter("status", "=", "C"));
		qFilter.and(new QFilter("masterid", "in", materialIDSet));
		Map<Object, DynamicObject> mpMap = new HashMap<Object, DynamicObject>(16);
		Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(getKeyEntityID(),
				this.getSelectProperties(), new QFilter[] { qFilter });
		// In this first pass every record with a master id claims its key, and the last one
		// iterated wins, so each material found gets an entry even when no record was created by
		// orgID.
		for (DynamicObject obj : loadFromCache.values()) {
			DynamicObject masterid = obj.getDynamicObject("masterid");
			if (masterid != null) {
				mpMap.put(masterid.getPkValue(), obj);
			}
		}
		// 创建组织与当前组织一致的记录优先
		for (DynamicObject obj : loadFromCache.values()) {
			DynamicObject masterid = obj.getDynamicObject("masterid");
			DynamicObject createorg = obj.getDynamicObject("createorg");
			// This second pass overrides only with records whose createorg matches orgID,
			// comparing both keys as strings. With orgID 10 and records from orgs 20 and 10 for
			// one material, the first pass may leave either one, and this pass replaces it with
			// the org-10 record.
			if (masterid == null || createorg == null
					|| !orgID.toString().equals(createorg.getPkValue().toString())) {
				continue;
			}
			mpMap.put(masterid.getPkValue(), obj);
		}
		return mpMap;
	}

}
