/*
 * Runs the batch add and batch update of component replacement from a replacement plan's list or
 * bill page, against either BOM entries or, when the page was opened from the "prop" app, product
 * recipe group entries. In beforeDoOperation the single selected plan is checked and the matching
 * entry ids, grouped by replacement group, are fetched from ReplacePlanBusiness. That grouped map
 * is cached as JSON in the page cache, and an F7 list filtered to those ids opens with the
 * operation key as its callback id. closedCallBack re-validates the returned entries, regroups
 * them against the cached map, locks the plan with a mutex and writes an execution log. It then
 * starts ReplacePlanUpdateBomRunner on a thread pool and opens the log, while a background task
 * polls the log status before releasing the mutex. The page cache carries the org, the grouped map
 * and the app id between events, so afterBindData and beforeDoOperation must run before
 * closedCallBack.
 */
package kd.bd.mpdm.formplugin.bombasedata;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.bom.ReplacePlanBusiness;
import kd.bd.mpdm.common.bombasedata.ReplaceUpdateBomUtils;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 分录物料替代组件批量更新
 *
 */
public class ReplacePlanListPlugin extends AbstractListPlugin {
	/**
	 * Used only to log an exception thrown while the update is being started in closedCallBack.
	 */
	private static final Log logger = LogFactory.getLog(ReplacePlanListPlugin.class);

	/**
	 * Operation keys compared in beforeDoOperation and afterDoOperation; the add and update keys
	 * also serve as the F7 close-callback action id, so closedCallBack knows which mode the F7 was
	 * opened for.
	 */
	public static final String OPERATION_REPCONFIG = "repconfig";// 替代参数设置
	public static final String OPERATION_ADDBOMDATE = "addbomdata";// 批量新增替代
	public static final String OPERATION_UPDATEBOMDATA = "updatebomdata";// 批量更新替代
	public static final String OPERATION_REPLACEUPDATELOG = "replaceupdatelog";// 查看替代更新日志
	public static final String OPERATION_QUERYREPREPORT = "queryrepreport";// 替代结果查询
	private static final String BILLLISTAP = "billlistap";// 列表标识
	/**
	 * Entity name of the replacement plan, used as the mutex entity, to load plans and, in
	 * isListPage, to tell the bill page from the list page.
	 */
	private static final String LOCKENTITYNAME = "mpdm_replaceplan";// 替代方案
	/**
	 * Page cache key under which afterBindData stores the app id that isUpdatePrograme reads.
	 */
	private static final String CACHEFROMAPPID = "cache_from_appid";// 来源应用ID
	/**
	 * Instance state set by addDataMutex and read by release, so release always targets the plan
	 * locked last in this plugin instance, including when doRelease runs on another thread.
	 */
	private String LOCKID = null; // 加锁ID

	/**
	 * Resource project passed to every ResManager.loadKDString call.
	 */
	private static final String APPPARAM = "bd-mpdm-formplugin";

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Supplies a list data provider whose isOnlyPK4SelectedAllRows returns true, so a
		// select-all on this list is asked to carry primary keys only.
		args.setListDataProvider(new ListDataProvider() {
			@Override
			protected boolean isOnlyPK4SelectedAllRows() {
				return true;
			}

		});

	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
		super.beforeCreateListColumns(e);

