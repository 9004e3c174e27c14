/*
 * Matches a replacement plan's main materials against manufacturing BOM entries or fmm_programe
 * group entries, logs the matches, then applies the log group by group through a remote update
 * service. getEffectEntryIdSetByFilter queries candidate rows as flat JSON and groups them; the
 * insertExecLog overloads turn that group-to-entries map into a saved mpdm_replaceplan_log;
 * updateBomEntryByLog locks, calls the service and saves status and progress after each group.
 * Matching compares material master id, optional version and auxiliary property, and optionally a
 * quantity ratio, as switched by one shared configuration record. execInit moves every plan
 * between replacement-row and main-row layouts inside a transaction.
 */
package kd.bd.mpdm.business.bom;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.bombasedata.ReplacePlanConsts;
import kd.bd.mpdm.common.bombasedata.ReplaceUpdateBomUtils;
import kd.bd.mpdm.common.utils.EntityUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;

public class ReplacePlanBusiness {
	private static final Log logger = LogFactory.getLog(ReplacePlanBusiness.class);

	/**
	 * ONE_HUNDRED is the finished progress value; NINETY_NINE caps in-progress values.
	 */
	private static final BigDecimal ONE_HUNDRED = new BigDecimal("100");
	private static final BigDecimal NINETY_NINE = new BigDecimal("99");
	// 连接scm库
	public static final DBRoute scmDBRoute = new DBRoute("scm");
	/**
	 * Run by updateLogEnd with the log's primary key when saving the log fails mid-run: the head
	 * is set to status D with progress 100 and every line whose fid is that key to status D with a
	 * fixed message, so the run does not stay shown as in progress.
	 */
	public static final String UPDATELOGERROR_SQL = " update t_mpdm_replaceplanlog set frunstatus = 'D',fcalculatepro = 100 where fid = ?";
	public static final String UPDATELOGENTRYERROR_SQL = " update t_mpdm_repplanlogentry set fentryexecstatus = 'D',fdetiallog = 'save log error' where fid = ?";

	/**
	 * Delegates with no extra filter, so every BOM of the organisation that passes the plan and
	 * configuration conditions is a candidate.
	 */
	public Map<String, Set<Long>> getEffectBomEntryIdSet(Long bizOrg, Long replacePlanId, boolean isAdd) {
		return this.getEffectBomEntryIdSetByFilter(bizOrg, null, replacePlanId, isAdd);
	}

	/**
	 *
	 * <p>
	 * 获取生效的物料清单分录Id的集合。
	 * </p>
	 *
	 * 根据生效的替代方案，按替代组进行分组。如果是执行首次替代，则根据补充替代关系来查找。
	 *
	 * @param bizOrg
	 * @param bomIdSet
	 *            物料清单Id的集合
	 * @param replacePlanId
	 *            替代方案Id
	 * @param isAdd
	 *            是否是首次替代
	 * @return 替代组为key，物料清单分录Id的集合的map
	 */
	public Map<String, Set<Long>> getEffectBomEntryIdSet(Long bizOrg, Set<Long> bomIdSet, Long replacePlanId, boolean isAdd) {
		QFilter qFilter = null;
		// A null or empty id set leaves the extra filter null, which means no restriction by BOM
		// id, not an empty result.
		if (bomIdSet != null && !bomIdSet.isEmpty()) {
			qFilter = new QFilter("id", "in", bomIdSet);
		}
		return this.getEffectBomEntryIdSetByFilter(bizOrg, qFilter, replacePlanId, isAdd);
	}

	/**
	 * 获取生效的物料清单分录Id的集合。
	 *
	 * @param bizOrg
	 * @param queryFilter
	 *            指定的过滤条件
	 * @param replacePlanId
	 * @param isAdd
	 * @return
	 */
	public Map<String, Set<Long>> getEffectBomEntryIdSetByFilter(Long bizOrg, QFilter queryFilter, Long replacePlanId, boolean isAdd) {
		// Passes "A", which isBomRep treats like "bom"; any other type string sends the work down
		// the programe path.
		return this.getEffectEntryIdSetByFilter(bizOrg, queryFilter, replacePlanId, isAdd, "A");
	}

	/**
	 * 获取生效的物料清单或者排产方案分录Id的集合
	 *
	 * @param bizOrg
	 * @param queryFilter
	 *            指定的过滤条件
	 * @param replacePlanId
	 * @param isAdd
	 * @param type
	 *            bom 表示是物料清单替代，programe表示是排产方案叶子替代
	 * @return
	 */
	public Map<String, Set<Long>> getEffectEntryIdSetByFilter(Long bizOrg, QFilter queryFilter, Long replacePlanId, boolean isAdd, String type) {
		// Steps: load the plan, collect its main material master ids, build the first-run or
		// repeat-run filter, add the caller's and the configured filter, query the rows, then
		// either match them into new groups (first run) or regroup them by the group numbers they
		// already carry (repeat run). The result maps each group number to the entry ids in it; an
		// empty map means nothing matched.
		boolean isBomRep = isBomRep(type);
		DynamicObject replacePlan = this.getReplacePlan(replacePlanId);
		DynamicObjectCollection mainColl = this.getReplacePlanMMEntry(replacePlan);
		Set<Long> materialIdSet = this.getReplacePlanMaterialIdSet(mainColl);
		// getReplacePlanMaterialIdSet throws first when no main row has isreplace ticked outside
		// advanced mode, so this return is reached only when the plan has no main rows at all.
		if (materialIdSet.isEmpty()) {
			logger.info("mmc-ReplacePlanBusiness-getEffectEntryIdSetByFilter:materialIdSet is null return");
			return Collections.emptyMap();
		}

		// bom替代参数设置
		DynamicObject bomRepConfig = this.getBomRepConfig();
		// 首次替代
		QFilter qFilter = null;
		// A first run looks for unassigned rows carrying one of the plan's main materials; a
		// repeat run looks for rows already stamped with this plan's id, whatever their material.
		if (isAdd) {
			qFilter = isBomRep ? getBomAddDataQFilter(bizOrg, materialIdSet, replacePlan)
					: getProgrameAddDataQFilter(bizOrg, materialIdSet, replacePlan, bomRepConfig);
		} else {
			qFilter = isBomRep ? getBomEditDataQFilter(bizOrg, materialIdSet, replacePlan)
					: getProgrameEditDataQFilter(bizOrg, materialIdSet, replacePlan);
		}
		// 本次执行bom的过滤
		if (queryFilter != null) {
			// The caller's filter only narrows the base filter; it cannot widen it.
			qFilter = qFilter.and(queryFilter);
		}
		// 参数设置定义过滤条件
		QFilter extFilter = this.getBomExtFilter(bomRepConfig);
		// The configured rule is built against pdm_mftbom metadata, so it is applied on the BOM
		// path only.
		if (isBomRep && extFilter != null) {
			qFilter = qFilter.and(extFilter);
		}

		logger.info("mmc-ReplacePlanBusiness-getEffectEntryIdSetByFilter:qFilter=" + qFilter.toString());

		// Both queries return rows ordered by header id and entry seq, and that order decides
		// which row starts a group and which group takes a row in genMatchEntryDataList.
		JSONArray datas = isBomRep ? this.getBomData(qFilter) : this.getProgrameData(qFilter);
		if (datas.isEmpty()) {
			logger.info("mmc-ReplacePlanBusiness-getEffectEntryIdSetByFilter:datas.isEmpty() return ");
			return Collections.emptyMap();
		}

		if (isAdd) {
			// isMul is true here, so the matches need not cover every supplied row; the priority
			// map is only needed by exact-mode callers and is discarded.
			Map<String, Integer> replaceGroupNo2PriorityMap = new HashMap<>(16);
			return this.genMatchEntryDataList(datas, mainColl, true, this.getReplacePlanRMEntry(replacePlan), replaceGroupNo2PriorityMap, type);
		} else {
			return this.getEntryIdFromJsonArray(datas);
		}
	}

	/**
	 * First-run candidates: entries whose material is one of the plan's main materials, on an
	 * enabled BOM created by bizOrg, still valid at call time, not yet linked to any plan
	 * (entryreplaceplan 0) and with positive numerator and denominator. The positive denominator
	 * keeps the BOM side of the ratio divisions in getFirstRate and checkIsMatch non-zero.
	 */
	private QFilter getBomAddDataQFilter(Long bizOrg, Set<Long> materialIdSet, DynamicObject replacePlan) {
		// 首次替代
		// 物料清单分录的物料
		QFilter qFilter = new QFilter("entry.entrymaterialid", "in", materialIdSet);
		// 物料清单使用组织
		qFilter.and(new QFilter("createorg", "=", bizOrg));
		// 状态启用
		qFilter.and(new QFilter("enable", "=", "1"));
		// 物料清单分录失效日期
		qFilter.and(new QFilter("entry.entryinvaliddate", ">", new Date()));
		// 非替代料件
		qFilter.and(new QFilter("entry.entryreplaceplan", "=", 0L));
		// 物料清单分录分子分母大于0
		qFilter.and(new QFilter("entry.entryqtynumerator", ">", BigDecimal.ZERO));
		qFilter.and(new QFilter("entry.entryqtydenominator", ">", BigDecimal.ZERO));
		return qFilter;
	}

	/**
	 * Repeat-run candidates: the material and unassigned conditions give way to entries already
	 * linked to this plan, so only those qualify whatever their material; the organisation,
	 * enable, validity and positive-quantity conditions are the same as for a first run.
	 */
	private QFilter getBomEditDataQFilter(Long bizOrg, Set<Long> materialIdSet, DynamicObject replacePlan) {
		// 再次替代
		// 属于本次执行的替代方案的分录
		QFilter qFilter = new QFilter("entry.entryreplaceplan", "=", replacePlan.getPkValue());
		// 物料清单使用组织
		qFilter.and(new QFilter("createorg", "=", bizOrg));
		// 状态启用
		qFilter.and(new QFilter("enable", "=", "1"));
		// 物料清单分录失效日期
		qFilter.and(new QFilter("entry.entryinvaliddate", ">", new Date()));
		// 物料清单分录分子分母大于0
		qFilter.and(new QFilter("entry.entryqtynumerator", ">", BigDecimal.ZERO));
		qFilter.and(new QFilter("entry.entryqtydenominator", ">", BigDecimal.ZERO));
		return qFilter;
	}

	/**
	 * Regroups repeat-run rows by the group number each already carries. For example rows (entry
	 * 11, group G1), (12, G1), (13, blank) give {G1: [11, 12], new number: [13]}, because
	 * getExistsReplaceGroupno gives each blank row its own freshly generated number.
	 */
	private Map<String, Set<Long>> getEntryIdFromJsonArray(JSONArray datas) {
		if (datas == null || datas.isEmpty()) {
			return Collections.emptyMap();
		}
		int size = datas.size();
		Map<String, Set<Long>> matchEntryDataMap = new HashMap<>(16);
		Map<Long, String> cacheReplaceGroupMap = new HashMap<>(16);


		for (int i = 0; i < size; i++) {
			JSONObject data = datas.getJSONObject(i);
			Long entryId = data.getLong("entryid");

			// 获取替代组编号
			String replaceGroupNo = this.getExistsReplaceGroupno(data, cacheReplaceGroupMap);
			Set<Long> entryIdSet = matchEntryDataMap.get(replaceGroupNo);
			if (entryIdSet == null) {
				entryIdSet = new HashSet<>(16);
			}
			entryIdSet.add(entryId);

			matchEntryDataMap.put(replaceGroupNo, entryIdSet);
		}
		return matchEntryDataMap;
	}

	/**
	 * Writes the resolved number back into the row, so any later reader of the same JSONObject
	 * sees the generated value as well.
	 */
	private String getExistsReplaceGroupno(JSONObject data, Map<Long, String> cacheReplaceGroupMap) {
		String replaceGroupNo = data.getString("entryreplacegroup");
		Long id = data.getLong("id");
		if (StringUtils.isEmpty(replaceGroupNo)) {
			replaceGroupNo = genReplaceGroupNo(data);
		}

		cacheReplaceGroupMap.put(id, replaceGroupNo);
		data.put("entryreplacegroup", replaceGroupNo);

		return replaceGroupNo;
	}

	private Set<Long> getBomEntryIdFromList(List<JSONObject> bomDataList) {
		if (bomDataList == null || bomDataList.isEmpty()) {
			return Collections.emptySet();
		}

		int size = bomDataList.size();
		Set<Long> bomEntryIdSet = new HashSet<>(size);

		for (int i = 0; i < size; i++) {
			JSONObject bomData = bomDataList.get(i);
			bomEntryIdSet.add(bomData.getLong("entryid"));
		}

		return bomEntryIdSet;
	}

	private DynamicObjectCollection getReplacePlanMMEntry(DynamicObject replacePlan) {
		return replacePlan.getDynamicObjectCollection("mainmaterentry");
	}

	/**
	 * Replacement-material rows; the matcher reads only their count, as the initial repSize.
	 */
	private DynamicObjectCollection getReplacePlanRMEntry(DynamicObject replacePlan) {
		return replacePlan.getDynamicObjectCollection("repmaterentry");
	}

