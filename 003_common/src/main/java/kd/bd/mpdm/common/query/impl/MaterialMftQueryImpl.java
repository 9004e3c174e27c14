/*
 * Reads manufacturing info records for materials from bd_materialmftinfo through the cache. Each
 * query combines a material condition, an organization base data filter and enabled/status C
 * conditions. The single-record methods hand the combined filter to loadSingleFromCache with the
 * field list from getSelectProperties. The set method loads all matches and keeps one record per
 * material master id, preferring the record created by the requested organization.
 */
package kd.bd.mpdm.common.query.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.IMaterialMftQuery;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.mmc.business.query.impl.MmcBizQueryImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MaterialMftQueryImpl extends MmcBizQueryImpl implements IMaterialMftQuery {

	@Override
	public String getSelectProperties() {
		StringBuilder sf = new StringBuilder();
		sf.append("id,");
		sf.append("number,");
		sf.append("masterid,");
		sf.append("createorg,");
		sf.append("status,");
		sf.append("enable,");
		sf.append("rcvinhighlimit,");
		sf.append("rcvinlowlimit,");
		sf.append("departmentorgid,");
		sf.append("isjointproduct, ");
		sf.append("mftunit,");
		sf.append("materialattr,");
		sf.append("inwarorg,");
		sf.append("inwarehouse,");
		sf.append("inwarelocation,");
		sf.append("isstoragelimit, ");
		sf.append("isreportlimit, ");
		sf.append("rpthighlimit, ");
		sf.append("rptlowlimit, ");
		sf.append("isquotacontrol, ");
		sf.append("issinhighlimit, ");
		sf.append("issinlowlimit, ");
		sf.append("iskeypart, ");
		sf.append("considerminbatch,");
		sf.append("issuemode, ");
		sf.append("supplyorgunitid, ");
		sf.append("warehouse, ");
		sf.append("location, ");
		sf.append("isbulkmaterial, ");
		sf.append("isstockallot, ");
		sf.append("isbackflush, ");
		sf.append("outstorageunit, ");
		sf.append("outwarehouse, ");
		sf.append("outwarelocation, ");
		sf.append("mftcontrolentry,");
		sf.append("isbompauxattmust,");
		sf.append("mftcontrolentry.materialcontrol,");

		// 主副产品
		sf.append("ismainproduct,");

		sf.append("invinfosrc");
		return sf.toString();
	}

	@Override
	public String getKeyEntityID() {
		return "bd_materialmftinfo";
	}

	@Override
	public DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject mftorg) {
		// The passed material's id is compared with masterid, and mftorg's id selects the
		// organization's base data filter.
		QFilter qFilter = new QFilter("masterid", "=", material.getLong("id"));
		qFilter.and(BaseDataServiceHelper.getBaseDataFilter(getKeyEntityID(), mftorg.getLong("id")));
		qFilter.and(new QFilter("enable", "=", "1"));
		qFilter.and(new QFilter("status", "=", "C"));
		return loadSingleFromCache(new QFilter[] { qFilter }, getSelectProperties(), getKeyEntityID());
	}

	@Override
	public DynamicObject getDataCacheByMaterialID(Long materialID, Long orgID, QFilter orgFilter) {
		// A null or 0 material id returns null without querying.
		if (materialID == null || 0 == materialID.longValue()) {
			return null;
		}
		// An organization is needed either as a non-zero id or as a ready filter; when orgFilter
		// is given it replaces the base data filter and orgID is not used.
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
		if (materialIDSet.isEmpty()) {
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
		// Keys are master ids. A record whose createorg equals orgID always overwrites the entry,
		// while any other record only fills a missing one. With orgID 10 and records for material
		// 5 created by orgs 20 and 10, the org-10 record is kept in either iteration order; if two
		// records both match orgID, the later one wins.
		for (DynamicObject obj : loadFromCache.values()) {
			DynamicObject masterid = obj.getDynamicObject("masterid");
			DynamicObject createorg = obj.getDynamicObject("createorg");
			// The createorg primary key is parsed from its string form and compared with orgID
			// unboxed to long.
			if (createorg != null && Long.parseLong(createorg.getPkValue().toString()) == orgID) {
				mpMap.put(masterid.getPkValue(), obj);
			} else {
				mpMap.putIfAbsent(masterid.getPkValue(), obj);
			}
		}
		return mpMap;
	}
}