		// Removes at most one column, the one whose field key matches getReplaceMethodField;
		// returning straight after list.remove keeps the for-each iterator from advancing over the
		// modified list.
		List<IListColumn> list = e.getListColumns();
		if (list == null || list.isEmpty()) {
			return;
		}
		//普通模式需要隐藏替代方式列，高级模式显示替代汇总结果
		String hideColumn = getReplaceMethodField();
		for (IListColumn listColumn : list) {
			if (hideColumn.equalsIgnoreCase(listColumn.getListFieldKey())) {
				list.remove(listColumn);
				return;
			}
		}
	}

	/**
	 * In normal mode the column keyed "entryreplacemethod" is dropped, in advanced mode
	 * "replacemethod", so each mode keeps only its own replace-method column.
	 */
	private String getReplaceMethodField() {
		//普通模式需要隐藏替代方式列，高级模式显示替代汇总结果
		return !ReplaceUpdateBomUtils.isAdvanceRep() ? "entryreplacemethod" : "replacemethod";
	}

	/**
	 * 操作事件执行前
	 *
	 * @param e {@link BeforeDoOperationEventArgs}
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		AbstractOperate operate = (AbstractOperate) e.getSource();
		String operateKey = operate.getOperateKey();

		if (OPERATION_REPCONFIG.equals(operateKey)) {
			// Opens the parameter form on a fixed record id; no row selection is needed for this
			// operation.
			showConfigSetForm(1742916443785135104L);
		} else if (OPERATION_ADDBOMDATE.equals(operateKey) || OPERATION_UPDATEBOMDATA.equals(operateKey)) {
			// Add and update share one path: resolve org, require exactly one valid plan, find
			// matching entries, then open the entry F7; any failure cancels the operation.
			boolean isListPage = isListPage();

			Long bizOrgId = getBizOrgId(isListPage);
			Object[] pkIds = getSelectIdList(isListPage);
			if (!checkSelectDataSize(pkIds)) {
				e.setCancel(true);
				return;
			}

			// After checkSelectDataSize the array holds exactly one non-null, non-zero key.
			Long pkId = (Long) pkIds[0];

			if (!checkReplacePlanData(pkId)) {
				e.setCancel(true);
				return;
			}
			boolean isProgrameRep = isUpdatePrograme();

			// Besides returning the flattened ids, this call writes the grouped map into the page
			// cache, which closedCallBack later reads, so it must run before the F7 is shown.
			Set<Long> bomEntryIdSet = getPPBomDataEntryIdSet(pkId, OPERATION_ADDBOMDATE.equals(operateKey), bizOrgId);

			if (bomEntryIdSet == null || bomEntryIdSet.isEmpty()) {
				DynamicObject replacePlan = BusinessDataServiceHelper.loadSingleFromCache(pkId,
						LOCKENTITYNAME, "id,number");
				String orgName = getOrgName(bizOrgId);

				getView().showTipNotification(String.format(ResManager.loadKDString("替代方案“%1$s”未在业务组织“%2$s”下找到匹配的%3$s数据。",
								"ReplacePlanListPlugin_11", APPPARAM, new Object[0]),
						replacePlan.getString("number"), orgName, getObjName(isProgrameRep)));
				e.setCancel(true);
				return;
			}
			// "entry" for BOM or "groupentity" for recipes; used both as the filter prefix and as
			// the selected entity so the F7 returns entry-level primary keys.
			String entryEntity = getEntryEntity(isProgrameRep);
			//弹出物料F7界面

			ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(getF7SelectEntity(isProgrameRep),
					true);
			// The action id is the operate key, so closedCallBack can tell add from update.
			listShowParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
			List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
			// Limits the F7 to the entries matched for this plan, e.g. entry.id in {101, 102} for
			// a BOM plan.
			filters.add(new QFilter(entryEntity + ".id", "in", bomEntryIdSet));
			listShowParameter.setSelectedEntity(entryEntity);
			listShowParameter.setCustomParam("ismergerows", false); // 多行选择，取消合并行显示
			listShowParameter.setCaption(getBomF7Caption(operateKey));
			getView().showForm(listShowParameter);
		}
		//查看替代更新日志
		else if (OPERATION_REPLACEUPDATELOG.equals(operateKey)) {
			// Opens the log list filtered by the selected plan, or by the business org when
			// nothing real is selected.
			Object[] pkIds = getSelectIdList(isListPage());
			ListShowParameter listShowParameter = new ListShowParameter();
			listShowParameter.setBillFormId("mpdm_replaceplan_log");
			listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			ListFilterParameter listFilter = new ListFilterParameter();
			QFilter qFilter = null;
			// On an empty list selection getSelectIdList returns {0L}, which falls through to the
			// org filter.
			if (pkIds != null && pkIds.length > 0 && pkIds[0] != null && !pkIds[0].equals(0L)) {
				qFilter = new QFilter("entryentity.replaceplan", "in", pkIds);
			} else {
				Long bizOrgId = getBizOrgId(isListPage());
				qFilter = new QFilter("org", "=", bizOrgId);
			}
			listFilter.setFilter(qFilter);
			// Newest logs first, then grouped by plan and in entry order.
			listFilter.setOrderBy("createtime desc , entryentity.replaceplan,entryentity.seq");
			listShowParameter.setListFilterParameter(listFilter);
			getView().showForm(listShowParameter);
		}

	}

	/**
	 * On the list page the org comes from the "createOrg" page cache value, which must already
	 * hold a numeric id; on the bill page useorg is preferred and createorg is the fallback.
	 */
	private Long getBizOrgId(boolean isListPage) {
		if (isListPage) {
			IPageCache pageCache = this.getView().getService(IPageCache.class);
			String createOrg = pageCache.get("createOrg");
			return Long.parseLong(createOrg);
		} else {
			DynamicObject useOrg = (DynamicObject) this.getModel().getValue("useorg");
			if (useOrg != null) {
				return useOrg.getLong("id");
			}
			useOrg = (DynamicObject) this.getModel().getValue("createorg");
			return useOrg.getLong("id");
		}
	}

	/**
	 * 批量新增替代,批量更新替代
	 *
	 * @param operateKey 当前操作编号
	 * @return String 物料F7界面标题
	 */
	private String getBomF7Caption(String operateKey) {
		// Any key other than add or update gets an empty caption.
		if (OPERATION_ADDBOMDATE.equals(operateKey)) {
			return ResManager.loadKDString("批量新增替代", "ReplacePlanListPlugin_18", APPPARAM, new Object[0]);
		} else if (OPERATION_UPDATEBOMDATA.equals(operateKey)) {
			return ResManager.loadKDString("批量更新替代", "ReplacePlanListPlugin_19", APPPARAM, new Object[0]);
		}
		return "";
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		//关闭界面回调处理
		if (event == null) {
			return;
		}
		String actID = event.getActionId();
		Object returnDataObj = event.getReturnData();
		// Return data of any other type counts as an empty selection, so nothing is processed.
		ListSelectedRowCollection returnLSRC = returnDataObj instanceof ListSelectedRowCollection
				? (ListSelectedRowCollection) returnDataObj : null;

		int returnLSRCSize;
		if (returnLSRC != null && !returnLSRC.isEmpty()) {
			returnLSRCSize = returnLSRC.size();
		} else {
			returnLSRCSize = 0;
		}

		if (StringUtils.isEmpty(actID) || returnDataObj == null) {
			return;
		}
		if (OPERATION_ADDBOMDATE.equalsIgnoreCase(actID)
				|| OPERATION_UPDATEBOMDATA.equalsIgnoreCase(actID)
		) {
			if (returnLSRCSize > 0) {
				//选择的BOM分录需要进行再次校验，可能期间BOM状态有有所变化
				Set<Long> bomEntryIdSelectSet = new HashSet<>(16);
				for (int index = 0; index < returnLSRCSize; index++) {
					ListSelectedRow returnLSR = returnLSRC.get(index);
					if (returnLSR == null) {
						continue;
					}
					// A null entry key means the F7 returned rows without entry keys; the whole
					// callback stops after telling the user to use "show all" and retry.
					Object returnPKObj = returnLSR.getEntryPrimaryKeyValue();
					if (returnPKObj == null) {
						String msg = String.format(ResManager.loadKDString("请在弹出的%1$s选择F7界面，点击表格右上角的工具栏中的“显示全部”，再重试。",
								"ReplacePlanListPlugin_27", APPPARAM, new Object[0]), getObjName(isUpdatePrograme()));
						getView().showTipNotification(msg);
						return;
					}

					// Only positive ids are kept, so an entry key of "0" is skipped silently.
					Long returnPK = returnPKObj == null ? -1L : Long.parseLong(returnPKObj.toString());
					if (returnPK > 0) {
						bomEntryIdSelectSet.add(returnPK);
					}

				}
				// Recipe mode validates group entries, BOM mode validates BOM entries; a failed
				// check has already shown its messages, so the callback just stops.
				boolean isProgrameRep = isUpdatePrograme();
				if (isProgrameRep) {
					if (!validProgrameData(bomEntryIdSelectSet, actID)) {
						return;
					}
				} else {
					if (!validBomData(bomEntryIdSelectSet, actID)) {
						return;
					}
				}
				// The plan is taken from the current selection again, so the row selected before
				// the F7 opened is the one that drives the update.
				Object[] pkIds = getSelectIdList(isListPage());
				Long pkId = (Long) pkIds[0];
				Long orgId = getBizOrgId(isListPage());

				// The mutex is taken before any log is written; if another run holds it, an error
				// is shown and nothing starts.
				if (!addDataMutex(pkId)) {
					return;
				}
				// On a false result or an exception the lock is released here; on success it stays
				// held until the background doRelease scheduled in showLogForm releases it. The
				// exception is logged and rethrown.
				try {
					boolean execResult = execUpdataOp(bomEntryIdSelectSet, pkId, orgId, actID);
					if (!execResult) {
						release();
					}
				} catch (Exception exception) {
					logger.error(exception);
					release();
					throw exception;
				}
			}
		}
	}

	/**
	 * Stores the plan id in LOCKID before requesting the lock, so a later release targets the same
	 * key; returns false after showing an error when the lock is already held.
	 */
	private boolean addDataMutex(Long pkId) {
		StringBuilder errMsg = new StringBuilder();
		LOCKID = String.valueOf(pkId);
		if (!MutexHelper.require(LOCKENTITYNAME, LOCKID, "releasemutex", true, errMsg)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("该替代方案存在正在执行的数据，请稍候再执行。", "ReplacePlanListPlugin_28",
							APPPARAM, new Object[0])
			);
			return false;
		}
		return true;
	}

	/**
	 * Returns false, with a tip where one applies, on an empty selection, an empty grouping or a
	 * missing log id; returns true only after the runner has been submitted and the log form
	 * opened.
	 */
	private boolean execUpdataOp(Set<Long> bomEntryIdSelectSet, Long replacePlanId, Long orgId,
								 String opKey) {
		boolean isProgrameRep = isUpdatePrograme();
		if (bomEntryIdSelectSet == null || bomEntryIdSelectSet.isEmpty()) {
			getView().showTipNotification(String.format(ResManager.loadKDString("未选择任何%1$s分录数据。", "ReplacePlanListPlugin_12",
					APPPARAM, new Object[0]), getObjName(isProgrameRep)));
			return false;
		}
		Map<String, Set<Long>> bomentryIdMap = getMapBySelectIdSet(bomEntryIdSelectSet, opKey);

		if (bomentryIdMap == null || bomentryIdMap.isEmpty()) {
			return false;
		}
		ReplacePlanBusiness impl = new ReplacePlanBusiness();

		// Writes one execution log for the grouped entries, with mode "B" for recipes and "A" for
		// BOMs; the returned id names the background task and identifies the log the runner and
		// the log form use.
		Long logId = impl.insertExecLogByOne(replacePlanId, bomentryIdMap, orgId, opKey,
				isProgrameRep ? "B" : "A");
		if (logId == null || logId.equals(0L)) {
			getView().showTipNotification(
					ResManager.loadKDString("未生成运算日志信息。", "ReplacePlanListPlugin_13", APPPARAM, new Object[0]));
			return false;
		}

		// Passes the caller's RequestContext to the runner, and the task name includes the log id,
		// e.g. "MMC-ReplacePlanUpdateBom-logId-88".
		ThreadPools.executeOnceIncludeRequestContext("MMC-ReplacePlanUpdateBom-logId-" + logId,
				new ReplacePlanUpdateBomRunner(RequestContext.get(), logId));
		showLogForm(logId);
		return true;
	}

	/**
	 * Opens the log bill read-only in a new main tab, passing the id both as primary key and as a
	 * custom parameter, then schedules doRelease on a pool thread to free the plan mutex.
	 */
	private void showLogForm(Long id) {
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId("mpdm_replaceplan_log");

		formShowParameter.setStatus(OperationStatus.VIEW);
		formShowParameter.setPkId(id);

		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCustomParam("id", id);
		getView().showForm(formShowParameter);
		// 运算结束后释放替代方案的互斥锁
		ThreadPools.executeOnce("MMC-ReplacePlanUpdateBom", () -> doRelease(id));
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		//高级替代暂不提供此功能
		if(ReplaceUpdateBomUtils.isAdvanceRep()) {
			this.getView().setVisible(Boolean.FALSE, "queryrepreport");
		}
	}

	/**
	 * Polls the log every 3 seconds while its runstatus is "B" and releases the mutex once it
	 * changes. The loop breaks after 10001 sleeps, about 30003 seconds or 8.3 hours, and releases
	 * anyway. A missing log yields "" and releases at once. An interrupt is rethrown as
	 * RuntimeException before release is reached.
	 */
	private void doRelease(Long id) {
		String status = getCalcStatus(id);
		int i = 0;
		while ("B".equals(status)) {
			try {
				Thread.sleep(3000L);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			i++;
			status = getCalcStatus(id);
			if (i > 10000) {
				break;
			}
		}
		release();
	}

	private void release() {
		// Releases whatever plan id LOCKID holds when this runs.
		MutexHelper.release(LOCKENTITYNAME, "releasemutex", String.valueOf(LOCKID));
	}

	/**
	 * Returns "" when no log row with this id exists.
	 */
	private String getCalcStatus(Long id) {
		String status = "";
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(
				"mpdm_replaceplan_log",
				"runstatus",
				new QFilter[]{new QFilter("id", "=", id)});
		if (dynamicObject != null) {
			status = dynamicObject.getString("runstatus");

		}
		return status;
	}

	/**
	 * 根据选择的BOM分录链接的替代分组ID进行归类
	 *
	 * @param bomEntryIdSelectSet
	 * @param opKey
	 * @return Map<String, Set < Long>> <key:替代分组ID，value:BOM分录ID>
	 */
	private Map<String, Set<Long>> getMapBySelectIdSet(Set<Long> bomEntryIdSelectSet, String opKey) {
		// Relies on the map that getPPBomDataEntryIdSet cached when the F7 was opened; an empty
		// cache aborts with a request to redo the operation.
		Map<String, Set<Long>> cacheBomEntryIdMap = getCacheBomEntryData();

		if (cacheBomEntryIdMap.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("获取匹配的分录缓存信息失败，请重新操作。", "ReplacePlanListPlugin_14", APPPARAM, new Object[0]));
			return Collections.emptyMap();
		}

		Map<String, Set<Long>> selectMap = new HashMap<>(16);

		for (Long bomentryId : bomEntryIdSelectSet) {
			boolean isFind = false;
			// Each selected id is matched against the cached groups in iteration order, and only
			// the first group containing it counts, because of the break below.
			for (Map.Entry<String, Set<Long>> groups : cacheBomEntryIdMap.entrySet()) {
				String replaceGroupNo = groups.getKey();
				Object bomEntryIdsObject = groups.getValue();
				if (bomEntryIdsObject == null) {
					continue;
				}
				Set<Long> bomEntryIdSet = new HashSet<>(16);
				// Cached values are handled both as an ArrayList, which is copied into a HashSet,
				// and as any other Set, which is used as it is.
				if (bomEntryIdsObject instanceof ArrayList) {
					bomEntryIdSet = new HashSet<>(groups.getValue());
				} else {
					bomEntryIdSet = groups.getValue();
				}

				if (!bomEntryIdSet.contains(bomentryId)) {
					continue;
				}
				isFind = true;
				if (!selectMap.containsKey(replaceGroupNo)) {
					// In add mode a group is accepted only if all its cached entries were
					// selected. Example: group {11, 12} with selection {11} gives an intersection
					// of size 1 against 2 and aborts, while selection {11, 12, 21} passes.
					if (OPERATION_ADDBOMDATE.equalsIgnoreCase(opKey)) {
						//新增替代模式，匹配到的选择的BOM需要与替代方案的主物料完全相同
						Set<Long> unionBomEntryIdSet = getUnionSet(bomEntryIdSet, bomEntryIdSelectSet);
						if (unionBomEntryIdSet.size() != bomEntryIdSet.size()) {
							getView()
									.showTipNotification(
											String.format(
													ResManager.loadKDString(
															"您所选择的数据无法与替代方案的主物料进行匹配（新增替代模式下，%1$s分录所选择的组件与替代方案的主物料必须完全一致）。",
															"ReplacePlanListPlugin_20", APPPARAM, new Object[0]), getObjName(isUpdatePrograme())));
							return Collections.emptyMap();
						}
					}
					// The whole cached group is stored, not only the selected ids, so in update
					// mode selecting 11 alone still sends {11, 12}.
					selectMap.put(replaceGroupNo, bomEntryIdSet);
				}
				break;
			}
			// One selected id absent from every group aborts the whole operation with an empty
			// map.
			if (!isFind) {
				getView().showTipNotification(
						String.format(ResManager.loadKDString("%1$s分录ID“%2$s”未找到匹配的数据，请重新操作。", "ReplacePlanListPlugin_15", APPPARAM, new Object[0]),
								getObjName(isUpdatePrograme()), bomentryId));
				return Collections.emptyMap();
			}
		}
		return selectMap;
	}

	/**
	 * Returns the ids present in both sets; neither argument is modified.
	 */
	private Set<Long> getUnionSet(Set<Long> setA, Set<Long> setB) {
		HashSet<Long> resSet = new HashSet<>(16);
		resSet.addAll(setA);
		resSet.retainAll(setB);
		return resSet;
	}

	/**
	 * 获取匹配的BOM的分录ID
	 *
	 * @param replacePlanId
	 * @param bizOrgId
	 * @param isAdd         true:新增替代,false:更新替代
	 * @return
	 * @see Set<Long>
	 */
	private Set<Long> getPPBomDataEntryIdSet(Long replacePlanId, boolean isAdd, Long bizOrgId) {
		// The qf filter is passed as null to the recipe query; the BOM query takes no filter.
		ReplacePlanBusiness impl = new ReplacePlanBusiness();
		boolean isProgrameRp = isUpdatePrograme();
		QFilter qf = null;
		Map<String, Set<Long>> maps = isProgrameRp ? impl.getEffectProgrameGroupEntryIdSet(bizOrgId, qf, replacePlanId, isAdd)
				: impl.getEffectBomEntryIdSet(bizOrgId, replacePlanId, isAdd);
		// An empty result returns without touching the cache, so a map cached by an earlier call
		// stays in place.
		if (maps == null || maps.isEmpty()) {
			return Collections.emptySet();
		}

		Set<Long> allBomEntryIdSet = new HashSet<>(64);

		//缓存数据
		setCacheBomEntryData(maps);

		for (Map.Entry<String, Set<Long>> groups : maps.entrySet()) {
			Set<Long> bomEntryIdSet = groups.getValue();
			if (bomEntryIdSet == null || bomEntryIdSet.isEmpty()) {
				continue;
			}
			// Flattens all non-empty groups, e.g. {G1: [11, 12], G2: [21]} becomes {11, 12, 21}.
			allBomEntryIdSet.addAll(bomEntryIdSet);
		}
		return allBomEntryIdSet;
	}

	private void setCacheBomEntryData(Map<String, Set<Long>> maps) {
		// Serialized with fastjson under "bomEntryIdMaps" and read back by getCacheBomEntryData.
		String cacheJsonString = JSON.toJSONString(maps);
		getPageCache().put("bomEntryIdMaps", cacheJsonString);
	}

	private Map<String, Set<Long>> getCacheBomEntryData() {
		String cacheJsonString = getPageCache().get("bomEntryIdMaps");
		if (StringUtils.isEmpty(cacheJsonString)) {
			return Collections.emptyMap();
		}
		// A missing or empty cache value yields an empty map, which getMapBySelectIdSet reports as
		// a cache failure.
		return (Map<String, Set<Long>>) SerializationUtils.fromJsonString(cacheJsonString, Map.class);
	}

	private String getReplacePlanSelectProperties() {
		// Builds
		// "id,number,enable,status,createorg,mainmaterentry.material,mainmaterentry.isreplace,repmaterentry.repmaterial,repmaterentry.repauxpty,repmaterentry.isrep"
		// for loadSingleFromCache.
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",").append("number");
		sb.append(",").append("enable");
		sb.append(",").append("status");
		sb.append(",").append("createorg");
		sb.append(",").append("mainmaterentry")
				.append(".").append("material");
		sb.append(",").append("mainmaterentry")
				.append(".").append("isreplace");
		sb.append(",").append("repmaterentry")
				.append(".").append("repmaterial");
		sb.append(",").append("repmaterentry")
				.append(".").append("repauxpty");
		sb.append(",").append("repmaterentry")
				.append(".").append("isrep");

		return sb.toString();
	}

	/**
	 * 校验替代方案数据
	 *
	 * @param id
	 * @return boolean true:成功，false:失败
	 */
	private boolean checkReplacePlanData(Long id) {
		// Checks run in order and the first failure shows its tip and returns false: enable must
		// be "1", status "C", and the main material entry must not be empty.
		DynamicObject replacePlan = BusinessDataServiceHelper.loadSingleFromCache(id, LOCKENTITYNAME,
				getReplacePlanSelectProperties());

		if (!"1".equals(replacePlan.getString("enable"))) {
			getView().showTipNotification(
					String.format(ResManager.loadKDString("替代方案“%1$s”不可用。", "ReplacePlanListPlugin_03", APPPARAM, new Object[0]),
							replacePlan.getString("number")));
			return false;
		}

		if (!"C".equals(replacePlan.getString("status"))) {
			getView().showTipNotification(
					String.format(ResManager.loadKDString("替代方案“%1$s”未通过审核，无法使用。", "ReplacePlanListPlugin_04", APPPARAM, new Object[0]),
							replacePlan.getString("number")));
			return false;
		}

		DynamicObjectCollection coll1 = replacePlan.getDynamicObjectCollection("mainmaterentry");
		if (coll1 == null || coll1.isEmpty()) {
			getView().showTipNotification(
					String.format(ResManager.loadKDString("替代方案“%1$s”未设置主物料分录数据。", "ReplacePlanListPlugin_05", APPPARAM, new Object[0]),
							replacePlan.getString("number")));
			return false;
		}

		Set<Object> materialMftIdSet = new HashSet<>(16);

		//高级替代无需校验替代物料分录
		if (!ReplaceUpdateBomUtils.isAdvanceRep()) {
			DynamicObjectCollection coll2 = replacePlan.getDynamicObjectCollection("repmaterentry");
			if (coll2 == null || coll2.isEmpty()) {
				getView().showTipNotification(
						String.format(ResManager.loadKDString("替代方案“%1$s”未设置替代物料分录数据。", "ReplacePlanListPlugin_06", APPPARAM, new Object[0]),
								replacePlan.getString("number")));
				return false;
			}

			boolean hasReplace = false;

			for (int i = 0; i < coll1.size(); i++) {
				if (coll1.get(i).getBoolean("isreplace")) {
					hasReplace = true;
				}
				// Every main row's material is collected, whether or not its isreplace flag is
				// set.
				materialMftIdSet.add(coll1.get(i).getDynamicObject("material").getPkValue());
			}
			if (!hasReplace) {
				getView().showTipNotification(
						String.format(ResManager.loadKDString("替代方案“%1$s”的主物料分录中未勾选“替代主料”。", "ReplacePlanListPlugin_07", APPPARAM, new Object[0]),
								replacePlan.getString("number")));
				return false;
			}

			hasReplace = false;

			for (int i = 0; i < coll2.size(); i++) {
				if (coll2.get(i).getBoolean("isrep")) {
					hasReplace = true;
				}
				materialMftIdSet.add(coll2.get(i).getDynamicObject("repmaterial").getPkValue());
			}
			if (!hasReplace) {
				getView().showTipNotification(
						String.format(ResManager.loadKDString("替代方案“%1$s”的替代物料分录中未勾选“替代主料”。", "ReplacePlanListPlugin_08", APPPARAM, new Object[0]),
								replacePlan.getString("number")));
				return false;
			}
		}

		//物料
		if (!materialMftIdSet.isEmpty() && !checkMaterialValidData(materialMftIdSet, replacePlan)) {
			return false;
		}

		return true;
	}

	private boolean checkMaterialValidData(Set<Object> materialMftIdSet, DynamicObject replacePlan) {
		String sp = "id,status,enable,masterid.number,masterid.status,masterid.enable";
		// Only records returned by the helper are checked; each one and its masterid material must
		// have status "C" and enable "1", and the first failure stops the loop.
		Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataBySelectProperties(materialMftIdSet, sp);
		for (Map.Entry<Object, DynamicObject> mfts : mftMap.entrySet()) {
			DynamicObject mft = mfts.getValue();
			DynamicObject material = mft.getDynamicObject("masterid");
			if (!"C".equals(mft.getString("status"))
					|| !"1".equals(mft.getString("enable"))) {
				getView().showTipNotification(
						String.format(ResManager.loadKDString("替代方案“%1$s”的物料“%2$s”对应的物料生产信息不可用或未审核。",
								"ReplacePlanListPlugin_09", APPPARAM, new Object[0]), replacePlan.getString("number"),
								material.get("number")));
				return false;
			}

			if (!"C".equals(material.getString("status"))
					|| !"1".equals(material.getString("enable"))) {
				getView().showTipNotification(
						String.format(ResManager.loadKDString("替代方案“%1$s”中的物料“%2$s”不可用或未审核。", "ReplacePlanListPlugin_10", APPPARAM, new Object[0])
								, replacePlan.getString("number"), material.get("number")));
				return false;
			}
		}
		return true;
	}

	/**
	 * 校验选择的BOM数据数量
	 *
	 * @param pkIds
	 * @return boolean true:成功,false:失败
	 */
	private boolean checkSelectDataSize(Object[] pkIds) {
		// The {0L} that getSelectIdList returns for an empty list selection is reported as no
		// selection; more than one key is rejected separately.
		if (pkIds == null || pkIds.length < 1 || pkIds[0] == null || pkIds[0].equals(0L)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行组件替代关系数据。",
					"ReplacePlanListPlugin_01", APPPARAM, new Object[0]));
			return false;
		} else if (pkIds != null && pkIds.length > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("仅可选择一行组件替代关系数据。",
					"ReplacePlanListPlugin_02", APPPARAM, new Object[0]));
			return false;
		}

		return true;
	}

	/**
	 * 获取选择的主键数据ID
	 *
	 * @param isListPage 是否列表界面
	 * @return Object[]
	 */
	private Object[] getSelectIdList(boolean isListPage) {
		// The list page returns the selected primary keys or {0L}; the bill page returns the
		// current entity's key as a one-element array, cast to Long.
		if (isListPage) {
			BillList billList = this.getView().getControl(BILLLISTAP);
			ListSelectedRowCollection selects = billList.getSelectedRows();
			if (selects == null || selects.isEmpty()) {
				return new Object[]{0L};
			}
			return selects.getPrimaryKeyValues();
		} else {
			Long id = (Long) this.getModel().getDataEntity().getPkValue();
			return new Object[]{id};
		}
	}

	/**
	 * 替代参数设置
	 *
	 * @param pkId
	 */
	private void showConfigSetForm(Object pkId) {
		// Opens the parameter form modally at 1080x600 in edit status, with custom parameter view
		// set to true.
		BaseShowParameter baseShowParameter = new BaseShowParameter();

		baseShowParameter.setFormId("mpdm_bomrepconfig");
		baseShowParameter.setPkId(pkId);
		baseShowParameter.setCustomParam("view", Boolean.TRUE);
		baseShowParameter.setShowTitle(true);
		baseShowParameter.setCaption(
				ResManager.loadKDString("替代参数设置", "ReplacePlanListPlugin_29", APPPARAM, new Object[0]));
		baseShowParameter.setStatus(OperationStatus.EDIT);
		baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		StyleCss css = new StyleCss();
		css.setWidth("1080px");
		css.setHeight("600px");
		baseShowParameter.getOpenStyle().setInlineStyleCss(css);

		// 显示表单。
		this.getView().showForm(baseShowParameter);
	}

	private boolean isListPage() {
		// On the plan's own bill form the model entity name equals the plan entity, so that page
		// counts as a bill page and every other page as a list.
		return !LOCKENTITYNAME.equals(this.getModel().getDataEntityType().getName());
	}

	private String getOrgName(Long bizOrgId) {
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(bizOrgId, "bos_org",
				"name");
		return org.getString("name");
	}

	private Map<Long, String> getMaterialNumberMap(Set<Long> materialIdSet) {
		// Maps material id to number for error messages; an id without a row yields a null number
		// in the text.
		DynamicObjectCollection coll = QueryServiceHelper.query("bd_material",
				"id,number", new QFilter[]{new QFilter("id", "in", materialIdSet)});
		Map<Long, String> materialMap = new HashMap<>(16);
		for (DynamicObject bom : coll) {
			materialMap.put(bom.getLong("id"), bom.getString("number"));
		}
		return materialMap;
	}

	/**
	 * 验证选择的BOM数据
	 * 1.BOM分录是否已经存在于系统
	 * 2.BOM的状态是否为可用
	 * 3.BOM的分录对应的替代方案是否存在，按照不同的同步模式（新增OR更新）进行有效性校验
	 * 3.1 新增模式，失效日期不小于当前时间且不存在替代方案
	 * 3.2 更新模式，存在替代方案
	 *
	 * @param bomentryIdSet
	 * @param opKey
	 * @return boolean true:成功,false:失败
	 */
	private boolean validBomData(Set<Long> bomentryIdSet, String opKey) {
		// Collects every message instead of stopping at the first, joined with "\r\n", and shows
		// them in one tip; any message makes the result false.
		Set<Long> bomIdSet = new HashSet<>(16);
		Set<Long> materialIdSet = new HashSet<>(16);
		Map<Long, DynamicObject> bomentryMap = new HashMap<>(16);

		DynamicObjectCollection coll = ReplaceUpdateBomUtils.queryBomEntryById(bomentryIdSet);

		for (DynamicObject bomentry : coll) {
			Long bomentryId = bomentry.getLong("entryid");
			Long bomId = bomentry.getLong("bomid");
			bomIdSet.add(bomId);
			bomentryMap.put(bomentryId, bomentry);

			Long materialId = bomentry.getLong("entrymaterialid");
			materialIdSet.add(materialId);
		}
		Map<Long, String> bomNumberMap = new HashMap<>(16);
		StringBuilder errorSb = new StringBuilder();
		//校验BOM是否可用
		String sp = "number,enable,id";
		// Every BOM with enable other than "1" adds a message, even if several selected entries
		// share it.
		Map<Object, DynamicObject> bomMap = BusinessDataServiceHelper.loadFromCache(
				"pdm_mftbom", sp,
				new QFilter[]{new QFilter("id", "in", bomIdSet)}
		);
		for (Map.Entry<Object, DynamicObject> boms : bomMap.entrySet()) {
			DynamicObject bom = boms.getValue();
			bomNumberMap.put(bom.getLong("id"), bom.getString("number"));


			if (!"1".equals(bom.getString("enable"))) {
				errorSb.append(String.format(ResManager
								.loadKDString("BOM“%1$s”不可用，无法进行替代操作。%2$s",
										"ReplacePlanListPlugin_21", APPPARAM, new Object[0]),
						bom.getString("number"), "\r\n"));
			}

		}

		Date currentDate = new Date();

		Map<Long, String> materialMap = getMaterialNumberMap(materialIdSet);

		// Per entry the checks form one chain: an add with an invalidation date already past wins
		// over the plan checks. Update requires an existing plan; add forbids one. Example: an add
		// on an expired entry that also has a plan reports only the expiry.
		for (Long bomentryId : bomentryIdSet) {
			DynamicObject bomentry = bomentryMap.get(bomentryId);

			if (bomentry == null) {
				errorSb.append(String.format(ResManager
								.loadKDString("BOM分录ID“%1$s”已不存在于系统，可能已被删除。请退出重试。%2$s",
										"ReplacePlanListPlugin_22", APPPARAM, new Object[0])
						, bomentryId, "\r\n"));
				continue;
			}

			String bomNumber = bomNumberMap.get(bomentry.getLong("bomid"));
			int seq = bomentry.getInt("entryseq");
			Date entryinvaliddate = bomentry.getDate("entryinvaliddate");
			Long replacePlanId = bomentry.getLong("entryreplaceplan");
			Long materialId = bomentry.getLong("entrymaterialid");
			String materialNumber = materialMap.get(materialId);

			if (OPERATION_ADDBOMDATE.equalsIgnoreCase(opKey) && entryinvaliddate.compareTo(currentDate) < 0) {
				errorSb.append(String.format(ResManager
								.loadKDString(
										"BOM“%1$s”的第“%2$s”行分录组件“%3$s”失效日期小于当前时间，无法批量新增替代。%4$s",
										"ReplacePlanListPlugin_24", APPPARAM, new Object[0]),
						bomNumber, seq, materialNumber, "\r\n"));
			}
			// 否存在于替代方案等
			else if (replacePlanId == null || replacePlanId.equals(0L)) {
				if (OPERATION_UPDATEBOMDATA.equalsIgnoreCase(opKey)) {
					errorSb.append(String.format(
							ResManager.loadKDString(
									"BOM“%1$s”的第“%2$s”行分录组件“%3$s”没有可替代方案，无法进行批量更新替代操作。%4$s",
									"ReplacePlanListPlugin_25", APPPARAM, new Object[0]),
							bomNumber, seq, materialNumber, "\r\n"));
				}
			} else if (OPERATION_ADDBOMDATE.equalsIgnoreCase(opKey)) {
				errorSb.append(String.format(ResManager
								.loadKDString(
										"BOM“%1$s”的第“%2$s”行分录组件“%3$s”已存在替代方案，不允许批量新增替代。%4$s",
										"ReplacePlanListPlugin_26", APPPARAM, new Object[0]),
						bomNumber, seq, materialNumber, "\r\n"));
			}
		}
		// Every message appended is non-empty, so a length above 1 means at least one problem was
		// found.
		if (errorSb.length() > 1) {
			getView().showTipNotification(errorSb.toString());
			return false;
		}
		return true;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if (OPERATION_QUERYREPREPORT.equals(key)) {
			boolean isListPage = isListPage();
			Long bizOrgId = getBizOrgId(isListPage);
			// A null or zero org falls back to the org of the current request context.
			if (bizOrgId == null || bizOrgId.equals(0L)) {
				bizOrgId = RequestContext.get().getOrgId();
			}
			Object[] pkIds = getSelectIdList(isListPage);

			// Passes the org and the selected keys, possibly {0L}, to the report form, shown
			// modally at 1500x800.
			ReportShowParameter rsp = new ReportShowParameter();
			rsp.setFormId("mpdm_replaceplanreport");
			rsp.setCustomParam("bizOrgId", bizOrgId);
			rsp.setCustomParam("pkIds", pkIds);

			StyleCss css = new StyleCss();
			css.setWidth("1500");
			css.setHeight("800");
			rsp.getOpenStyle().setInlineStyleCss(css);
			rsp.getOpenStyle().setShowType(ShowType.Modal);

			this.getView().showForm(rsp);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The app id is cached only once per page, so the BOM or recipe mode stays fixed for later
		// events.
		String fromAppId = getCacheAppId();
		if (StringUtils.isEmpty(fromAppId)) {
			fromAppId = getFormAppId();
			this.getPageCache().put(CACHEFROMAPPID, fromAppId);
		}
	}

	private String getCacheAppId() {
		return this.getPageCache().get(CACHEFROMAPPID);
	}

	private String getFormAppId() {
		// Falls back to "pdm" when there is no show parameter or its app id is null or empty.
		String appId = "pdm";
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		if (formShowParameter != null && formShowParameter.getAppId() != null) {
			appId = formShowParameter.getAppId();
		}
		return StringUtils.isEmpty(appId) ? "pdm" : appId;
	}

	private boolean isUpdatePrograme() {
		// Recipe mode only when the cached app id is "prop"; before afterBindData has cached it,
		// this is false and BOM mode applies.
		return "prop".equals(getCacheAppId());
	}

	private String getObjName(boolean isPrograme) {
		return isPrograme ? ResManager.loadKDString("产品配方", "ReplacePlanListPlugin_30", APPPARAM, new Object[0])
				: ResManager.loadKDString("BOM", "ReplacePlanListPlugin_31", APPPARAM, new Object[0]);
	}

	private String getF7SelectEntity(boolean isPrograme) {

		// F7 list entity for recipe group entries or BOM entries.
		return isPrograme ? "fmm_programe_matent_f7" : "pdm_mftbomlist_f7";
	}

	private String getEntryEntity(boolean isPrograme) {
		return isPrograme ? "groupentity" : "entry";
	}

	private boolean validProgrameData(Set<Long> groupEntryIdSet, String opKey) {
		// Same checks as validBomData, applied to recipe group entries: entries come from
		// queryProgrameGroupEntryById, owners from fmm_programe, and the material field is
		// "entrymaterial".
		Set<Long> programeIdSet = new HashSet<>(16);
		Set<Long> materialIdSet = new HashSet<>(16);
		Map<Long, DynamicObject> groupEntryMap = new HashMap<>(16);

		// Entry ids missing from this query stay out of groupEntryMap and are reported as deleted
		// in the loop below.
		DynamicObjectCollection coll = ReplaceUpdateBomUtils.queryProgrameGroupEntryById(groupEntryIdSet);

		for (DynamicObject groupEntry : coll) {
			Long groupEntryId = groupEntry.getLong("entryid");
			Long programeId = groupEntry.getLong("programeid");
			programeIdSet.add(programeId);
			groupEntryMap.put(groupEntryId, groupEntry);

			Long materialId = groupEntry.getLong("entrymaterial");
			materialIdSet.add(materialId);
		}
		Map<Long, String> programeNumberMap = new HashMap<>(16);
		StringBuilder errorSb = new StringBuilder();
		//校验产品配方是否可用
		String sp = "number,enable,id";
		Map<Object, DynamicObject> programeMap = BusinessDataServiceHelper.loadFromCache(
				"fmm_programe", sp,
				new QFilter[]{new QFilter("id", "in", programeIdSet)}
		);
		for (Map.Entry<Object, DynamicObject> programes : programeMap.entrySet()) {
			DynamicObject programe = programes.getValue();
			programeNumberMap.put(programe.getLong("id"), programe.getString("number"));


			if (!"1".equals(programe.getString("enable"))) {
				errorSb.append(String.format(ResManager
								.loadKDString("产品配方“%1$s”不可用，无法进行替代操作。%2$s",
										"ReplacePlanListPlugin_32", APPPARAM, new Object[0]),
						programe.getString("number"), "\r\n"));
			}

		}

		Date currentDate = new Date();

		Map<Long, String> materialMap = getMaterialNumberMap(materialIdSet);

		// Same chain as for BOMs: an expired date blocks add first, then update needs a plan and
		// add forbids one.
		for (Long groupEntryId : groupEntryIdSet) {
			DynamicObject groupEntry = groupEntryMap.get(groupEntryId);

			if (groupEntry == null) {
				errorSb.append(String.format(ResManager
								.loadKDString("产品配方的物料信息分录ID“%1$s”已不存在于系统，可能已被删除。请退出重试。%2$s",
										"ReplacePlanListPlugin_33", APPPARAM, new Object[0])
						, groupEntryId, "\r\n"));
				continue;
			}

			String programeNumber = programeNumberMap.get(groupEntry.getLong("programeid"));
			int seq = groupEntry.getInt("entryseq");
			Date entryinvaliddate = groupEntry.getDate("entryinvaliddate");
			Long replacePlanId = groupEntry.getLong("entryreplaceplan");
			Long materialId = groupEntry.getLong("entrymaterial");
			String materialNumber = materialMap.get(materialId);

			if (OPERATION_ADDBOMDATE.equalsIgnoreCase(opKey) && entryinvaliddate.compareTo(currentDate) < 0) {
				errorSb.append(String.format(ResManager
								.loadKDString(
										"产品配方“%1$s”的第“%2$s”行物料“%3$s”失效日期小于当前时间，无法批量新增替代。%4$s",
										"ReplacePlanListPlugin_34", APPPARAM, new Object[0]),
						programeNumber, seq, materialNumber, "\r\n"));
			}
			// 否存在于替代方案等
			else if (replacePlanId == null || replacePlanId.equals(0L)) {
				if (OPERATION_UPDATEBOMDATA.equalsIgnoreCase(opKey)) {
					errorSb.append(String.format(
							ResManager.loadKDString(
									"产品配方“%1$s”的第“%2$s”行物料“%3$s”没有可替代方案，无法进行批量更新替代操作。%4$s",
									"ReplacePlanListPlugin_35", APPPARAM, new Object[0]),
							programeNumber, seq, materialNumber, "\r\n"));
				}
			} else if (OPERATION_ADDBOMDATE.equalsIgnoreCase(opKey)) {
				errorSb.append(String.format(ResManager
								.loadKDString(
										"产品配方“%1$s”的第“%2$s”行物料“%3$s”已存在替代方案，不允许批量新增替代。%4$s",
										"ReplacePlanListPlugin_36", APPPARAM, new Object[0]),
						programeNumber, seq, materialNumber, "\r\n"));
			}
		}
		// Any appended message is longer than one character, so this means at least one recipe
		// entry failed.
		if (errorSb.length() > 1) {
			getView().showTipNotification(errorSb.toString());
			return false;
		}
		return true;
	}
}