	/**
	 * Collects the master id of every main row and checks that at least one row has isreplace
	 * ticked, unless advanced replacement is on. A null or empty collection returns an empty set
	 * without the check; rows without material contribute 0L.
	 */
	private Set<Long> getReplacePlanMaterialIdSet(DynamicObjectCollection coll) {
		// 主料分录的对应物料
		Set<Long> materialIdSet = new HashSet<>(16);
		if (coll == null || coll.isEmpty()) {
			return materialIdSet;
		}

		boolean hasReplace = false;
		boolean isAdvRep = this.isAdvanceRep();
		for (DynamicObject entry : coll) {
			materialIdSet.add(this.getMaterialId(entry));
			if (entry.getBoolean("isreplace")) {
				hasReplace = true;
			}
		}

		// Advanced mode may do without a ticked row because getFirstReplacePlanMM falls back to
		// the first row with a material in each priority.
		if (!hasReplace && !isAdvRep) {
			String errorStr = ResManager.loadKDString("您选择的替代方案中，主物料分录未勾选“替代主料”。", "ReplacePlanBusiness_02", "bd-mpdm-business", new Object[0]);
			throw new KDBizException(errorStr);
		}

		return materialIdSet;
	}

	/**
	 * Reads "material" on main rows and "repmaterial" on any other row type (see
	 * getMaterialFieldName), then its master id; a row without material gives 0L, which
	 * isNullMaterial treats as empty.
	 */
	private Long getMaterialId(DynamicObject mainEntry) {
		DynamicObject materInfo = mainEntry.getDynamicObject(this.getMaterialFieldName(mainEntry));
		if (materInfo == null) {
			return 0L;
		}
		DynamicObject mater = materInfo.getDynamicObject("masterid");
		return mater.getLong("id");
	}

	private String getMaterialFieldName(DynamicObject mainEntry) {
		return "mainmaterentry".equalsIgnoreCase(mainEntry.getDataEntityType().getName()) ? "material" : "repmaterial";
	}

	/**
	 * Indexes the usable main rows of one priority by matching key; two rows with the same key
	 * keep only the later one, so there can be fewer keys than rows.
	 */
	private Map<String, DynamicObject> getReplacePlanMainMaterialKeys(List<DynamicObject> mainList, DynamicObject bomRepConfig) {
		Map<String, DynamicObject> mmKeyMap = new HashMap<>(16);
		for (DynamicObject entry : mainList) {
			if (this.isNullMaterial(entry)) {
				continue;
			}
			mmKeyMap.put(this.genReplacePlanKeys(entry, bomRepConfig), entry);

		}
		return mmKeyMap;
	}

	/**
	 * Builds the plan-side key masterId_version_aux, writing 0 for a part switched off in the
	 * configuration or left empty. For example master 1001, version 55 and aux 7 give "1001_55_7"
	 * with both switches on and "1001_0_0" with both off. genKeysByMats builds the row-side key in
	 * the same format, and matching relies on the two staying identical. The material is read from
	 * "material", so only main rows are passed in.
	 */
	private String genReplacePlanKeys(DynamicObject entry, DynamicObject bomRepConfig) {
		StringBuilder sb = new StringBuilder();
		DynamicObject materialMft = entry.getDynamicObject("material");
		sb.append(materialMft.getDynamicObject("masterid").getPkValue());
		sb.append("_");
		if (bomRepConfig.getBoolean("entryver")) {
			DynamicObject bomVersion = entry.getDynamicObject("bomversion");
			sb.append(bomVersion == null ? "0" : bomVersion.getPkValue());
		} else {
			sb.append("0");
		}
		sb.append("_");
		if (bomRepConfig.getBoolean("auxproperties")) {
			DynamicObject auxpty = entry.getDynamicObject("auxpty");
			sb.append(auxpty == null ? "0" : auxpty.getPkValue());
		} else {
			sb.append("0");
		}
		return sb.toString();
	}

	/**
	 * Returns the first row with a material whose isreplace is ticked, else the first row with a
	 * material, else null. Its key selects the rows that start groups and its quantities define
	 * the reference ratio.
	 */
	private DynamicObject getFirstReplacePlanMM(List<DynamicObject> mainList) {
		DynamicObject firstEntry = null;
		for (DynamicObject entry : mainList) {
			if (this.isNullMaterial(entry)) {
				continue;
			}

			if (entry.getBoolean("isreplace")) {
				return entry;
			} else {
				if (firstEntry == null) {
					firstEntry = entry;
				}
			}
		}
		return firstEntry;
	}

	private boolean isNullMaterial(DynamicObject entry) {
		Long matId = this.getMaterialId(entry);
		return matId == null || matId.equals(0L);
	}

	/**
	 * "bom" and "A" both select the BOM path; "B", "programe" and any other value select the
	 * programe path.
	 */
	private boolean isBomRep(String type) {
		return "bom".equals(type) || "A".equals(type);
	}

	/**
	 * Matches rows against the plan one priority at a time, lowest first. At each priority every
	 * row carrying the first main row's key starts a candidate group inside its own header; the
	 * other rows of that header join when their key is another plan key of the priority not yet in
	 * the group and, if configured, their ratio equals the starting row's. Groups covering all
	 * plan keys are kept, their headers are skipped at higher priorities, and their priority goes
	 * into replaceGroupNo2PriorityMap. With isMul false a priority counts only when it matches the
	 * supplied rows exactly.
	 */
	private Map<String, Set<Long>> genMatchEntryDataList(JSONArray datas, DynamicObjectCollection mainColl, boolean isMul, DynamicObjectCollection repColl,
			Map<String, Integer> replaceGroupNo2PriorityMap, String type) {
		boolean isBomRep = this.isBomRep(type);
		DynamicObject bomRepConfig = this.getBomRepConfig();
		boolean isAdvRep = this.isAdvanceRep();
		Map<Integer, List<DynamicObject>> priorityMap = this.buildPriorityDataSet(mainColl);
		List<Integer> priorityList = this.buildPriorityList(mainColl);

		Set<Long> bomIdAllSet = this.getAllIdSet(datas);
		// Only BOMs are checked for option BOMs; on the programe path the set stays empty, which
		// disables both option exclusions below.
		Set<Long> optBomIdSet = isBomRep ? this.getOptBomIdSet(bomIdAllSet) : new HashSet<>(16);
		Map<String, Set<Long>> matchBomEntryDataMap = new HashMap<>(16);
		// Starts as the number of replacement rows; in advanced mode it is reset per priority to
		// the count of main rows of other priorities, and it is read only by the option-BOM skip
		// below.
		int repSize = repColl.size();
		Set<Long> bomIdExecSet = new HashSet<>(bomIdAllSet.size());
		// Header id to that header's rows in query order; every group is built inside one of these
		// lists.
		Map<Long, JSONArray> bomMap = this.buildBomArray(datas);

		// Counts rows, not headers; only the exact-mode check compares against it.
		int allBomSize = datas.size();
		for (int priority : priorityList) {
			// 非高级替代，则只循环优先级为0的数据
			if (!isAdvRep && priority != 0) {
				continue;
			}
			List<DynamicObject> mainList = priorityMap.get(priority);
			// bom替代配置的物料匹配信息，比如版本，辅助属性
			Map<String, DynamicObject> replacePlanMMEntryMap = this.getReplacePlanMainMaterialKeys(mainList, bomRepConfig);
			// 取第一个替代料件
			DynamicObject firstReplacePlanMMEntry = this.getFirstReplacePlanMM(mainList);
			// A priority whose main rows all lack a material produces no group.
			if (firstReplacePlanMMEntry == null) {
				continue;
			}

			String firstReplacePlanMMKeys = this.genReplacePlanKeys(firstReplacePlanMMEntry, bomRepConfig);
			// Only rows whose key equals the first main row's key can start a group; a header
			// holding that key on two rows starts two groups.
			List<JSONObject> firstBomDataList = getFirstBomDataList(datas, bomRepConfig, firstReplacePlanMMKeys);
			if (firstBomDataList == null || firstBomDataList.isEmpty()) {
				logger.info("mmc-ReplacePlanBusiness-genMatchEntryDataList:firstBomDataList is null,return null,priority = " + priority + ",firstReplacePlanMMKeys="
						+ firstReplacePlanMMKeys);
				continue;
			}
			// 所有的相关bom
			Set<Long> bomIdSet = new HashSet<>(bomIdAllSet);

			// 如果主料匹配信息多于1个，则排除选配bom
			if (replacePlanMMEntryMap != null && replacePlanMMEntryMap.size() > 1 && !optBomIdSet.isEmpty()) {
				// With more than one distinct key a group needs several rows, and option BOMs are
				// kept out of such multi-row matching.
				bomIdSet.removeAll(optBomIdSet);
			}
			// 排除已经用过的数据
			if (!bomIdExecSet.isEmpty()) {
				// A header already grouped at a lower priority is not reconsidered here.
				bomIdSet.removeAll(bomIdExecSet);
			}

			if (bomIdSet.isEmpty()) {
				logger.info("mmc-ReplacePlanBusiness-genMatchEntryDataList:bomIdSet is null,return null,priority = " + priority + ",firstReplacePlanMMKeys="
						+ firstReplacePlanMMKeys + ",optBomIdSet=" + optBomIdSet);
				continue;
			}

			// 高级替代
			if (isAdvRep) {
				// 其他优先级的分录数量
				repSize = this.getOtherEntrySize(mainColl, priority);
			}

			// 本优先级已匹配的分录
			Set<Long> executeBomEntryIdSet = new HashSet<>(64);
			// 单个bom生成的数据
			Map<String, List<JSONObject>> ppBomMap = new HashMap<>(64);
			for (JSONObject firstBomData : firstBomDataList) {
				// 处理每一个首次替代的物料
				Long firstBomId = firstBomData.getLong("id");
				// 首次替代的标准比率
				BigDecimal firstRate = this.getFirstRate(firstBomData, firstReplacePlanMMEntry);
				// 生成本次替代组编号
				String replaceGroupNo = this.genReplaceGroupNo(firstBomData);
				logger.info("mmc-ReplacePlanBusiness-genMatchEntryDataList:loop firstBomDataList,firstBomId=" + firstBomId + ",replaceGroupNo=" + replaceGroupNo
						+ ",firstRate=" + firstRate + "," + this.getBomTag(firstBomData));

				// Skips starting rows whose header was removed above, whether as an option BOM or
				// as already used at a lower priority.
				if (!bomIdSet.contains(firstBomId)) {
					logger.info("mmc-ReplacePlanBusiness-genMatchEntryDataList:loop firstBomDataList,is opt bom continue");
					continue;
				}

				// Even with a single key, an option BOM is skipped whenever repSize is above 1.
				if (repSize > 1 && !optBomIdSet.isEmpty() && optBomIdSet.contains(firstBomId)) {

					logger.info("mmc-ReplacePlanBusiness-genMatchEntryDataList:loop firstBomDataList,is opt bom,rm.size > 1, continue");
					continue;
				}

				JSONArray bomJs = bomMap.get(firstBomId);
				int size = bomJs.size();
				// Every row of the starting row's header is tried in query order, the starting row
				// included, so a group never spans two headers.
				for (int i = 0; i < size; i++) {
					JSONObject bomData = bomJs.getJSONObject(i);
					Long bomEntryId = bomData.getLong("entryid");
					// 如果是未执行过的
					if (!executeBomEntryIdSet.contains(bomEntryId)) {
						// 获取该组已经生成的数据
						List<JSONObject> groupList = ppBomMap.get(replaceGroupNo);
						if (groupList == null) {
							groupList = new ArrayList<>(16);
						}

						// Passes the group's current rows so a key already present in the group is
						// refused; this keeps one row per plan key in each group.
						Map<String, Object> matchMap = this.checkIsMatch(bomData, bomRepConfig, firstReplacePlanMMEntry, replacePlanMMEntryMap, firstRate, groupList);
						boolean isFullPP = (Boolean) matchMap.get("result");
						String matchResult = (String) matchMap.get("msg");
						// 是，则放入集合
						if (isFullPP) {
							// executeBomEntryIdSet is shared by all groups of this priority, so a
							// row joins at most one group per priority, namely the earliest group
							// in firstBomDataList order that accepts it.
							executeBomEntryIdSet.add(bomEntryId);
							groupList.add(bomData);
							bomData.put("entryreplacegroup", replaceGroupNo);
							ppBomMap.put(replaceGroupNo, groupList);
						} else {
							logger.info("mmc-ReplacePlanBusiness-isFullPP = false," + "matchResult=" + matchResult + "," + this.getBomTag(bomData));
						}
					}
				}
			}
			// 如果没有匹配的数据，则跳过
			if (ppBomMap.isEmpty()) {
				continue;
			}
			// 是否允许多组
			if (!isMul) {
				// Exact mode (isMul false, used by getJsArrayPriority and the JSON checkIsMatch)
				// requires that every supplied row was matched and that the matched count equals
				// the number of main rows at this priority; for example 3 supplied rows against 2
				// main rows are rejected even if 2 of them match.
				if (executeBomEntryIdSet.size() != allBomSize) {
					logger.info("mmc-ReplacePlanBusiness-executeBomEntryIdSet.size <> bomentryIdSet.size,return null");
					continue;
				}
				if (executeBomEntryIdSet.size() != mainList.size()) {
					logger.info("mmc-ReplacePlanBusiness-executeBomEntryIdSet.size <> mainList.size,return null");
					continue;
				}
			}

			// 合并匹配结果

			Set<String> replacePlanMMKeys = replacePlanMMEntryMap.keySet();
			// 检查是否完整
			Set<String> groupMMKeys;
			// A group is kept only when its keys cover every plan key of this priority. A partial
			// group, say only "1001_0_0" of {"1001_0_0", "2002_0_0"}, is dropped, its header is
			// not marked as used, and that header may still match at a higher priority.
			for (Map.Entry<String, List<JSONObject>> entrys : ppBomMap.entrySet()) {
				List<JSONObject> groupList = entrys.getValue();
				groupMMKeys = this.getGroupListKeySet(groupList, bomRepConfig);
				if (!this.isFullMatch(groupMMKeys, replacePlanMMKeys)) {
					continue;
				}
				// The kept group's entry ids become the result for its number, and its header ids
				// go into bomIdExecSet before the next priority is tried.
				matchBomEntryDataMap.put(entrys.getKey(), this.getBomEntryIdFromList(groupList));
				for (JSONObject obj : groupList) {
					bomIdExecSet.add(obj.getLong("id"));
				}
				// 保存本次匹配到的数据的优先级
				replaceGroupNo2PriorityMap.put(entrys.getKey(), priority);
			}
		}
		return matchBomEntryDataMap;
	}

	/**
	 * Tests whether setB is contained in setA: the retained intersection must be as large as setB.
	 * {k1, k2, k3} against {k1, k2} gives true; {k1} against {k1, k2} gives false. Group keys here
	 * always come from the plan's key map, so true means the two sets are equal.
	 */
	private boolean isFullMatch(Set<String> setA, Set<String> setB) {
		Set<String> resSet = new HashSet<>(16);
		resSet.addAll(setA);
		resSet.retainAll(setB);
		return resSet.size() == setB.size();
	}

	/**
	 * Group numbers are a freshly generated long id for mpdm_replaceplan, an underscore and the
	 * starting row's seq, e.g. id 912345 with seq 3 gives "912345_3". The row must carry seq
	 * because it is unboxed to int.
	 */
	private String genReplaceGroupNo(JSONObject bomData) {
		int seq = bomData.getInteger("seq");
		return ORM.create().genLongId("mpdm_replaceplan") + "_" + seq;
	}

	/**
	 * Reads the shared aliases entrymaterialid, entryversion and entryauxproperty, so it works
	 * alike on BOM rows, programe rows and rows rewritten by reSetDataId.
	 */
	private String genKeysByBomEntry(JSONObject bomData, DynamicObject bomRepConfig) {
		Long materialId = bomData.getLong("entrymaterialid");
		Long bomVersionId = bomData.getLong("entryversion");
		Long bomAuxId = bomData.getLong("entryauxproperty");
		return this.genKeysByMats(materialId, bomVersionId, bomAuxId, bomRepConfig);
	}

	private String genKeysByMats(Long materialId, Long bomVersionId, Long bomAuxId, DynamicObject bomRepConfig) {
		StringBuilder sb = new StringBuilder();
		sb.append(materialId);
		sb.append("_");
		if (bomRepConfig.getBoolean("entryver")) {
			sb.append(bomVersionId == null ? "0" : bomVersionId);
		} else {
			sb.append("0");
		}
		sb.append("_");
		if (bomRepConfig.getBoolean("auxproperties")) {
			sb.append(bomAuxId == null ? "0" : bomAuxId);
		} else {
			sb.append("0");
		}
		return sb.toString();
	}

	/**
	 * Keeps the query order of the rows, which fixes the order in which groups are started.
	 */
	private List<JSONObject> getFirstBomDataList(JSONArray bomDatas, DynamicObject bomRepConfig, String firstReplacePlanMMKeys) {
		List<JSONObject> list = new ArrayList<>(16);
		for (int i = 0; i < bomDatas.size(); i++) {
			JSONObject bomData = bomDatas.getJSONObject(i);
			String bomMaterialKeys = genKeysByBomEntry(bomData, bomRepConfig);
			if (firstReplacePlanMMKeys.equals(bomMaterialKeys)) {
				list.add(bomData);
			}
		}
		return list;
	}

	private Set<Long> getAllIdSet(JSONArray datas) {
		Set<Long> idSet = new HashSet<>(16);
		for (int i = 0; i < datas.size(); i++) {
			JSONObject data = datas.getJSONObject(i);
			idSet.add(data.getLong("id"));
		}
		return idSet;
	}

	/**
	 * Decides whether one row may join a group, in this order: refuse a key already in the group;
	 * refuse a key not among this priority's plan keys; accept the first main row's own key;
	 * accept anything else when the configuration's numrate is off; otherwise accept only when the
	 * row's ratio to its plan row equals the starting row's ratio. The "msg" in the result is used
	 * only for logging.
	 */
	private Map<String, Object> checkIsMatch(JSONObject bomData, DynamicObject bomRepConfig, DynamicObject firstReplacePlanMMEntry,
			Map<String, DynamicObject> replacePlanMMEntryMap, BigDecimal firstRate, List<JSONObject> groupList) {
		// 比例
		BigDecimal fz = bomData.getBigDecimal("entryqtynumerator");
		BigDecimal fm = bomData.getBigDecimal("entryqtydenominator");

		String bomMaterialKeys = this.genKeysByBomEntry(bomData, bomRepConfig);
		Set<String> existKeys = this.getGroupListKeySet(groupList, bomRepConfig);

		// 如果是已经包含的
		if (existKeys.contains(bomMaterialKeys)) {
			return genMatchResultMap(Boolean.FALSE, " existKeys is contains bomMaterialKeys ");
		}

		DynamicObject replacePlanMMEntry = replacePlanMMEntryMap.get(bomMaterialKeys);
		// 不包含则为空
		if (replacePlanMMEntry == null) {
			return genMatchResultMap(Boolean.FALSE, " replacePlanMMEntry is null ");
		}

		// 如果是主料，则此处应该为真
		if (this.isFirst(firstReplacePlanMMEntry, replacePlanMMEntry)) {
			return genMatchResultMap(Boolean.TRUE, "is first MM,full match");
		}
		// 如果是不校验比率，则为真
		if (!bomRepConfig.getBoolean("numrate")) {
			return genMatchResultMap(Boolean.TRUE, "bomRepConfg numrate is false,full match");
		}

		// 需要根据主料对应的替代料再处理一下
		BigDecimal currentReplacePlanFz = replacePlanMMEntry.getBigDecimal("mole");
		BigDecimal currentReplacePlanFm = replacePlanMMEntry.getBigDecimal("deno");
		// 先校验比列是否成立
		BigDecimal tmpPercent = fz.multiply(currentReplacePlanFm).divide(fm.multiply(currentReplacePlanFz), 20, 4);
		if (tmpPercent.compareTo(firstRate) == 0) {
			return genMatchResultMap(Boolean.TRUE, "full match");
		}

		return genMatchResultMap(Boolean.FALSE, "tmpPercent <> firstRate ,tmpPercent=" + tmpPercent);
	}

	private Map<String, Object> genMatchResultMap(boolean result, String msg) {
		Map<String, Object> resultMap = new HashMap<>(16);
		resultMap.put("result", result);
		resultMap.put("msg", msg);
		return resultMap;
	}

	private Set<String> getGroupListKeySet(List<JSONObject> groupList, DynamicObject bomRepConfig) {
		Set<String> keyMaterialSet = new HashSet<>(16);
		for (JSONObject bomData : groupList) {
			keyMaterialSet.add(this.genKeysByBomEntry(bomData, bomRepConfig));
		}
		return keyMaterialSet;
	}

	/**
	 * Reference ratio (rowNumerator × planDeno) / (rowDenominator × planMole) at scale 20 with
	 * rounding mode 4, which is BigDecimal.ROUND_HALF_UP. A row of 2/1 against a plan row of 1/1
	 * gives 2; checkIsMatch computes the other rows' ratios the same way, so equal proportions
	 * compare equal.
	 */
	private BigDecimal getFirstRate(JSONObject firstBomData, DynamicObject firstReplacePlanMMEntry) {
		BigDecimal firstFz = firstBomData.getBigDecimal("entryqtynumerator");
		BigDecimal firstFm = firstBomData.getBigDecimal("entryqtydenominator");
		BigDecimal firstReplacePlanFz = firstReplacePlanMMEntry.getBigDecimal("mole");
		BigDecimal firstReplacePlanFm = firstReplacePlanMMEntry.getBigDecimal("deno");
		return firstFz.multiply(firstReplacePlanFm).divide(firstFm.multiply(firstReplacePlanFz), 20, 4);
	}

	/**
	 * Equal primary keys mean the row's key resolved to the starting main row itself, which is
	 * admitted without a ratio check.
	 */
	private boolean isFirst(DynamicObject firstReplacePlanMMEntry, DynamicObject replacePlanMMEntry) {
		return firstReplacePlanMMEntry.getPkValue().equals(replacePlanMMEntry.getPkValue());
	}

	/**
	 * Queries pdm_mftbom with the flat aliases from getBomSelectProperties, ordered by header id
	 * and entry seq; the matcher and the log line numbering both depend on that order.
	 */
	private JSONArray getBomData(QFilter qfilter) {
		try (DataSet ds = QueryServiceHelper.queryDataSet(logger.getClass().getName() + "_getBomData", "pdm_mftbom", this.getBomSelectProperties(), new QFilter[] {
				qfilter }, "id,entry.seq")) {
			return parseToJSONArray(ds);
		}
	}

	/**
	 * 解析DataSet为JSON格式
	 *
	 * @param dateSet
	 * @return
	 */
	public static JSONArray parseToJSONArray(DataSet dateSet) {

		JSONArray retArray = new JSONArray();
		try {
			if (dateSet == null) {
				return retArray;
			}

			// Keys are the select aliases, so BOM and programe queries produce objects with the
			// same field names.
			String[] fieldNames = dateSet.getRowMeta().getFieldNames();
			int size = fieldNames.length;

			while (dateSet.hasNext()) {
				Row row = dateSet.next();
				JSONObject obj = new JSONObject();
				for (int i = 0; i < size; i++) {
					String key = fieldNames[i];
					Object value = row.get(key);
					obj.put(key, value);
				}
				// An object is empty only when the query has no fields; such rows are not added.
				if (!obj.isEmpty()) {
					retArray.add(obj);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (dateSet != null) {
				dateSet.close();
			}
		}
		return retArray;
	}

	/**
	 * Each column is flattened to an alias without the entry prefix; getProgrameSelectProperties
	 * uses the same aliases over groupentity, which lets one matcher, key builder and log builder
	 * serve both sources.
	 */
	private String getBomSelectProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append("").append("id").append(" as ").append("id");
		sb.append(",").append("number").append(" as ").append("number");
		sb.append(",entry.").append("id").append(" as ").append("entryid");
		sb.append(",entry.").append("seq").append(" as ").append("seq");
		sb.append(",entry.").append("entrymaterialid").append(" as ").append("entrymaterialid");
		sb.append(",entry.").append("entryversion").append(" as ").append("entryversion");
		sb.append(",entry.").append("entryqtynumerator").append(" as ").append("entryqtynumerator");
		sb.append(",entry.").append("entryqtydenominator").append(" as ").append("entryqtydenominator");
		sb.append(",entry.").append("entryvaliddate").append(" as ").append("entryvaliddate");
		sb.append(",entry.").append("entryinvaliddate").append(" as ").append("entryinvaliddate");
		sb.append(",entry.").append("entryauxproperty").append(" as ").append("entryauxproperty");
		sb.append(",entry.").append("entryisreplace").append(" as ").append("entryisreplace");
		sb.append(",entry.").append("entryreplaceplan").append(" as ").append("entryreplaceplan");
		sb.append(",entry.").append("entryreplacegroup").append(" as ").append("entryreplacegroup");
		sb.append(",entry.").append("entryisreplaceplanmm").append(" as ").append("entryisreplaceplanmm");
		sb.append(",entry.").append("reppriority").append(" as ").append("reppriority");
		sb.append(",entry.").append("entryreplacestra").append(" as ").append("entryreplacestra");
		sb.append(",entry.").append("entryreplacemethod").append(" as ").append("entryreplacemethod");
		sb.append(",entry.").append("entryrepbynum").append(" as ").append("entryrepbynum");
		sb.append(",entry.").append("entrygrouprepclass").append(" as ").append("entrygrouprepclass");
		sb.append(",entry.").append("entrykittingrepclass").append(" as ").append("entrykittingrepclass");
		sb.append(",entry.").append("entryreplaceratio").append(" as ").append("entryreplaceratio");
		sb.append(",entry.").append("entrybyratio").append(" as ").append("entrybyratio");

		return sb.toString();
	}

	private DynamicObject getReplacePlan(Long replacePlanId) {
		QFilter qfilter = new QFilter("id", "=", replacePlanId);
		// Loaded with its rows; the main rows drive matching and the replacement rows supply only
		// their count.
		return BusinessDataServiceHelper.loadSingleFromCache("mpdm_replaceplan", new QFilter[] { qfilter });
	}

	/**
	 * bom替代参数设置
	 *
	 * @return
	 */
	private DynamicObject getBomRepConfig() {
		// The matcher reads entryver, auxproperties and numrate, getBomExtFilter reads
		// filterrulevalue_tag and the programe filter reads processvalue, all from the fields
		// loaded here for the record whose id is ReplacePlanConsts.BOMREPCONFIGID.
		String selectProperties = "createorg,entrymaterial,entryver,auxproperties,numrate,isreduction,"
				+ "iscalculate,filterrulevalue_tag,istimecarried,processvalue";
		QFilter qfilter = new QFilter("id", "=", ReplacePlanConsts.BOMREPCONFIGID);
		return BusinessDataServiceHelper.loadSingleFromCache("mpdm_bomrepconfig", selectProperties, new QFilter[] { qfilter });
	}

	/**
	 * Turns the stored rule, a JSON-serialised FilterCondition, into a QFilter against pdm_mftbom
	 * metadata with a UserService attached; a null or empty rule returns null and adds no
	 * condition.
	 */
	private QFilter getBomExtFilter(DynamicObject bomRepConfig) {
		String filterrulevalue = bomRepConfig.getString("filterrulevalue_tag");
		if (null != filterrulevalue && !"".equals(filterrulevalue)) {
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType("pdm_mftbom");
			FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterrulevalue, FilterCondition.class);
			FilterBuilder fb = new FilterBuilder(entityType, filterCondition);
			UserService userService = new UserService();
			fb.setUserService(userService);
			fb.buildFilter(false);

			return fb.getQFilter();

		}

		return null;
	}

	/**
	 * 单个替代方案
	 *
	 * @param replacePlanId
	 * @param bomentryIdMap
	 * @param orgId
	 * @return
	 */
	public Long insertExecLogByOne(Long replacePlanId, Map<String, Set<Long>> bomentryIdMap, Long orgId, String opKey) {
		return this.insertExecLogByOne(replacePlanId, bomentryIdMap, orgId, opKey, "A");
	}

	/**
	 * Flattens group to entries into entry to group and entry to plan, giving every entry the same
	 * plan id. Empty groups are skipped; if one entry id appears in two groups, the group visited
	 * later wins.
	 */
	public Long insertExecLogByOne(Long replacePlanId, Map<String, Set<Long>> bomentryIdMap, Long orgId, String opKey, String bizType) {
		Set<Long> allBomEntryIdSet = new HashSet<>(64);
		Map<Long, String> bomEntryIdRepMap = new HashMap<>(64);
		Map<Long, Long> replacePlanMap = new HashMap<>(64);

		for (Map.Entry<String, Set<Long>> bomEntrys : bomentryIdMap.entrySet()) {
			Set<Long> entryIdSet = bomEntrys.getValue();
			if (entryIdSet == null || entryIdSet.isEmpty()) {
				continue;
			}
			allBomEntryIdSet.addAll(entryIdSet);
			for (Long entryId : entryIdSet) {
				bomEntryIdRepMap.put(entryId, bomEntrys.getKey());
				replacePlanMap.put(entryId, replacePlanId);
			}

		}

		return this.insertExecLog(allBomEntryIdSet, orgId, replacePlanMap, bomEntryIdRepMap, new HashMap<>(16), opKey, bizType);
	}

	public DynamicObject addLogHead(Long orgId) {
		return this.addLogHead(orgId, "A");
	}

	/**
	 * Builds an unsaved log head with empty bill number, status B and progress 0; addLogEntry then
	 * fills the lines and the bill number, and saveLog stores it.
	 */
	public DynamicObject addLogHead(Long orgId, String bizType) {
		DynamicObject head = BusinessDataServiceHelper.newDynamicObject("mpdm_replaceplan_log");
		head.set("org", orgId);
		head.set("billno", "");
		head.set("billstatus", "A");
		head.set("creator", RequestContext.get().getCurrUserId());
		head.set("createtime", new Date());
		head.set("runstatus", "B");
		head.set("calculatepro", BigDecimal.ZERO);
		head.set("biztype", bizType);
		return head;
	}

	/**
	 * Returns those of the given BOMs whose optioncontrol, type.configtype and
	 * materialid.configproperties equal the three fixed values; the matcher treats these as option
	 * BOMs.
	 */
	public Set<Long> getOptBomIdSet(Set<Long> bomIdSet) {
		Set<Long> optBomIdSet = new HashSet<>(16);
		QFilter qfilter = new QFilter("id", "in", bomIdSet);
		qfilter.and(new QFilter("optioncontrol", "=", "A"));
		qfilter.and(new QFilter("type.configtype", "=", "A"));
		qfilter.and(new QFilter("materialid.configproperties", "=", "3"));
		DynamicObjectCollection coll = QueryServiceHelper.query("pdm_mftbom", "id", new QFilter[] { qfilter });
		for (DynamicObject bom : coll) {
			optBomIdSet.add(bom.getLong("id"));
		}
		return optBomIdSet;
	}

	public void addLogEntry(DynamicObject head, Set<Long> allBomEntryIdSet, Map<Long, Long> replacePlanMap, Map<Long, String> bomEntryIdRepMap, Long orgId,
			String opKey) {
		// Delegates with an empty priority map, so every line gets priority 0.
		this.addLogEntry(head, allBomEntryIdSet, replacePlanMap, bomEntryIdRepMap, new HashMap<>(16), orgId, opKey);
	}

	/**
	 * Only "A" selects the BOM query here, unlike isBomRep, which also accepts "bom"; any other
	 * value queries programe group entries by id.
	 */
	private JSONArray getDataColl(String bizType, Set<Long> allEntryIdSet) {
		if ("A".equals(bizType)) {
			QFilter qFilter = new QFilter("entry.id", "in", allEntryIdSet);
			return this.getBomData(qFilter);
		}
		QFilter qFilter = new QFilter("groupentity.id", "in", allEntryIdSet);
		return this.getProgrameData(qFilter);
	}

	/**
	 * Re-queries the given entries and adds one log line per returned row, numbered 1, 2, 3 in
	 * query order (header id, entry seq). Plan and group come from the maps keyed by entry id; an
	 * entry missing from replacePlanMap gets a null plan, and entries the query no longer finds
	 * get no line. The update mode and bill number are set on the head after the lines exist.
	 */
	public void addLogEntry(DynamicObject head, Set<Long> allBomEntryIdSet, Map<Long, Long> replacePlanMap, Map<Long, String> bomEntryIdRepMap,
			Map<Long, Integer> bomEntryIdPriorityMap, Long orgId, String opKey) {
		String bizType = head.getString("biztype");
		DynamicObjectCollection coll = head.getDynamicObjectCollection("entryentity");
		JSONArray datas = getDataColl(bizType, allBomEntryIdSet);
		int size = datas.size();
		JSONObject data = null;
		for (int i = 0; i < size; i++) {
			data = datas.getJSONObject(i);
			Long bomEntryId = data.getLong("entryid");
			DynamicObject entry = coll.addNew();
			entry.set("seq", i + 1);
			entry.set("replaceplan", replacePlanMap.get(bomEntryId));
			entry.set("updatetype", this.getUpdateType(opKey));
			entry.set("bomid", data.getLong("id"));
			entry.set("bomentryid", bomEntryId);
			// "B" writes the header number into programenumber; every other value, including "A",
			// into bomnumber.
			if ("B".equals(bizType)) {
				entry.set("programenumber", data.getString("number"));
			} else {
				entry.set("bomnumber", data.getString("number"));
			}
			entry.set("bomentryseq", data.getInteger("seq"));
			entry.set("entrymaterialid", data.getLong("entrymaterialid"));
			entry.set("begindate", null);
			entry.set("enddate", null);
			entry.set("exectimelong", BigDecimal.ZERO);
			entry.set("entryexecstatus", "A");
			entry.set("detiallog", "");
			entry.set("replacegroup", bomEntryIdRepMap.get(bomEntryId));
			// 默认处理为0
			int priority = 0;
			if (bomEntryIdPriorityMap.containsKey(bomEntryId)) {
				priority = bomEntryIdPriorityMap.get(bomEntryId);
			}
			entry.set("priority", priority);
		}

		head.set("updatemode", this.getUpdateType(opKey));
		this.genLogBillNo(head, orgId);
	}

	/**
	 * Saves head and lines through the standard save operation with the options from
	 * getOperateOption. Any non-empty error text from getErrorMsg is thrown as a KDBizException;
	 * otherwise the first success primary key, the new log id, is returned.
	 */
	public Long saveLog(DynamicObject head) {
		List<DynamicObject> saveList = new ArrayList<>(16);
		saveList.add(head);

		OperateOption option = this.getOperateOption();
		OperationResult saveResult = OperationServiceHelper.executeOperate("save", "mpdm_replaceplan_log", saveList.toArray(new DynamicObject[saveList.size()]),
				option);

		if (saveResult.getAllErrorOrValidateInfo() != null) {
			String errorString = getErrorMsg(saveResult);
			if (!StringUtils.isEmpty(errorString)) {
				String errorStr = String.format(
						ResManager.loadKDString("保存执行日志结果时发生错误：%1$s。", "ReplacePlanBusiness_01", "bd-mpdm-business", new Object[0]), errorString);
				throw new KDBizException(errorStr);
			}
		}

		List<Object> successDataList = saveResult.getSuccessPkIds();
		return (Long) successDataList.get(0);
	}

	/**
	 * 批量插入替代的执行日志
	 *
	 * @param bomReplaceMap
	 *            key为替代组，value为替代方案Id
	 * @param bomentryIdMap
	 *            key为替代组，value为分录Id的集合
	 * @param orgId
	 * @return
	 */
	public Long insertExecLogByBatch(Map<String, Long> bomReplaceMap, Map<String, Set<Long>> bomentryIdMap, Long orgId, String opKey) {
		return this.insertExecLogByBatch(bomReplaceMap, bomentryIdMap, orgId, opKey, new HashMap<>(16));
	}

	public Long insertExecLogByBatch(Map<String, Long> bomReplaceMap, Map<String, Set<Long>> bomentryIdMap, Long orgId, String opKey,
			Map<Long, Integer> priortyMap) {
		return this.insertExecLogByBatch(bomReplaceMap, bomentryIdMap, orgId, opKey, priortyMap, "A");
	}

	/**
	 * Like insertExecLogByOne except that each group's plan id is looked up in bomReplaceMap by
	 * group number, so groups of several plans can share one log.
	 */
	public Long insertExecLogByBatch(Map<String, Long> bomReplaceMap, Map<String, Set<Long>> bomentryIdMap, Long orgId, String opKey,
			Map<Long, Integer> priortyMap, String bizType) {
		Set<Long> allBomEntryIdSet = new HashSet<>(64);
		Map<Long, String> bomEntryIdRepMap = new HashMap<>(64);
		Map<Long, Long> replacePlanMap = new HashMap<>(64);

		for (Map.Entry<String, Set<Long>> bomEntrys : bomentryIdMap.entrySet()) {
			Set<Long> entryIdSet = bomEntrys.getValue();
			if (entryIdSet == null || entryIdSet.isEmpty()) {
				continue;
			}
			allBomEntryIdSet.addAll(entryIdSet);
			for (Long entryId : entryIdSet) {
				bomEntryIdRepMap.put(entryId, bomEntrys.getKey());
				replacePlanMap.put(entryId, bomReplaceMap.get(bomEntrys.getKey()));

			}
		}

		// 撤销删除替代方案用
		if ("btn_delreplace".equals(opKey)) {
			// For btn_delreplace the plan ids come from the stored entries instead, and priortyMap
			// is filled from their stored reppriority as a side effect of the query.
			replacePlanMap = "A".equals(bizType) ? this.queryBomEntryReplacePlan(allBomEntryIdSet, priortyMap)
					: this.queryProgrameGroupEntryReplacePlan(allBomEntryIdSet, priortyMap);
		}

		return this.insertExecLog(allBomEntryIdSet, orgId, replacePlanMap, bomEntryIdRepMap, priortyMap, opKey, bizType);
	}

	public Map<Long, Long> queryBomEntryReplacePlan(Set<Long> allBomEntryIdSet, Map<Long, Integer> priortyMap) {
		return this.queryEntryReplacePlan(allBomEntryIdSet, priortyMap, "pdm_mftbomentry");
	}

	public Map<Long, Long> queryProgrameGroupEntryReplacePlan(Set<Long> allEntryIdSet, Map<Long, Integer> priortyMap) {
		return this.queryEntryReplacePlan(allEntryIdSet, priortyMap, "fmm_programegroupentry");
	}

	/**
	 * Queries the entry entity itself for entryid, entryreplaceplan and reppriority. Besides
	 * returning entry to plan, it writes entry to priority into the caller's priortyMap,
	 * overwriting any value already there.
	 */
	private Map<Long, Long> queryEntryReplacePlan(Set<Long> allEntryIdSet, Map<Long, Integer> priortyMap, String entityNumber) {
		Map<Long, Long> replacePlanMap = new HashMap<>(64);
		String selectFields = "entryid,entryreplaceplan,reppriority";
		QFilter qfilter = new QFilter("entryid", "in", allEntryIdSet);
		DynamicObjectCollection coll = QueryServiceHelper.query(entityNumber, selectFields, new QFilter[] { qfilter }, "");

		for (DynamicObject dy : coll) {
			replacePlanMap.put(dy.getLong("entryid"), dy.getLong("entryreplaceplan"));
			priortyMap.put(dy.getLong("entryid"), dy.getInt("reppriority"));
		}

		return replacePlanMap;
	}

	/**
	 *
	 * 插入替代的日志，主要由于撤销时也需要插入。
	 *
	 * @param allBomEntryIdSet
	 *            物料清单分录Id的集合
	 * @param replacePlanMap
	 *            key为分录Id，value为替代方案
	 * @param bomEntryIdRepMap
	 *            key为分录Id，value替代组
	 * @param orgId
	 *            业务单元
	 * @return
	 */
	public Long insertExecLog(Set<Long> allBomEntryIdSet, Long orgId, Map<Long, Long> replacePlanMap, Map<Long, String> bomEntryIdRepMap, String opKey) {
		return this.insertExecLog(allBomEntryIdSet, orgId, replacePlanMap, bomEntryIdRepMap, new HashMap<>(16), opKey);
	}

	public Long insertExecLog(Set<Long> allBomEntryIdSet, Long orgId, Map<Long, Long> replacePlanMap, Map<Long, String> bomEntryIdRepMap,
			Map<Long, Integer> bomEntryIdPriorityMap, String opKey) {
		return this.insertExecLog(allBomEntryIdSet, orgId, replacePlanMap, bomEntryIdRepMap, bomEntryIdPriorityMap, opKey, "A");
	}

	/**
	 * Builds the head, adds the lines, saves and returns the new log id, which updateBomEntryByLog
	 * takes next.
	 */
	public Long insertExecLog(Set<Long> allBomEntryIdSet, Long orgId, Map<Long, Long> replacePlanMap, Map<Long, String> bomEntryIdRepMap,
			Map<Long, Integer> bomEntryIdPriorityMap, String opKey, String bizType) {
		DynamicObject head = this.addLogHead(orgId, bizType);
		this.addLogEntry(head, allBomEntryIdSet, replacePlanMap, bomEntryIdRepMap, bomEntryIdPriorityMap, orgId, opKey);
		return this.saveLog(head);
	}

	/**
	 * 获取操作结果的错误信息
	 *
	 * @param operationResult
	 * @return
	 */
	private String getErrorMsg(OperationResult operationResult) {
		// Collects error text from the first source that yields any: validation errors prefixed
		// with their validator key, then the raw error list, then the result message when
		// unsuccessful, then the interaction message, then the whole result as text when
		// unsuccessful. A successful result with no messages yields an empty string, which saveLog
		// treats as success.
		StringBuilder errMsg = new StringBuilder();
		List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
		for (ValidateResult validateResult : validateErrors) {
			List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
			String validatorKey = validateResult.getValidatorKey();
			allErrorInfo.forEach((error) -> {
				String message = error.getMessage();
				errMsg.append(validatorKey).append(message);
			});
		}

		if (errMsg.length() < 1 && !operationResult.getAllErrorInfo().isEmpty()) {
			errMsg.append(operationResult.getAllErrorInfo());
		}

		if (errMsg.length() < 1 && !operationResult.isSuccess() && operationResult.getMessage() != null) {
			errMsg.append(operationResult.getMessage());
		}

		if (errMsg.length() < 1 && operationResult.getInteractionContext() != null && operationResult.getInteractionContext().getSimpleMessage() != null) {
			errMsg.append(operationResult.getInteractionContext().getSimpleMessage());
		}

		if (errMsg.length() < 1 && !operationResult.isSuccess()) {
			errMsg.append(operationResult.toString());
		}

		return errMsg.toString();
	}

	private OperateOption getOperateOption() {
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("ignorewarn", "true");
		option.setVariableValue("ignoreinteraction", "true");
		option.setVariableValue("batchop_batchsize", "50");
		option.setVariableValue("needlog", String.valueOf(true));
		return option;
	}

	/**
	 * Uses the coding rule for mpdm_replaceplan_log in the given organisation; without a rule the
	 * number is "AUTO-" followed by a generated long id.
	 */
	private void genLogBillNo(DynamicObject head, Long orgId) {
		CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("mpdm_replaceplan_log", head, String.valueOf(orgId));
		if (codeRuleInfo == null) {
			head.set("billno", "AUTO-" + ORM.create().genLongId("mpdm_replaceplan_log"));
		} else {
			head.set("billno", getNumbers(codeRuleInfo, head));
		}
	}

	/**
	 * 根据编码规则生成日志编号
	 *
	 * @param codeRule
	 *            编码规则
	 * @param data
	 *            待保存的数据
	 * @return String 生成的编号
	 */
	private String getNumbers(CodeRuleInfo codeRule, DynamicObject data) {
		return CodeRuleServiceHelper.getNumber(codeRule, data);
	}

	/**
	 * Matching ignores case; every key not listed, including btn_delreplace, gives "C".
	 */
	private String getUpdateType(String opKey) {
		// 首次替代
		if ("addbomdata".equalsIgnoreCase(opKey) || "btn_addreplace".equalsIgnoreCase(opKey)) {
			return "A";
		} else if ("btn_resetreplace".equalsIgnoreCase(opKey)) {
			return "B";
			// 更新bom
		} else if ("updatebomdata".equalsIgnoreCase(opKey)) {
			return "D";
			// 再次替代
		} else {
			return "C";
		}
	}

	/**
	 * Uses the same three keys as the update service's result, so results can be passed on
	 * unchanged.
	 */
	private Map<String, Object> buildResultMap(String msg, boolean isSuccessful, String msg_tag) {
		Map<String, Object> resultMap = new HashMap<>(16);
		resultMap.put("msg", msg);
		resultMap.put("result", isSuccessful);
		resultMap.put("msg_tag", msg_tag);

		return resultMap;
	}

	/**
	 * Loads only the fields listed in getLogSelectProperties; updateBomEntryByLog saves this same
	 * object back after each group.
	 */
	private DynamicObject getLog(Long logId) {
		String selectProperties = this.getLogSelectProperties();
		QFilter qfilter = new QFilter("id", "=", logId);

		return BusinessDataServiceHelper.loadSingle("mpdm_replaceplan_log", selectProperties, new QFilter[] { qfilter });
	}

	private String getLogSelectProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append("billno");
		sb.append(",").append("runstatus");
		sb.append(",").append("calculatepro");
		sb.append(",").append("biztype");
		sb.append(",entryentity.").append("updatetype");
		sb.append(",entryentity.").append("replaceplan");
		sb.append(",entryentity.").append("bomid");
		sb.append(",entryentity.").append("bomentryid");
		sb.append(",entryentity.").append("bomentryseq");
		sb.append(",entryentity.").append("begindate");
		sb.append(",entryentity.").append("enddate");
		sb.append(",entryentity.").append("exectimelong");
		sb.append(",entryentity.").append("entryexecstatus");
		sb.append(",entryentity.").append("detiallog");
		sb.append(",entryentity.").append("detiallog_tag");
		sb.append(",entryentity.").append("replacegroup");

		return sb.toString();
	}

	/**
	 * 返回 {msg:错误信息, result:是否成功, msg_tag:详细错误信息}
	 *
	 * @param logid
	 */
	public Map<String, Object> updateBomEntryByLog(Long logid) {
		// Runs one saved log: splits its lines by group number, and for each group marks the lines
		// started and saves, calls the update service for that group's entries, then marks them
		// finished or failed with timing and messages and saves again. A failed group does not
		// stop later groups; a failed save does. Returns result true with empty messages, or false
		// with all groups' messages joined by CRLF.
		Map<String, Object> resultMap = buildResultMap("", true, "");

		DynamicObject log = this.getLog(logid);

		DynamicObjectCollection coll = log.getDynamicObjectCollection("entryentity");

		List<String> groupNoList = new ArrayList<>(16);
		// Group numbers keep the first-seen order of the lines, so groups run in the order they
		// were logged.
		Map<String, List<DynamicObject>> groupNoMap = this.getReplaceGroupNoList(coll, groupNoList);
		// 记录进度
		BigDecimal calculatepro = BigDecimal.ONE;
		// These values reach the database with the first group's save; when the log has no lines,
		// the loop is skipped and the head goes straight to progress 100 and status C.
		log.set("runstatus", "B");
		log.set("calculatepro", calculatepro);

		int size = groupNoList.size();
		boolean hasError = false;
		StringBuilder errorSimpleString = new StringBuilder();
		StringBuilder errorDetailString = new StringBuilder();
		String bizType = log.getString("biztype");

		boolean saveLogTag = true;
		if (size > 0) {
			int groupIndex = 0;
			for (String replaceGroupNo : groupNoList) {
				// The value is 100 times the groups reached so far divided by the group count, e.g.
				// the first of 4 groups gives 25. The last group gives 100, which is capped at 99 so
				// that 100 is set only after the loop.
				groupIndex++;
				calculatepro = ONE_HUNDRED.multiply(new BigDecimal(groupIndex)).divide(new BigDecimal(size), new MathContext(10));
				if (calculatepro.compareTo(ONE_HUNDRED) >= 0) {
					calculatepro = NINETY_NINE;
				}
				long startTime = System.currentTimeMillis();
				log.set("calculatepro", calculatepro);
				// 获取当前操作的分录
				List<DynamicObject> entryList = groupNoMap.get(replaceGroupNo);
				// Plan, header and update type are read from the group's first line only, while
				// every line's entry id is passed on; genMatchEntryDataList builds each group from
				// rows of one header.
				Long replacePlanId = this.getReplacePlanId(entryList);

				Long bomId = this.getBomId(entryList);

				Set<Long> bomEntryIdSet = this.getBomEntryIdFromLog(entryList);
				// 保存开始时间，再次保存日志
				this.updateLongEntryData(entryList, new Date(), null, "", "", true);
				// Saving before the remote call leaves the lines in status B while the update
				// runs; if the save fails, updateLogEnd has already marked the log failed and this
				// group is never sent.
				saveLogTag = this.saveLogSetp(log);
				if (!saveLogTag) {
					break;
				}
				String updateType = this.getUpdateType(entryList);
				Map<String, Object> childResultMap = this.updateBomEntryReplacePlan(bomId, bomEntryIdSet, replaceGroupNo, replacePlanId, updateType, bizType);

				// 错误描述
				String execResultSimple = this.getErrorSimpleString(childResultMap);
				String execResultDetail = this.getErrorDetailString(childResultMap);
				boolean execResult = this.checkIsOk(childResultMap);
				// A failed group's messages are collected and the loop continues with the next
				// group.
				if (!execResult) {
					hasError = true;
					errorSimpleString.append(execResultSimple).append("\r\n");
					errorDetailString.append(execResultDetail).append("\r\n");
				} else {
					// On success the stored message is the elapsed time in milliseconds, which
					// covers this group's start save and the remote call.
					long enddate = System.currentTimeMillis() - startTime;
					execResultSimple = String.format(ResManager.loadKDString("耗时：%1$s（ms）。", "ReplacePlanBusiness_03", "bd-mpdm-business", new Object[0]), enddate);
					execResultDetail = execResultSimple;
				}
				// 保存结束时间，再次保存日志
				this.updateLongEntryData(entryList, null, new Date(), execResultSimple, execResultDetail, execResult);
				saveLogTag = this.saveLogSetp(log);
				if (!saveLogTag) {
					break;
				}
			}
		}
		if (!saveLogTag) {
			// Returned after updateLogEnd has already written status D and progress 100; the final
			// status below is then not written.
			return this.buildResultMap(" save Log error", Boolean.FALSE, " save Log error");
		}
		// 修改完成标识
		log.set("calculatepro", ONE_HUNDRED);
		// D when any group failed, C otherwise; the outcome of this last save is not checked.
		if (hasError) {
			log.set("runstatus", "D");
		} else {
			log.set("runstatus", "C");
		}

		this.saveLogSetp(log);

		if (errorSimpleString.length() > 0) {
			resultMap = this.buildResultMap(errorSimpleString.toString(), Boolean.FALSE, errorDetailString.toString());
		}
		return resultMap;
	}

	/**
	 * Saves the changed head and lines; on any exception it logs, marks the log failed through
	 * updateLogEnd and returns false so the caller stops.
	 */
	private boolean saveLogSetp(DynamicObject log) {
		try {
			SaveServiceHelper.update(log);
			return true;
		} catch (Exception e) {
			logger.error(e);
			// 如果保存执行标识失败，则中断操作
			updateLogEnd(log);
		}
		return false;
	}

	/**
	 * Writes through SQL on the scm route rather than the object save, so the log can still be
	 * marked after that save has thrown.
	 */
	private void updateLogEnd(DynamicObject log) {
		DB.execute(scmDBRoute, UPDATELOGERROR_SQL, new Object[] { log.getPkValue() });
		DB.execute(scmDBRoute, UPDATELOGENTRYERROR_SQL, new Object[] { log.getPkValue() });

	}

	/**
	 * Unboxes the "result" entry; a map without it throws NullPointerException.
	 */
	private boolean checkIsOk(Map<String, Object> resultMap) {
		return (boolean) resultMap.get("result");
	}

	/**
	 * Success yields an empty string; a failure with empty text yields a fixed placeholder so the
	 * log line is never blank.
	 */
	private String getErrorSimpleString(Map<String, Object> resultMap) {
		if (this.checkIsOk(resultMap)) {
			return "";
		}
		String msg = (String) resultMap.get("msg");
		if (StringUtils.isEmpty(msg)) {
			msg = "error:msg is null";
		}
		return msg;
	}

	private String getErrorDetailString(Map<String, Object> resultMap) {
		if (this.checkIsOk(resultMap)) {
			return "";
		}
		String msg = (String) resultMap.get("msg_tag");
		if (StringUtils.isEmpty(msg)) {
			msg = "error:msg is null";
		}
		return msg;
	}

	/**
	 * The list is never empty because getReplaceGroupNoList creates a list only when it adds a
	 * line to it.
	 */
	private Long getReplacePlanId(List<DynamicObject> entryList) {
		DynamicObject entry = entryList.get(0);
		return (Long) entry.getDynamicObject("replaceplan").getPkValue();
	}

	private String getUpdateType(List<DynamicObject> entryList) {
		DynamicObject entry = entryList.get(0);
		return entry.getString("updatetype");
	}

	private Long getBomId(List<DynamicObject> entryList) {
		DynamicObject entry = entryList.get(0);
		return entry.getLong("bomid");
	}

	private Set<Long> getBomEntryIdFromLog(List<DynamicObject> entryList) {
		Set<Long> bomentryIdSet = new HashSet<>(16);
		Long bomentryId;
		for (int i = 0; i < entryList.size(); i++) {
			DynamicObject entry = entryList.get(i);
			bomentryId = entry.getLong("bomentryid");
			bomentryIdSet.add(bomentryId);
		}
		return bomentryIdSet;
	}

	/**
	 * Two modes chosen by the dates: a begin date alone marks the lines B and stamps the start;
	 * otherwise the lines become C or D by execResult, get the end date and messages, and
	 * exectimelong is computed from the stored begin date.
	 */
	private void updateLongEntryData(List<DynamicObject> entryList, Date beginDate, Date endDate, String msg, String msg_tag, boolean execResult) {
		for (int i = 0; i < entryList.size(); i++) {
			DynamicObject entry = entryList.get(i);
			if (beginDate != null && endDate == null) {
				entry.set("entryexecstatus", "B");
				entry.set("begindate", beginDate);
			} else {
				if (execResult) {
					entry.set("entryexecstatus", "C");
				} else {
					entry.set("entryexecstatus", "D");
				}
				entry.set("enddate", endDate);
				// Only the short message is cut to 250 characters; the detail text in
				// detiallog_tag is stored whole.
				if (msg.length() > 250) {
					msg = msg.substring(0, 250);
				}
				entry.set("detiallog", msg);
				entry.set("detiallog_tag", msg_tag);
				entry.set("exectimelong", this.getDiffDateLong(entry.getDate("begindate"), endDate));
			}

		}

	}

	/**
	 * Elapsed seconds to 10 significant digits: a begin of 10:00:00.000 and an end of 10:00:01.500
	 * give 1500 / 1000 = 1.5. A missing date gives 0.
	 */
	private BigDecimal getDiffDateLong(Date beginDate, Date endDate) {
		if (beginDate == null || endDate == null) {
			return BigDecimal.ZERO;
		}
		long date1ms = beginDate.getTime();
		long date2ms = endDate.getTime();
		return new BigDecimal(date2ms - date1ms).divide(new BigDecimal("1000"), new MathContext(10));
	}

	private Map<String, List<DynamicObject>> getReplaceGroupNoList(DynamicObjectCollection coll, List<String> groupNoList) {
		Map<String, List<DynamicObject>> map = new HashMap<>(16);
		DynamicObject entry;
		List<DynamicObject> list;
		for (int i = 0; i < coll.size(); i++) {
			entry = (DynamicObject) coll.get(i);

			String replaceGroupNo = entry.getString("replacegroup");
			list = map.get(replaceGroupNo);
			if (list == null) {
				list = new ArrayList<>(16);
				groupNoList.add(replaceGroupNo);
			}
			list.add(entry);
			map.put(replaceGroupNo, list);

		}

		return map;
	}

	/**
	 * Maps the entries to their header ids, locks those headers, and only when batchRequire
	 * returns no message calls the pdm updateBom or fmm updatePrograme service with the group's
	 * header id, entries, group number, plan id and update type. A lock message is returned as the
	 * failure without calling the service.
	 */
	private Map<String, Object> updateBomEntryReplacePlan(Long bomId, Set<Long> bomEntryIdSet, String replaceGroupNo, Long replacePlanId, String updateType,
			String bizType) {
		boolean isBomRep = this.isBomRep(bizType);
		Map<Long, String> bomMap = isBomRep ? ReplaceUpdateBomUtils.getBomIdMap(bomEntryIdSet) : ReplaceUpdateBomUtils.getProgrameIdMap(bomEntryIdSet);
		// 增加锁
		Set<Long> lockSuccessfulIdSet = new HashSet<>(16);
		String message = ReplaceUpdateBomUtils.batchRequire(bomMap, lockSuccessfulIdSet, bizType);
		if (!StringUtils.isEmpty(message)) {
			return this.buildResultMap(message, Boolean.FALSE, message);
		}
		// The finally block releases the ids batchRequire reported as locked, whether the call
		// returns or throws.
		try {
			JSONObject resultData = isBomRep
					? (JSONObject) DispatchServiceHelper.invokeBizService("mmc", "pdm", "IUpdateBomReplacePlan", "updateBom",
							new Object[] { bomId, bomEntryIdSet, replaceGroupNo, replacePlanId, updateType })
					: (JSONObject) DispatchServiceHelper.invokeBizService("mmc", "fmm", "UpdateProgrameReplaceService", "updatePrograme",
							new Object[] { bomId, bomEntryIdSet, replaceGroupNo, replacePlanId, updateType });
			return this.buildResultMap(resultData.getString("msg"), resultData.getBoolean("result"), resultData.getString("msg_tag"));
		} finally {
			// 释放锁
			ReplaceUpdateBomUtils.releaseLock(lockSuccessfulIdSet, bizType);
		}
	}

	/**
	 * 根据替代方案Id判断物料清单是否匹配
	 *
	 * @param replacePlanId
	 * @param bomEntryId
	 * @return
	 */
	public boolean checkBomEntryIdMatch(Long replacePlanId, Set<Long> bomEntryId) {
		return this.checkBomEntryIdMatch(replacePlanId, bomEntryId, "A");
	}

	/**
	 * 根据替代方案Id判断物料清单是否匹配
	 *
	 * @param replacePlanId
	 * @param bomEntryId
	 * @param bizType
	 *            替代类型： A-bom替代；B-排产方案替代
	 * @return
	 */
	public boolean checkBomEntryIdMatch(Long replacePlanId, Set<Long> bomEntryId, String bizType) {
		// True for any priority of 0 or more; -1 from getPriority means no exact match.
		int priority = this.getPriority(replacePlanId, bomEntryId, bizType);
		return priority >= 0 ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * Returns the priority at which the given entries form a complete exact match for the plan, or
	 * -1. Every entry must exist with entryisreplace false; if any is missing or already replaced,
	 * the row count differs from the id count and -1 comes back before matching.
	 */
	public int getPriority(Long replacePlanId, Set<Long> entryId, String bizType) {
		// 未替代的分录数据
		JSONArray bizDatas = null;
		boolean isBomRep = "A".equals(bizType) || "bom".equals(bizType);
		String entryEntity = isBomRep ? "entry" : "groupentity";

		QFilter qFilter = new QFilter(entryEntity + ".id", "in", entryId);
		qFilter.and(new QFilter(entryEntity + ".entryisreplace", "=", false));

		bizDatas = isBomRep ? this.getBomData(qFilter) : this.getProgrameData(qFilter);

		if (bizDatas.isEmpty() || bizDatas.size() != entryId.size()) {
			logger.info("mmc-ReplacePlanBusiness-getPriority ," + "query bom data is not valid,entryId.size = " + entryId.size()
					+ ",pelase check entryisreplace is false. ");
			return -1;
		}

		DynamicObject replacePlan = this.getReplacePlan(replacePlanId);

		int priority = getJsArrayPriority(bizDatas, replacePlan, isBomRep ? "bom" : "programe");
		return priority;
	}

	/**
	 * Runs the matcher in exact mode and returns the priority stored for a kept group, taking the
	 * value of the last entry the map iterates; when no group is kept the map stays empty and -1
	 * is returned.
	 */
	public int getJsArrayPriority(JSONArray bizDatas, DynamicObject replacePlan, String bizType) {
		int priority = -1;
		DynamicObjectCollection mainColl = this.getReplacePlanMMEntry(replacePlan);
		DynamicObjectCollection rmColl = this.getReplacePlanRMEntry(replacePlan);
		Map<String, Integer> replaceGroupNo2PriorityMap = new HashMap<>(16);
		this.genMatchEntryDataList(bizDatas, mainColl, false, rmColl, replaceGroupNo2PriorityMap, bizType);
		if (!replaceGroupNo2PriorityMap.isEmpty()) {
			for (Map.Entry<String, Integer> entrys : replaceGroupNo2PriorityMap.entrySet()) {
				priority = entrys.getValue();
			}
		}
		return priority;
	}

	public int getPriority(Long replacePlanId, Set<Long> bomEntryId) {
		return getPriority(replacePlanId, bomEntryId, "A");
	}

	/**
	 * Short text for log messages: header number, entry seq and material id.
	 */
	public String getBomTag(JSONObject bomData) {
		String bomNumber = bomData.getString("number");
		String bomSeq = bomData.getString("seq");
		String materialId = bomData.getString("entrymaterialid");
		StringBuilder sb = new StringBuilder();
		sb.append("bomnumber:").append(bomNumber).append(",bomseq:").append(bomSeq).append(",materialId:").append(materialId);
		return sb.toString();
	}

	/**
	 * 指定bom替代或取消替代
	 *
	 * @param orgId
	 * @param replacePlanId
	 * @param bomQFilter
	 * @param isAdd
	 * @return
	 */
	public String autoReplaceBomData(Long orgId, Long replacePlanId, QFilter bomQFilter, boolean isAdd) {

		// Runs the whole flow for one plan: match with the given BOM filter, log the matches, then
		// apply the log. Returns "" when nothing matched or every group succeeded, otherwise the
		// joined error messages from updateBomEntryByLog.
		String opKey = isAdd ? "addbomdata" : "updatebomdata";
		// The class keeps no instance state, so this new instance behaves the same as this.
		ReplacePlanBusiness business = new ReplacePlanBusiness();
		Map<String, Set<Long>> matchMap = business.getEffectBomEntryIdSetByFilter(orgId, bomQFilter, replacePlanId, isAdd);
		if (matchMap == null || matchMap.isEmpty()) {
			return "";
		}

		Long logId = this.insertExecLogByOne(replacePlanId, matchMap, orgId, opKey);

		Map<String, Object> childResultMap = business.updateBomEntryByLog(logId);
		boolean isSuccessful = childResultMap == null ? Boolean.FALSE : (boolean) childResultMap.get("result");
		String msg = childResultMap == null ? "" : (String) childResultMap.get("msg");
		if (!isSuccessful) {
			return msg;
		}

		return msg;
	}

	/**
	 * 高级替代的初始化
	 *
	 * @param isInit
	 * @return
	 */
	public String execInit(DynamicObject initData, boolean isInit) {
		// A successful init (isInit true) ends with initstatus C and isstartadvance true; a
		// successful revert ends with A and false. When updateInitData throws, the transaction is
		// marked for rollback, isstartadvance becomes !isInit, initstatus becomes B for a failed
		// init or C for a failed revert, and the exception text becomes the description.
		String description = "";
		String initStatus = isInit ? "C" : "A";
		boolean isStartAdvance = isInit;
		// 增加事务，防止其中一个失败，则其他失败
		try (TXHandle required = TX.requiresNew("bd-mpdn-ReplacePlanInit-exec")) {
			try {
				description = this.updateInitData(initData, isInit);
			} catch (Exception ex) {
				// Marking rollback undoes the plan and entry saves made in updateInitData together
				// when the handle closes.
				required.markRollback();
				isStartAdvance = !isInit;
				initStatus = isInit ? "B" : "C";
				description = ReplaceUpdateBomUtils.getSimpleExceptionString(ex);
			}
		}
		// The init record is saved after the transaction block ends, so the outcome is stored even
		// when the work was rolled back.
		initData.set("modifier", RequestContext.get().getCurrUserId());
		initData.set("modifytime", new Date());
		initData.set("description", description);
		initData.set("initstatus", initStatus);
		initData.set("isstartadvance", isStartAdvance);
		SaveServiceHelper.save(new DynamicObject[] { initData });

		IDataEntityType dataEntityType = initData.getDataEntityType();
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
		// Clears the cached data of this entity type so later cached reads see the new status.
		cacheManager.removeByDt();
		return description;
	}

	/**
	 * Rewrites every plan with id > 0: init copies replacement rows into main rows, empties the
	 * replacement rows and fills defaults; revert moves main rows of all but the lowest priority
	 * back to replacement rows. Plans are saved without touching their modify date, then the
	 * linked pdm_mftbomentry and pdm_ecobom_entryf7 rows are reset. On success it returns an empty
	 * string.
	 */
	private String updateInitData(DynamicObject initData, boolean isInit) {
		long startTime = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		QFilter qfilter = new QFilter("id", ">", 0L);
		DynamicObject[] replacePlans = BusinessDataServiceHelper.load("mpdm_replaceplan", EntityUtils.getAllFieldsByEntity("mpdm_replaceplan"),
				new QFilter[] { qfilter });
		DynamicObjectCollection repEntrys;

		int size = 0;
		Set<Long> replacePlanIds = new HashSet<>(replacePlans.length);

		for (DynamicObject replacePlan : replacePlans) {
			size++;
			repEntrys = replacePlan.getDynamicObjectCollection("repmaterentry");
			// 初始化操作
			if (isInit) {
				// Copying must come before clear(), and setMainEntryData runs last so the rows
				// just copied in also receive defaults and an isreplace decision.
				this.putRepEntryToMainEntry(initData, replacePlan);
				repEntrys.clear();
				this.setMainEntryData(replacePlan);
			} else {
				this.putMainEntryToRepEntry(initData, replacePlan);
			}
			replacePlanIds.add(replacePlan.getLong("id"));
		}

		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("updateModifyDate", "false");
		SaveServiceHelper.save(replacePlans, operateOption);

		// 更新bom分录替代相关的数据
		if (!replacePlanIds.isEmpty()) {
			this.setBomReplaceFieldData(replacePlanIds, isInit);
		}

		long enddate = System.currentTimeMillis() - startTime;
		sb.append(String.format(ResManager.loadKDString("共执行%1$s条替代关系数据，耗时%2$s毫秒。", "ReplacePlanBusiness_04", "bd-mpdm-business", new Object[0]),
				size, enddate));
		return "";
	}

	/**
	 * For entries of both entities linked to any processed plan: entryrepbynum becomes false, and
	 * the group and kitting classes become "A" after init or a single space after revert.
	 */
	private void setBomReplaceFieldData(Set<Long> replacePlanIds, boolean isInit) {

		String selectProp = "id,entryreplaceplan,entryrepbynum,entrygrouprepclass,entrykittingrepclass";
		QFilter qf = new QFilter("entryreplaceplan", "in", replacePlanIds);
		DynamicObject[] boms = BusinessDataServiceHelper.load("pdm_mftbomentry", selectProp, new QFilter[] { qf });
		if (boms != null && boms.length > 0) {
			for (DynamicObject bom : boms) {
				bom.set("entryrepbynum", false);
				bom.set("entrygrouprepclass", isInit ? "A" : " ");
				bom.set("entrykittingrepclass", isInit ? "A" : " ");
			}
			SaveServiceHelper.update(boms);
		}

		DynamicObject[] ecoboms = BusinessDataServiceHelper.load("pdm_ecobom_entryf7", selectProp, new QFilter[] { qf });
		if (ecoboms != null && ecoboms.length > 0) {
			for (DynamicObject ecobom : ecoboms) {
				ecobom.set("entryrepbynum", false);
				ecobom.set("entrygrouprepclass", isInit ? "A" : " ");
				ecobom.set("entrykittingrepclass", isInit ? "A" : " ");
			}
			SaveServiceHelper.update(ecoboms);
		}

	}

	/**
	 * Fills defaults on each main row: classes "A", the plan's replace method and byratio,
	 * quantity type "A" when empty, effective date from audit time or else creation time, a fixed
	 * invalid date when missing, and zero scrap values. Then ticks isreplace on the first row of
	 * each priority that has no ticked row.
	 */
	private void setMainEntryData(DynamicObject replacePlan) {
		DynamicObjectCollection mainEntrys = replacePlan.getDynamicObjectCollection("mainmaterentry");
		if (mainEntrys == null || mainEntrys.isEmpty()) {
			return;
		}
		Set<Integer> existsRepMainPrioritySet = new HashSet<>(16);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date invaliddate = new Date();
		try {
			invaliddate = sdf.parse("2999-12-31");
		} catch (ParseException e) {
		}

		for (DynamicObject mainEntry : mainEntrys) {
			int priority = mainEntry.getInt("priority");
			mainEntry.set("kittingrepclass", "A");
			mainEntry.set("grouprepclass", "A");
			mainEntry.set("entryreplacemethod", replacePlan.getString("replacemethod"));
			// 找出替代料中为替代主料行的信息
			if (mainEntry.getBoolean("isreplace")) {
				existsRepMainPrioritySet.add(priority);
			}

			if (StringUtils.isEmpty(mainEntry.getString("entryqtytype"))) {
				mainEntry.set("entryqtytype", "A");
			}

			if (mainEntry.getDate("entryeffectdate") == null) {
				mainEntry.set("entryeffectdate", replacePlan.getDate("audittime") == null ? replacePlan.getDate("createtime") : replacePlan.getDate("audittime"));
			}
			if (mainEntry.getDate("entryinvaliddate") == null) {
				mainEntry.set("entryinvaliddate", invaliddate);
			}
			if (mainEntry.getBigDecimal("entryfixscrap") == null) {
				mainEntry.set("entryfixscrap", BigDecimal.ZERO);
			}
			if (mainEntry.getBigDecimal("entryscraprate") == null) {
				mainEntry.set("entryscraprate", BigDecimal.ZERO);
			}

			mainEntry.set("entrybyratio", replacePlan.getString("byratio"));

		}
		// 如果相同优先级的数据没有勾选替代主料的，则直接将第一个填充
		for (DynamicObject mainEntry : mainEntrys) {
			int priority = mainEntry.getInt("priority");
			// add returns true only the first time a priority is seen: with priorities [0, 0, 1]
			// and the second row ticked, 0 is already in the set, so only the third row, the first
			// of priority 1, is ticked.
			if (existsRepMainPrioritySet.add(priority)) {
				mainEntry.set("isreplace", true);
			}
		}

	}

	/**
	 * 将替代料的数据写入到主料中
	 *
	 * @param replacePlan
	 */
	private void putRepEntryToMainEntry(DynamicObject initData, DynamicObject replacePlan) {
		// Appends one main row per replacement row, copying fields along the field-number pairs in
		// initData's entryentity, ignoring pairs with either side empty. seq is the new row's
		// position, and srcentryid/srcentryseq remember the source row so a later revert can
		// restore its id and seq.
		DynamicObjectCollection repEntrys = replacePlan.getDynamicObjectCollection("repmaterentry");
		if (repEntrys == null || repEntrys.isEmpty()) {
			return;
		}
		DynamicObjectCollection r2ms = initData.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection mainEntrys = replacePlan.getDynamicObjectCollection("mainmaterentry");
		for (DynamicObject repEntry : repEntrys) {
			DynamicObject mainEntry = mainEntrys.addNew();
			for (DynamicObject r2m : r2ms) {
				String repFieldNumber = r2m.getString("repentryfieldnumber");
				String mainFieldNumber = r2m.getString("mainentryfieldnumber");
				if (StringUtils.isEmpty(repFieldNumber) || StringUtils.isEmpty(mainFieldNumber)) {
					continue;
				}
				mainEntry.set(mainFieldNumber, repEntry.get(repFieldNumber));
			}
			mainEntry.set("seq", mainEntrys.size());
			mainEntry.set("srcentryid", repEntry.getPkValue());
			mainEntry.set("srcentryseq", repEntry.get("seq"));

		}
	}

	/**
	 * 获取最小的优先级
	 *
	 * @param mainEntrys
	 * @return
	 */
	private int getMinPriority(DynamicObjectCollection mainEntrys) {
		// Starts from 200, so an empty collection gives 200.
		int minPriority = 200;
		for (DynamicObject mainEntry : mainEntrys) {
			int priority = mainEntry.getInt("priority");
			if (minPriority > priority) {
				minPriority = priority;
			}
		}
		return minPriority;
	}

	/**
	 * 将主料中非最小优先级的数据写入到替代料中，并从主料中删除
	 *
	 * @param replacePlan
	 */
	private void putMainEntryToRepEntry(DynamicObject initData, DynamicObject replacePlan) {
		// Keeps the lowest-priority main rows and turns every other main row into a replacement
		// row through the same field-number pairs, read in reverse.
		DynamicObjectCollection mainEntrys = replacePlan.getDynamicObjectCollection("mainmaterentry");
		if (mainEntrys == null || mainEntrys.isEmpty()) {
			return;
		}
		int i = -1;
		Set<Long> srcEntryIdSet = new HashSet<>(64);
		List<Integer> delList = new ArrayList<>(16);
		int minPriority = this.getMinPriority(mainEntrys);
		DynamicObjectCollection r2ms = initData.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection repEntrys = replacePlan.getDynamicObjectCollection("repmaterentry");

		for (DynamicObject mainEntry : mainEntrys) {
			i++;
			if (minPriority == mainEntry.getInt("priority")) {
				continue;
			}
			DynamicObject repEntry = repEntrys.addNew();
			for (DynamicObject r2m : r2ms) {
				String repFieldNumber = r2m.getString("repentryfieldnumber");
				String mainFieldNumber = r2m.getString("mainentryfieldnumber");
				if (StringUtils.isEmpty(repFieldNumber) || StringUtils.isEmpty(mainFieldNumber)) {
					continue;
				}
				// 先设置当前替代值
				repEntry.set(repFieldNumber, mainEntry.get(mainFieldNumber));
			}
			Long srcEntryId = mainEntry.getLong("srcentryid");
			// The first row pointing to a given source row gets back that row's id and seq; a
			// later row with the same source, or a row with no source, gets id 0 and seq 0.
			if (srcEntryId != null && !srcEntryId.equals(0L) && srcEntryIdSet.add(srcEntryId)) {
				// 还原原替代料分录的id与序号
				repEntry.set("id", srcEntryId);
				repEntry.set("seq", mainEntry.get("srcentryseq"));
			} else {
				repEntry.set("id", 0L);
				repEntry.set("seq", 0);
			}

			delList.add(i);
		}
		// 将非最小优先级的删除
		for (int j = delList.size() - 1; j >= 0; j--) {
			// Removal runs from the highest index down so earlier indices stay valid: delList [1,
			// 3] removes row 3 first, then row 1.
			int row = delList.get(j);
			mainEntrys.remove(row);
		}
	}

	/**
	 * 是否是高级替代
	 *
	 * @return
	 */
	public boolean isAdvanceRep() {
		// Decides whether priorities other than 0 are matched and whether
		// getReplacePlanMaterialIdSet requires a ticked isreplace row.
		return ReplaceUpdateBomUtils.isAdvanceRep();
	}

	/**
	 * Buckets main rows by priority in collection order; rows without material stay in the buckets
	 * and are filtered later.
	 */
	private Map<Integer, List<DynamicObject>> buildPriorityDataSet(DynamicObjectCollection mainEntrys) {
		Map<Integer, List<DynamicObject>> priorityMap = new HashMap<>(16);
		for (DynamicObject mainEntry : mainEntrys) {
			int priority = mainEntry.getInt("priority");
			List<DynamicObject> list = priorityMap.computeIfAbsent(priority, k -> new ArrayList<>(16));
			list.add(mainEntry);
			priorityMap.put(priority, list);
		}
		return priorityMap;
	}

	private List<Integer> buildPriorityList(DynamicObjectCollection mainEntrys) {
		// Distinct priorities in ascending order, e.g. rows with 2, 0, 2, 1 give [0, 1, 2];
		// genMatchEntryDataList walks them in this order.
		return mainEntrys.stream().map(p -> p.getInt("priority")).sorted().distinct().collect(Collectors.toList());
	}

	/**
	 * Counts main rows whose priority differs: priorities [0, 0, 1, 2] with 0 give 2.
	 */
	private int getOtherEntrySize(DynamicObjectCollection mainColl, int otherPriority) {
		int size = 0;
		for (DynamicObject mainEntry : mainColl) {
			int priority = mainEntry.getInt("priority");
			if (otherPriority != priority) {
				size++;
			}
		}
		return size;
	}

	private Map<Long, JSONArray> buildBomArray(JSONArray bomDatas) {
		Map<Long, JSONArray> map = new HashMap<>(16);
		int size = bomDatas.size();
		for (int i = 0; i < size; i++) {
			JSONObject bomData = bomDatas.getJSONObject(i);
			Long bomId = bomData.getLong("id");
			JSONArray list = map.get(bomId);
			if (list == null) {
				list = new JSONArray(16);
			}
			list.add(bomData);
			map.put(bomId, list);
		}
		return map;
	}

	/**
	 * 获取物料清单中已替代分录的物料id集合
	 * 
	 * @param bomid
	 * @return
	 */
	public static List<Long> getReplaceMaterialIdsByBomID(long bomid) {
		// Returns the distinct master ids of one BOM's entries that are linked to a plan
		// (entryreplaceplan > 0); a bomid of 0 or less returns an empty list without querying.
		List<Long> materialIds = new ArrayList<>(16);
		if (bomid > 0) {
			DataSet dataSet = QueryServiceHelper.queryDataSet("ReplaceByQtyEditPluginQueryBom", "pdm_mftbom", "entry.entrymaterial.masterid.id as materialid",
					new QFilter[] { new QFilter("id", "=", bomid), new QFilter("entry.entryreplaceplan", ">", 0L) }, null);
			dataSet = dataSet.distinct();
			Iterator<Row> it = dataSet.iterator();
			while (it.hasNext()) {
				Row row = it.next();
				materialIds.add(row.getLong("materialid"));
			}
			dataSet.close();
		}
		return materialIds;

	}

	/**
	 * Programe counterpart of the BOM entry point; a null or empty id set means no restriction by
	 * id.
	 */
	public Map<String, Set<Long>> getEffectProgrameGroupEntryIdSet(Long bizOrg, Set<Long> programeIdSet, Long replacePlanId, boolean isAdd) {
		QFilter qFilter = null;
		if (programeIdSet != null && !programeIdSet.isEmpty()) {
			qFilter = new QFilter("id", "in", programeIdSet);
		}
		return getEffectProgrameGroupEntryIdSet(bizOrg, qFilter, replacePlanId, isAdd);
	}

	public Map<String, Set<Long>> getEffectProgrameGroupEntryIdSet(Long bizOrg, QFilter queryFilter, Long replacePlanId, boolean isAdd) {
		// "programe" is neither "A" nor "bom", so isBomRep is false and the programe filters and
		// query are used.
		return this.getEffectEntryIdSetByFilter(bizOrg, queryFilter, replacePlanId, isAdd, "programe");
	}

	/**
	 * Same as the BOM first-run filter but over groupentity, plus prodtype "D". The configured
	 * extra rule is not applied on this path; instead, when processvalue is blank or "A",
	 * proentryid must be a single space or "0".
	 */
	private QFilter getProgrameAddDataQFilter(Long bizOrg, Set<Long> materialIdSet, DynamicObject replacePlan, DynamicObject bomRepConfig) {
		// 首次替代
		// 排产方案分录的物料
		QFilter qFilter = new QFilter("groupentity.entrymaterial", "in", materialIdSet);
		// 使用组织
		qFilter.and(new QFilter("createorg", "=", bizOrg));
		// 状态启用
		qFilter.and(new QFilter("enable", "=", "1"));
		// 非替代料件
		qFilter.and(new QFilter("groupentity.entryreplaceplan", "=", 0L));
		// 分录失效日期
		qFilter.and(new QFilter("groupentity.entryinvaliddate", ">", new Date()));
		// 分录分子分母大于0
		qFilter.and(new QFilter("groupentity.entryqtynumerator", ">", BigDecimal.ZERO));
		qFilter.and(new QFilter("groupentity.entryqtydenominator", ">", BigDecimal.ZERO));
		// 排产方案生产类型为自制
		qFilter.and(new QFilter("groupentity.prodtype", "=", "D"));

		String processValueType = bomRepConfig.getString("processvalue");
		if (kd.bos.dataentity.utils.StringUtils.isBlank(processValueType) || "A".equals(processValueType)) {
			qFilter.and(new QFilter("groupentity.proentryid", "in", Arrays.asList(" ", "0")));
		}
		return qFilter;
	}

	/**
	 * Repeat-run filter over groupentity: entries linked to this plan with the same organisation,
	 * enable, validity and quantity conditions, plus prodtype "D".
	 */
	private QFilter getProgrameEditDataQFilter(Long bizOrg, Set<Long> materialIdSet, DynamicObject replacePlan) {
		// 再次替代
		// 属于本次执行的替代方案的分录
		QFilter qFilter = new QFilter("groupentity.entryreplaceplan", "=", replacePlan.getPkValue());
		// 使用组织
		qFilter.and(new QFilter("createorg", "=", bizOrg));
		// 状态启用
		qFilter.and(new QFilter("enable", "=", "1"));
		// 分录失效日期
		qFilter.and(new QFilter("groupentity.entryinvaliddate", ">", new Date()));
		// 分录分子分母大于0
		qFilter.and(new QFilter("groupentity.entryqtynumerator", ">", BigDecimal.ZERO));
		qFilter.and(new QFilter("groupentity.entryqtydenominator", ">", BigDecimal.ZERO));
		qFilter.and(new QFilter("groupentity.prodtype", "=", "D"));
		return qFilter;
	}

	/**
	 * fmm_programe rows ordered by header id and group entry seq, with the same aliases as the BOM
	 * query.
	 */
	private JSONArray getProgrameData(QFilter qfilter) {
		try (DataSet ds = QueryServiceHelper.queryDataSet(logger.getClass().getName() + "_getProgrameData", "fmm_programe", this.getProgrameSelectProperties(),
				new QFilter[] { qfilter }, "id,groupentity.seq")) {
			return parseToJSONArray(ds);
		}
	}

	private String getProgrameSelectProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append("").append("id").append(" as ").append("id");
		sb.append(",").append("number").append(" as ").append("number");
		sb.append(",groupentity.").append("id").append(" as ").append("entryid");
		sb.append(",groupentity.").append("seq").append(" as ").append("seq");
		sb.append(",groupentity.").append("entrymaterial").append(" as ").append("entrymaterialid");
		sb.append(",groupentity.").append("entryversion").append(" as ").append("entryversion");
		sb.append(",groupentity.").append("entryqtynumerator").append(" as ").append("entryqtynumerator");
		sb.append(",groupentity.").append("entryqtydenominator").append(" as ").append("entryqtydenominator");
		sb.append(",groupentity.").append("entryvaliddate").append(" as ").append("entryvaliddate");
		sb.append(",groupentity.").append("entryinvaliddate").append(" as ").append("entryinvaliddate");
		sb.append(",groupentity.").append("entryauxproperty").append(" as ").append("entryauxproperty");
		sb.append(",groupentity.").append("entryisreplace").append(" as ").append("entryisreplace");
		sb.append(",groupentity.").append("entryreplaceplan").append(" as ").append("entryreplaceplan");
		sb.append(",groupentity.").append("entryreplacegroup").append(" as ").append("entryreplacegroup");
		sb.append(",groupentity.").append("entryisreplaceplanmm").append(" as ").append("entryisreplaceplanmm");
		sb.append(",groupentity.").append("reppriority").append(" as ").append("reppriority");
		sb.append(",groupentity.").append("entryreplacestra").append(" as ").append("entryreplacestra");
		sb.append(",groupentity.").append("entryreplacemethod").append(" as ").append("entryreplacemethod");
		sb.append(",groupentity.").append("entryrepbynum").append(" as ").append("entryrepbynum");
		sb.append(",groupentity.").append("entrygrouprepclass").append(" as ").append("entrygrouprepclass");
		sb.append(",groupentity.").append("entrykittingrepclass").append(" as ").append("entrykittingrepclass");
		sb.append(",groupentity.").append("entryreplaceratio").append(" as ").append("entryreplaceratio");
		sb.append(",groupentity.").append("entrybyratio").append(" as ").append("entrybyratio");

		return sb.toString();
	}

	/**
	 * 通过物料获取到匹配的替代方案。
	 *
	 * @param orgId
	 * @param dataJs
	 * @return
	 */
	public Set<Long> getReplacePlanIdByMat(Long orgId, JSONArray dataJs, String type) {
		// Finds plans that fit a set of rows given as JSON. It gathers the rows' materials,
		// fetches plans with status "C" and enable "1" visible to the organisation with any of
		// those materials as a main material, rewrites the rows as one simulated header, and keeps
		// the plans the matcher accepts in exact mode. Returns an empty set when there are no
		// rows, no materials or no candidate plans; the rows in dataJs are modified in place.
		int size = dataJs == null ? 0 : dataJs.size();
		Set<Long> idSet = new HashSet<>(16);

		// 获取物料
		Set<Long> materialIdSet = new HashSet<>(16);
		JSONObject data;
		Long materialId;

		for (int i = 0; i < size; i++) {
			data = dataJs.getJSONObject(i);
			materialId = data.getLong("entrymaterialid");
			materialIdSet.add(materialId);
		}

		if (materialIdSet.isEmpty()) {
			return idSet;
		}

		Set<Long> replacePlanIdSet = this.queryReplacePlanId(orgId, materialIdSet);

		if (replacePlanIdSet.isEmpty()) {
			return idSet;
		}
		// Must run before matching: the matcher groups rows by id, tracks them by entryid and
		// needs seq and quantities on every row.
		this.reSetDataId(dataJs);
		Map<Object, DynamicObject> replacePlans = this.batchQueryReplacePlan(replacePlanIdSet);
		DynamicObject replacePlan;

		for (Map.Entry<Object, DynamicObject> entrys : replacePlans.entrySet()) {
			replacePlan = entrys.getValue();

			if (this.checkIsMatch(dataJs, replacePlan, type)) {
				idSet.add(replacePlan.getLong("id"));
			}
		}

		return idSet;
	}

	/**
	 * 将层级数据重置，用于模拟每一组。
	 *
	 * @param dataJs
	 */
	private void reSetDataId(JSONArray dataJs) {
		// Gives all rows one shared header id and new entry ids, renumbers seq from 1 and defaults
		// missing quantities to 1. For 3 rows, 4 ids are drawn: ids[0] becomes every row's id and
		// ids[1] to ids[3] the entry ids. With quantities 1/1 the ratio check compares only the
		// plan rows' own mole/deno proportions.
		int size = dataJs == null ? 0 : dataJs.size();
		long[] ids = ORM.create().genLongIds("mpdm_replaceplan", size + 1);

		JSONObject data;
		for (int i = 0; i < size; i++) {
			data = dataJs.getJSONObject(i);
			data.put("id", ids[0]);
			data.put("entryid", ids[i + 1]);
			data.put("seq", i + 1);
			data.computeIfAbsent("entryqtynumerator", k -> BigDecimal.ONE);
			data.computeIfAbsent("entryqtydenominator", k -> BigDecimal.ONE);
		}
	}

	/**
	 * True when exact-mode matching keeps at least one group for this plan.
	 */
	private boolean checkIsMatch(JSONArray datas, DynamicObject replacePlan, String type) {
		DynamicObjectCollection mainColl = this.getReplacePlanMMEntry(replacePlan);
		DynamicObjectCollection repColl = this.getReplacePlanRMEntry(replacePlan);
		Map<String, Integer> replaceGroupNo2PriorityMap = new HashMap<>(16);
		this.genMatchEntryDataList(datas, mainColl, false, repColl, replaceGroupNo2PriorityMap, type);

		if (replaceGroupNo2PriorityMap.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the plans keyed by primary key, loaded with their rows.
	 */
	private Map<Object, DynamicObject> batchQueryReplacePlan(Set<Long> idSet) {
		QFilter qfilter = new QFilter("id", "in", idSet);
		return BusinessDataServiceHelper.loadFromCache("mpdm_replaceplan", new QFilter[] { qfilter });
	}

	/**
	 * Candidate plans: a main row's material master id is in the set, the plan passes the
	 * base-data filter for orgId, and status is "C" and enable "1". Only ids are read here; the
	 * full plans are loaded afterwards.
	 */
	private Set<Long> queryReplacePlanId(Long orgId, Set<Long> materialIdSet) {
		List<QFilter> qFilters = new ArrayList<>(16);

		QFilter materialId = new QFilter("mainmaterentry.material.masterid", "in", materialIdSet);
		qFilters.add(materialId);

		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_replaceplan", orgId);
		qFilters.add(orgFilter);

		// 审核状态
		QFilter status = new QFilter("status", "=", "C");
		// 方案生效状态
		QFilter enable = new QFilter("enable", "=", "1");
		// 审核状态
		qFilters.add(status);
		// 方案生效状态
		qFilters.add(enable);

		DynamicObjectCollection planCol = QueryServiceHelper.query("mpdm_replaceplan", "id", qFilters.toArray(new QFilter[0]));

		Set<Long> set = new HashSet<>(16);
		DynamicObject planObj;
		for (int i = 0; i < planCol.size(); i++) {
			planObj = (DynamicObject) planCol.get(i);
			set.add(planObj.getLong("id"));
		}
		return set;
	}

}
