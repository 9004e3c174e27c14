/*
 * Static helpers behind a Gantt chart list page. They turn the page's search filters into ORM
 * query filters and load task and resource rows for the current view (the data model type) of a
 * Gantt data source. They also convert view-scheme settings into the models sent to the front-end
 * custom control. Most methods read entries of the data source object (entityselect, entityfilter,
 * entityrelation, crossset) through a GanttBuildContext, and several read or write page-cache
 * entries keyed by page id and data model type, such as the combined task filter, treeIndex and
 * the built model. Filter lists go through dealFilter, which removes entries in place, before view
 * conditions, decorators and extension plugins append more. A refresh rebuilds the model for each
 * data model type, reapplies the selected and collapsed rows, then pages the rows through
 * getNextPageData.
 */
package kd.bd.mpdm.common.gantt.util;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.enums.GanttLineTypeEnum;
import kd.bd.mpdm.common.gantt.consts.JobViewSchemConst;
import kd.bd.mpdm.common.gantt.enums.GanttAreaTypeEnum;
import kd.bd.mpdm.common.gantt.enums.GanttCrossEnum;
import kd.bd.mpdm.common.gantt.enums.GanttCrossObjectEnum;
import kd.bd.mpdm.common.gantt.enums.GanttRowTypeEnum;
import kd.bd.mpdm.common.gantt.extend.GanttExtendDefaultImpl;
import kd.bd.mpdm.common.gantt.extend.GanttExtendInterface;
import kd.bd.mpdm.common.gantt.ganttmodel.DecimalPropModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildCycleModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttColModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCrossModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttFilterArg;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttFilterParamModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttGlobalModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLinkTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttMenusSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttOtherDateLineMoel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttOtherHLineModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttOtherLLineModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttOtherModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttQFilter;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttResourceEditSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowNumModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskMenusSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttViewSchemModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttYLinesModel;
import kd.bd.mpdm.common.gantt.ganttmodel.build.AbstractGanttModelBuild;
import kd.bd.mpdm.common.gantt.ganttmodel.build.impl.GanttModelStandardBuild;
import kd.bd.mpdm.common.gantt.ganttmodel.builder.DecoratorFactoryBuilder;
import kd.bd.mpdm.common.gantt.ganttmodel.builder.GanttModelBuilder;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttDecorator;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGroupDecorator;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.GroupComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.TaskComponent;
import kd.bd.mpdm.common.gantt.trace.TraceSpanType;
import kd.bd.mpdm.common.gantt.trace.TracerWrapper;
import kd.bd.mpdm.common.utils.MMCCommonThreadPoolUtil;
import kd.bos.cache.ThreadCache;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.extplugin.PluginProxy;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.list.ControlContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class GanttUtils {
    private static Log logger = LogFactory.getLog(GanttUtils.class);
    /**
     * Maps an entity number to the field that points at its parent or group. An entity counts as a
     * tree exactly when it has a key here, and getAllField adds that field to the selected columns
     * for it.
     */
    private static final Map<String, String> existTreeEntityMap = new HashMap();
    /**
     * Per-entity index read through getEntityFlagIndex. putEntityFlagIndex writes into this shared
     * static map, so a change is seen by every later caller in the JVM, not just the current page.
     */
    private static final Map<String, Integer> entityFlagIndex = new HashMap();
    /**
     * Bill form ids listed here make getAccess return 2; any other id falls back to 1.
     */
    private static final Map<String, Integer> accessMap = new HashMap();
    /**
     * Task entities listed here are reported by getResourceReverseList; the list is returned
     * as-is, not copied.
     */
    private static final List<String> resourceReverseList = new ArrayList();
    /**
     * Form ids with drop target type 2; getDropTargetType gives 1 for everything else.
     */
    private static final Map<String, Integer> dropTargetTypeMap = new HashMap();
    /**
     * Entities with time-line fill type 2; getTimeLineFillType gives 1 for everything else.
     */
    private static final Map<String, Integer> timeLineFillTypeMap = new HashMap();
    /**
     * Task entities whose time filter is optional. dealFilter drops their time-field filter and
     * defaultStandardTimeFilterColumn leaves the time column optional, with no preset options, for
     * them.
     */
    private static final List<String> customerTimeList = new ArrayList();
    /**
     * Entities for which isAddDragLine reports true.
     */
    private static final List<String> addDragLineList = new ArrayList();

    /**
     * The static list itself is handed out, so an add or remove by a caller changes what every
     * later caller sees.
     */
    public static List<String> getResourceReverseList() {
        return resourceReverseList;
    }

    public static boolean isOnlyCustomerTime(String entityId) {
        return customerTimeList.contains(entityId);
    }

    public static boolean isAddDragLine(String entityId) {
        return addDragLineList.contains(entityId);
    }

    /**
     * Unknown keys give 0, the same value the static block assigns to several entities, so a
     * caller cannot tell an unregistered key from one registered with 0.
     */
    public static Integer getEntityFlagIndex(String metaKey) {
        Integer index = entityFlagIndex.get(metaKey);
        return index == null ? 0 : index;
    }

    public static void putEntityFlagIndex(String metaKey, Integer flagIndex) {
        entityFlagIndex.put(metaKey, flagIndex);
    }

    static {
        // Filled once when the class loads; after that only putEntityFlagIndex changes any of
        // these tables at run time.
        accessMap.put("pmts_task_gantt_history", 2);
        accessMap.put("pmts_task_mp_history", 2);
        accessMap.put("pmts_task_qy_history", 2);
        accessMap.put("pmts_task_ip_history", 2);
        accessMap.put("pmts_task_mplan_release", 2);
        accessMap.put("pmts_task_release", 2);
        accessMap.put("pmts_task_release_version", 2);
        accessMap.put("pmts_task_mplan_release_v", 2);
        accessMap.put("pmts_task_qy_release_v", 2);
        accessMap.put("pmts_task_ip_release_v", 2);
        accessMap.put("pmts_task_qy_release", 2);
        accessMap.put("pmts_task_ip_release", 2);
        accessMap.put("pmpd_resourcepersonplan", 2);
        existTreeEntityMap.put("pmts_wbs", "parent");
        existTreeEntityMap.put("mpdm_aricamera", "group");
        entityFlagIndex.put("pmpd_project", 0);
        entityFlagIndex.put("pmts_wbs", 1);
        entityFlagIndex.put("pmts_task", -1);
        entityFlagIndex.put("msplan_hangar", 0);
        entityFlagIndex.put("msplan_aricamera", 1);
        entityFlagIndex.put("msplan_cameraplan", 3);
        entityFlagIndex.put("pmpd_aircraftplan", 2);
        entityFlagIndex.put("mpdm_aircraftplay", 1);
        entityFlagIndex.put("pmpd_resourceplan", 1);
        entityFlagIndex.put("mpdm_workcenter_info", 6);
        entityFlagIndex.put("bd_customer", 6);
        resourceReverseList.add("pmts_task");
        customerTimeList.add("pmts_task");
        addDragLineList.add("pmts_task");
        dropTargetTypeMap.put("pmpd_resourcepersonplan", 2);
        dropTargetTypeMap.put("pmts_task_pre_pc", 2);
        dropTargetTypeMap.put("pmts_task_pre_task_pc", 2);
        timeLineFillTypeMap.put("pmts_task", 2);
    }

    /**
     * Removes, in place, every search filter whose field is disabled for the current view, along
     * with the view-scheme and data-model selector filters. The caller's list is modified, and
     * getResourceEntityFilter and getGanttTaskModel rely on that before adding their own filters.
     */
    public static void dealFilter(List<QFilter> filters, DynamicObject mGanttSourceObj, String dataModelType) {
        // Picks which of the four controlrange columns of the entityfilter rows applies to the
        // current view.
        String flag = getCurrDataModelField(mGanttSourceObj, dataModelType);
        // Rows whose flag is false name fields that do not apply to this view, so their filters
        // are removed.
        List<String> delFields = mGanttSourceObj.getDynamicObjectCollection("entityfilter").stream().filter(x -> {
            return !x.getBoolean(flag);
        }).map(x -> {
            // Suffixes are stripped so that both "org.name" and "org.id" reduce to "org" and match
            // a filter on either form.
            return x.getString("entitycondalign").replace(".name", "").replace(".id", "");
        }).collect(Collectors.toList());
        delFields.add("viewscheme");
        // The replace yields "ganttentity", so filters on either "ganttentity.name" or
        // "ganttentity.id" are removed here as well.
        delFields.add("ganttentity.id".replace(".id", ""));
        String taskEntityNumber = getTaskEntityNumber(mGanttSourceObj);
        // For entities whose time filter is optional, the time-field filter is removed too, so
        // getGanttTaskFilter finds no time range to widen.
        if (isOnlyCustomerTime(taskEntityNumber)) {
            String timeField = mGanttSourceObj.getString("ttimefield");
            delFields.add(timeField);
        }
        // Walking from the end keeps the indexes of unvisited entries valid while entries are
        // removed; null entries are skipped and stay in the list.
        for (int i = filters.size() - 1; i >= 0; i--) {
            QFilter filter = filters.get(i);
            if (filter != null) {
                String prop = filter.getProperty().replace(".name", "").replace(".id", "");
                if (delFields.contains(prop)) {
                    filters.remove(i);
                }
            }
        }
    }

    /**
     * Finds the entityselect row whose id equals dataModelType and maps its seq to a column name:
     * 1 gives controlrangeone, 2 gives controlrangetwo, 3 gives controlrangethree, and any other
     * seq, such as 4 or 7, gives controlrangefour.
     */
    public static String getCurrDataModelField(DynamicObject mGanttSourceObj, String dataModelType) {
        String flag;
        DynamicObjectCollection entitySelectColl = mGanttSourceObj.getDynamicObjectCollection("entityselect");
        DynamicObject dynamicObject = (DynamicObject) entitySelectColl.stream().filter(x -> {
            return StringUtils.equals(dataModelType, Long.toString(x.getLong("id")));
        }).findFirst().orElse(null);
        // When no row matches, for example when dataModelType is null or stale, seq stays 1 and
        // the first column is used.
        int seq = 1;
        if (Objects.nonNull(dynamicObject)) {
            seq = dynamicObject.getInt("seq");
        }
        if (seq == 1) {
            flag = "controlrangeone";
        } else if (seq == 2) {
            flag = "controlrangetwo";
        } else if (seq == 3) {
            flag = "controlrangethree";
        } else {
            flag = "controlrangefour";
        }
        return flag;
    }

    /**
     * Skeleton reply for a front-end call. Callers set success and message once the named method
     * has finished.
     */
    public static Map<String, Object> getReResult(String methodName) {
        Map<String, Object> reResult = new HashMap<>();
        reResult.put("methodName", methodName);
        reResult.put("success", false);
        reResult.put("message", "");
        return reResult;
    }

    /**
     * Copies each non-null QFilter into a GanttQFilter with the same property, operator and value.
     * Null entries are skipped.
     */
    public static List<GanttQFilter> setSearchQfilter(List<QFilter> filterModels) {
        List<GanttQFilter> gtFilters = new ArrayList<>(filterModels.size());
        for (QFilter filter : filterModels) {
            if (filter != null) {
                GanttQFilter gtFilter = new GanttQFilter(filter.getProperty(), filter.getCP(), filter.getValue());
                gtFilters.add(gtFilter);
                // Nested filters are added as separate flat entries after their parent, so "a = 1
                // and b = 2" becomes two entries and the and/or grouping is not kept.
                List<QFilter.QFilterNest> nestQ = filter.getNests(true);
                for (QFilter.QFilterNest next : nestQ) {
                    QFilter qNext = next.getFilter();
                    GanttQFilter qNextFilter = new GanttQFilter(qNext.getProperty(), qNext.getCP(), qNext.getValue());
                    gtFilters.add(qNextFilter);
                }
            }
        }
        return gtFilters;
    }

    /**
     * Rewrites name-based filters into id-based ones in place. For each filter whose property
     * contains ".name" and whose property is mapped to a referenced entity in the page cache, the
     * names are looked up and the property and value are switched to ".id" and the matching ids.
     */
    public static void fieldNameConvertId(List<GanttQFilter> gtfilters, String pageId) {
        // Expects the page cache to hold this map for the page; filters whose property has no
        // entry are left unchanged.
        Map<String, String> fieldToEntityMap = (Map) GanttCacheUtils.getCacheBigObject(pageId, "fieldToEntityMap");
        Lang currentLang = Lang.get();
        List<EnabledLang> enabledLangs = InteServiceHelper.getEnabledLang();
        // Holds the enabled languages other than the current one, in the order the service returns
        // them; they are tried only when the current language finds nothing.
        List<Lang> otherLang = Lists.newArrayListWithCapacity(10);
        for (EnabledLang enabledLang : enabledLangs) {
            Lang lang = Lang.valueOf(enabledLang.getNumber());
            if (!lang.equals(currentLang)) {
                otherLang.add(lang);
            }
        }
        ORM orm = ORM.create();
        for (GanttQFilter gtfilter : gtfilters) {
            String property = gtfilter.getProperty();
            if (property.contains(".name")) {
                String refEntityId = fieldToEntityMap.get(property);
                if (StringUtils.isNotBlank(refEntityId)) {
                    Object value = gtfilter.getValue();
                    boolean equals = gtfilter.getCp().equals("=");
                    // With "=" the single value is wrapped in a list; for any other operator the
                    // value must already be a list, otherwise the cast fails.
                    List<Object> values = equals ? Collections.singletonList(value) : (List) value;
                    orm.hint().setLang(currentLang);
                    QFilter qFilter = new QFilter("name", "in", values);
                    DynamicObjectCollection query = orm.query(refEntityId, "id", qFilter.toArray());
                    // fall back to the other enabled languages until a match is found
                    if (CollectionUtils.isEmpty(query)) {
                        Iterator<Lang> it = otherLang.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            Lang lang = it.next();
                            orm.hint().setLang(lang);
                            query = orm.query(refEntityId, "id", qFilter.toArray());
                            if (!CollectionUtils.isEmpty(query)) {
                                break;
                            }
                        }
                    }
                    // If no language finds a match, the filter keeps its name property and value.
                    if (!CollectionUtils.isEmpty(query)) {
                        List<Object> idList = query.stream().map(x -> {
                            return x.get("id");
                        }).collect(Collectors.toList());
                        gtfilter.setProperty(property.replace(".name", ".id"));
                        // For the data-model selector, only ids that belong to this data source's
                        // entityselect rows are kept, so a name shared with another source's view
                        // is dropped.
                        if (property.contains("ganttentity")) {
                            DynamicObject dataSource = (DynamicObject) GanttCacheUtils.getCacheBigObject(pageId, "datasource");
                            List<Long> viewIdList = dataSource.getDynamicObjectCollection("entityselect").stream().map(x -> {
                                return Long.valueOf(x.getLong("id"));
                            }).collect(Collectors.toList());
                            idList.removeIf(x -> {
                                return !viewIdList.contains(x);
                            });
                        }
                        // An "=" filter with at least one id keeps "=" and takes the first id. An
                        // "=" filter whose ids were all removed gets an empty list as its value.
                        if (equals && !idList.isEmpty()) {
                            gtfilter.setValue(idList.get(0));
                        } else {
                            gtfilter.setValue(idList);
                        }
                    }
                }
            }
        }
    }

    /**
     * Indexes filters by property. Capacity is sized for the 0.75 load factor, for example 3
     * filters give (int)(3 / 0.75 + 1) = 5. A later filter with the same property replaces an
     * earlier one.
     */
    public static Map<String, GanttQFilter> getMapQFilter(List<GanttQFilter> filters) {
        int initialCapacity = (int) ((filters.size() / 0.75d) + 1.0d);
        Map<String, GanttQFilter> filterMap = new HashMap<>(initialCapacity);
        for (GanttQFilter filter : filters) {
            String prop = filter.getProperty();
            filterMap.put(prop, filter);
        }
        return filterMap;
    }

    /**
     * Parses the row JSON with fastjson; null input yields an empty model instead of null.
     */
    public static GanttRowDataModel getRowDataModel(String strVal) {
        GanttRowDataModel filterModels = new GanttRowDataModel();
        if (strVal != null) {
            filterModels = (GanttRowDataModel) JSON.parseObject(strVal, GanttRowDataModel.class);
        }
        return filterModels;
    }

    /**
     * Same parse-or-empty rule as getRowDataModel, for a task bar.
     */
    public static GanttTaskModel getGanttTaskModel(String strVal) {
        GanttTaskModel filterModels = new GanttTaskModel();
        if (strVal != null) {
            filterModels = (GanttTaskModel) JSON.parseObject(strVal, GanttTaskModel.class);
        }
        return filterModels;
    }

    /**
     * Same parse-or-empty rule, for a link between two tasks.
     */
    public static GanttLinkTaskModel getGanttLinkTaskModel(String strVal) {
        GanttLinkTaskModel filterModels = new GanttLinkTaskModel();
        if (strVal != null) {
            filterModels = (GanttLinkTaskModel) JSON.parseObject(strVal, GanttLinkTaskModel.class);
        }
        return filterModels;
    }

    /**
     * Encodes which ends of two bars a link joins: next/pre gives "1", next/next "2", pre/pre "3",
     * pre/next "4". Any other pair gives "". startLinePosType must not be null, since equals is
     * called on it.
     */
    public static String convertRelationsToValue(String startLinePosType, String endLinePosType) {
        String resultString = "";
        if (startLinePosType.equals("next") && endLinePosType.equals("pre")) {
            resultString = "1";
        } else if (startLinePosType.equals("next") && endLinePosType.equals("next")) {
            resultString = "2";
        } else if (startLinePosType.equals("pre") && endLinePosType.equals("pre")) {
            resultString = "3";
        } else if (startLinePosType.equals("pre") && endLinePosType.equals("next")) {
            resultString = "4";
        }
        return resultString;
    }

    /**
     * Inverse of convertRelationsToValue. A code outside "1" to "4" gives an empty map, and a null
     * code throws NullPointerException because switch on a String dereferences it.
     */
    public static Map<String, String> convertRelationsToString(String value) {
        Map<String, String> returnMap = new HashMap<>();
        switch (value) {
            case "1":
                returnMap.put("startLinePosType", "next");
                returnMap.put("endLinePosType", "pre");
                break;
            case "2":
                returnMap.put("startLinePosType", "next");
                returnMap.put("endLinePosType", "next");
                break;
            case "3":
                returnMap.put("startLinePosType", "pre");
                returnMap.put("endLinePosType", "pre");
                break;
            case "4":
                returnMap.put("startLinePosType", "pre");
                returnMap.put("endLinePosType", "next");
                break;
        }
        return returnMap;
    }

    /**
     * Pushes the reply map to the front end through the custom control with the given key; the
     * control must be a CustomControl on that view.
     */
    public static void sendGanttMessage(IFormView view, String ctlKey, Map<String, Object> reResult) {
        CustomControl custCtl = (CustomControl) view.getControl(ctlKey);
        custCtl.setData(reResult);
    }

    /**
     * Converts the stored search filters back to QFilters, one for one, in their stored order.
     */
    public static List<QFilter> getQFilterList(GanttFilterArg filterArg) {
        List<GanttQFilter> ganttQFilters = filterArg.getSeachFilters();
        // The extra slot is for the optional organisation filter added below.
        List<QFilter> qFilterList = new ArrayList<>(ganttQFilters.size() + 1);
        Map<String, GanttQFilter> stringGanttQFilterMap = filterArg.getSeachFilterMap();
        for (GanttQFilter ganttQFilter : ganttQFilters) {
            // Every value, text included, goes to the query as a parameter.
            QFilter qFilter = new QFilter(ganttQFilter.getProperty(), ganttQFilter.getCp(), ganttQFilter.getValue());
            qFilterList.add(qFilter);
        }
        // A "verifyOrg" entry adds a createorg equality on its value; the entry itself was also
        // converted in the loop above.
        GanttQFilter verifyOrgGanttQFilter = stringGanttQFilterMap.get("verifyOrg");
        if (verifyOrgGanttQFilter != null) {
            QFilter verifyOrgFilter = new QFilter("createorg", "=", verifyOrgGanttQFilter.getValue());
            qFilterList.add(verifyOrgFilter);
        }
        return qFilterList;
    }

    /**
     * A null date gives "". A blank format falls back to "yyyy-MM-dd HH:mm:ss", so passing null or
     * "" behaves the same.
     */
    public static String parseDateToString(Date date, String format) {
        String formatDate;
        if (date == null) {
            formatDate = "";
        } else if (StringUtils.isBlank(format)) {
            formatDate = DateFormatUtils.format(date, "yyyy-MM-dd HH:mm:ss");
        } else {
            formatDate = DateFormatUtils.format(date, format);
        }
        return formatDate;
    }

    /**
     * Formats one field of a row for display. The checks run in order: null, combo caption,
     * decimal, date, reference, boolean, then toString. A combo field whose value has no matching
     * item falls through to the later checks.
     */
    public static String getResouceValue(GanttBuildContext context, DynamicObject work, String field) {
        Object value = work.get(field);
        if (Objects.isNull(value)) {
            return "";
        }
        Map<String, List<ValueMapItem>> comboItemsMap = context.getComboItemsMap();
        // Combo values are compared as strings, so a stored integer 2 matches an item whose value
        // is "2".
        if (comboItemsMap.containsKey(field)) {
            for (ValueMapItem valueMapItem : comboItemsMap.get(field)) {
                if (valueMapItem.getValue().equals(value.toString())) {
                    return valueMapItem.getName().toString();
                }
            }
        }
        Map<String, DecimalPropModel> decimalPropMap = context.getDecimalPropMap();
        if (decimalPropMap.containsKey(field)) {
            // Completion percent is truncated, not rounded, to two places, for example 45.678
            // gives "45.67%"; the value must be a BigDecimal.
            if (StringUtils.equals(field, "finishpercent")) {
                return ((BigDecimal) value).setScale(2, RoundingMode.DOWN) + "%";
            }
            DecimalPropModel decimalPropModel = decimalPropMap.get(field);
            // Other decimals are rounded half-up to the configured scale, for example scale 2
            // turns 3.145 into 3.15; with the no-zero option, 3.10 is shown as 3.1.
            BigDecimal bigDecimal = new BigDecimal(value.toString()).setScale(decimalPropModel.getScale(), RoundingMode.HALF_UP);
            if (decimalPropModel.getNoDisplayScaleZero()) {
                bigDecimal = bigDecimal.stripTrailingZeros();
            }
            return String.valueOf(bigDecimal);
        } else if (value instanceof Date) {
            return parseDateToString((Date) value, "yyyy-MM-dd HH:mm:ss");
        } else {
            // A reference shows its number for projectnum and its name otherwise. Booleans show
            // the localized yes or no text.
            if (!(value instanceof DynamicObject)) {
                if (!(value instanceof Boolean)) {
                    return value.toString();
                }
                if (((Boolean) value).booleanValue()) {
                    return ResManager.loadKDString("是", "GanttUtils_31", "bd-mpdm-gantt", new Object[0]);
                }
                return ResManager.loadKDString("否", "GanttUtils_32", "bd-mpdm-gantt", new Object[0]);
            } else if (field.equals("projectnum")) {
                return ((DynamicObject) value).getString("number");
            } else {
                return ((DynamicObject) value).getString("name");
            }
        }
    }

    public static String getResouceValue(DynamicObject work, String field) {
        return "";
    }

    private static String isNullSet(String value) {
        return value == null ? "" : value;
    }

    /**
     * A scheme model already held by the context wins, so settings changed on it, such as
     * page-show options, are kept; otherwise a new model is built from the scheme object.
     */
    public static GanttViewSchemModel getSchemViewPara(GanttBuildContext ganttBuildContext, DynamicObject mJobViewSchemObj) {
        if (ganttBuildContext.getSchemModel() != null) {
            return ganttBuildContext.getSchemModel();
        }
        return doGetSchemeModel(mJobViewSchemObj);
    }

    /**
     * Caches the built model per thread under the scheme's primary key, so repeated calls in one
     * request share one model and its later changes.
     */
    public static GanttViewSchemModel getSchemViewPara(DynamicObject mJobViewSchemObj) {
        return (GanttViewSchemModel) ThreadCache.get(mJobViewSchemObj.getPkValue(), () -> {
            return doGetSchemeModel(mJobViewSchemObj);
        });
    }

    /**
     * Builds the view model from a scheme record. Start and end begin at 0, bar styles are keyed
     * by their entry id, and the cell unit follows the second ruler rule.
     */
    private static GanttViewSchemModel doGetSchemeModel(DynamicObject mJobViewSchemObj) {
        GanttViewSchemModel model = new GanttViewSchemModel();
        model.setViewID(String.valueOf(mJobViewSchemObj.getPkValue()));
        model.setViewName(mJobViewSchemObj.getString("name"));
        model.setViewNumber(mJobViewSchemObj.getString("number"));
        model.setStart(0L);
        model.setEnd(0L);
        DynamicObjectCollection colls = mJobViewSchemObj.getDynamicObjectCollection("entryentity_cross");
        for (DynamicObject coll : colls) {
            GanttCrossModel crossModel = getGanttCrossModel(coll);
            model.getCorssSet().put(crossModel.getCrossId(), crossModel);
        }
        GanttOtherModel otherModel = getGanttOtherModel(mJobViewSchemObj);
        model.setOtherSet(otherModel);
        model.setCellUnitType(otherModel.getOtherSecondrule());
        model.setTodoShow(mJobViewSchemObj.getBoolean("todoarea"));
        model.setSummaryShow(mJobViewSchemObj.getBoolean("summaryarea"));
        return model;
    }

    /**
     * Builds one bar style from a cross entry of the view scheme: the object it draws, its colour,
     * shape, height, level, label position and limit value.
     */
    private static GanttCrossModel getGanttCrossModel(DynamicObject coll) {
        GanttCrossModel model = new GanttCrossModel();
        String crossobjType = coll.getString("crossobj");
        String crossobj = "";
        // Key-path and second-key-path bars are drawn as task bars, and empty entries as group
        // bars.
        switch (GanttCrossObjectEnum.getByValue(crossobjType)) {
            case TASK:
                crossobj = GanttCrossEnum.TASK.getValue();
                break;
            case LANDMARKS:
                crossobj = GanttCrossEnum.LANDMARKS.getValue();
                break;
            case KEYPATH:
                crossobj = GanttCrossEnum.TASK.getValue();
                break;
            case GROUP:
                crossobj = GanttCrossEnum.GROUP.getValue();
                break;
            case EMPTY:
                crossobj = GanttCrossEnum.GROUP.getValue();
                break;
            case SECONDKEYPATH:
                crossobj = GanttCrossEnum.TASK.getValue();
                break;
        }
        DynamicObject crosstypeObj = coll.getDynamicObject("crosstype");
        String crosscolorval = coll.getString("crosscolorval");
        String crossshap = coll.getString("crossshap");
        model.setCrossId(String.valueOf(coll.getPkValue()));
        // The raw height is kept as well, since the level only orders bars against the maximum
        // height.
        Integer height = coll.getInt("height");
        // higher bars get a lower level
        model.setCrossLevel(JobViewSchemConst.MAX_CROSS_HEIGHT.intValue() - height.intValue());
        model.setIsline(coll.getBoolean("isline"));
        model.setLabelisshow(coll.getBoolean("labelisshow"));
        model.setCrossHeightVal(height);
        // Position "1" is right, "2" top and "3" left; any other value leaves the position unset.
        switch (coll.getString("position")) {
            case "1":
                model.setPosition("right");
                break;
            case "2":
                model.setPosition("top");
                break;
            case "3":
                model.setPosition("left");
                break;
        }
        model.setLimitvalue(coll.getInt("limitvalue"));
        // Object and object type are set only when the enum mapped to a value, so an unmapped type
        // leaves both at their defaults.
        if (!StringUtils.equals(crossobj, "")) {
            model.setCrossObj(crossobj);
            model.setCrossObjType(crossobjType);
        }
        if (crosstypeObj != null) {
            model.setCrossType(crosstypeObj.getString("crosstype"));
        }
        if (crosscolorval != null) {
            model.setCrossColorVal(crosscolorval);
        }
        if (crossshap != null) {
            model.setCrossShap(crossshap);
        }
        return model;
    }

    /**
     * Reads the time-ruler and guide-line settings of a view scheme. Where several flags are true,
     * the later check wins.
     */
    private static GanttOtherModel getGanttOtherModel(DynamicObject mJobViewSchemObj) {
        GanttOtherModel otherModel = new GanttOtherModel();
        otherModel.setOtherId("othermodel");
        // The first ruler defaults to year-month. The checks run year, year-month, then
        // year-quarter, so with both the year and year-quarter flags set the result is
        // "YYYY-MM-DD".
        otherModel.setOtherFirstrule("YYYY-MM");
        if (mJobViewSchemObj.getBoolean("firstyear")) {
            otherModel.setOtherFirstrule("YYYY");
        }
        if (mJobViewSchemObj.getBoolean("firstym")) {
            otherModel.setOtherFirstrule("YYYY-MM");
        }
        if (mJobViewSchemObj.getBoolean("firstyq")) {
            otherModel.setOtherFirstrule("YYYY-MM-DD");
        }
        // The second ruler defaults to day. The order year, year-quarter, year-month, hour means
        // the hour flag overrides all others, and the year-month flag overrides year and quarter.
        otherModel.setOtherSecondrule("day");
        if (mJobViewSchemObj.getBoolean("secondyear")) {
            otherModel.setOtherSecondrule("month");
        }
        if (mJobViewSchemObj.getBoolean("secondyq")) {
            otherModel.setOtherSecondrule("week");
        }
        if (mJobViewSchemObj.getBoolean("secondym")) {
            otherModel.setOtherSecondrule("day");
        }
        if (mJobViewSchemObj.getBoolean("secondhour")) {
            otherModel.setOtherSecondrule("hour");
        }
        GanttOtherDateLineMoel dateline = new GanttOtherDateLineMoel();
        dateline.setOtherShowdatal(mJobViewSchemObj.getBoolean("showdatal"));
        // For each of the three lines, style value 1 means solid and any other value means dashed.
        if (mJobViewSchemObj.getInt("linetype") == 1) {
            dateline.setOtherLinetype("solid");
        } else {
            dateline.setOtherLinetype("dashed");
        }
        // The colour value must be present, since toString is called on it directly.
        dateline.setOtherColorvalue(mJobViewSchemObj.get("colorvalue").toString());
        otherModel.setDateline(dateline);
        GanttOtherLLineModel lline = new GanttOtherLLineModel();
        lline.setOtherShowlvlline(mJobViewSchemObj.getBoolean("showlvlline"));
        if (mJobViewSchemObj.getInt("assislinetype") == 1) {
            lline.setOtherAssislinetype("solid");
        } else {
            lline.setOtherAssislinetype("dashed");
        }
        lline.setOtherInternalrow(mJobViewSchemObj.getInt("internalrow"));
        otherModel.setLline(lline);
        GanttOtherHLineModel hline = new GanttOtherHLineModel();
        hline.setOtherShowhline(mJobViewSchemObj.getBoolean("showhline"));
        if (mJobViewSchemObj.getInt("assishlinetype") == 1) {
            hline.setOtherAssishlinetype("solid");
        } else {
            hline.setOtherAssishlinetype("dashed");
        }
        hline.setOtherInternalcol(mJobViewSchemObj.getInt("internalcol"));
        otherModel.setHline(hline);
        return otherModel;
    }

    /**
     * Returns the start and end date field names of the first cross-set row whose object and type
     * both match, or an empty array. A row without a cross type matches only the type "".
     */
    public static String[] getTimeFieldDataSource(String crossobj, String coresstype, DynamicObject mGanttSourceObj) {
        DynamicObjectCollection crosssets = mGanttSourceObj.getDynamicObjectCollection("crossset");
        List<String> timefieldList = new ArrayList<>(16);
        for (DynamicObject crossset : crosssets) {
            String dcrossobj = crossset.getString("crossobj");
            DynamicObject crossTypeObj = crossset.getDynamicObject("crosstype");
            String dcrosstype = Objects.isNull(crossTypeObj) ? "" : String.valueOf(crossTypeObj.getString("crosstype"));
            if (crossobj.equals(dcrossobj) && coresstype.equals(dcrosstype)) {
                timefieldList.add(crossset.getString("startdatefiled"));
                timefieldList.add(crossset.getString("enddatefiled"));
                break;
            }
        }
        return (String[]) timefieldList.toArray(new String[0]);
    }

    /**
     * Finds the first cross-set row for the given object and type, then returns its move-rule
     * entry for the current view: the one whose tviewid equals the data model entity's viewid.
     * Returns null if there is no row, no move entries or no match.
     */
    public static DynamicObject getBarMoveProp(String crossObj, String corssType, GanttBuildContext context) {
        DynamicObject mGanttSourceObj = context.getmGanttSourceObj();
        DynamicObjectCollection crossSets = mGanttSourceObj.getDynamicObjectCollection("crossset");
        for (DynamicObject crossSet : crossSets) {
            String dCrossObj = crossSet.getString("crossobj");
            DynamicObject crossTypeObj = crossSet.getDynamicObject("crosstype");
            String dCrossType = Objects.isNull(crossTypeObj) ? "" : String.valueOf(crossTypeObj.getString("crosstype"));
            if (crossObj.equals(dCrossObj) && corssType.equals(dCrossType)) {
                String dataModelType = context.getDataModelType();
                DynamicObjectCollection crossMoveEntry = crossSet.getDynamicObjectCollection("crossmoveentry");
                if (CollectionUtils.isEmpty(crossMoveEntry)) {
                    return null;
                }
                DynamicObject dataModelEntity = getDataModelEntity(mGanttSourceObj, dataModelType);
                DynamicObject crossMove = (DynamicObject) crossMoveEntry.stream().filter(x -> {
                    return dataModelEntity.getLong("viewid") == x.getLong("tviewid");
                }).findFirst().orElse(null);
                return crossMove;
            }
        }
        return null;
    }

    /**
     * True exactly when the entity has a parent field registered in existTreeEntityMap.
     */
    public static boolean isTreeStruct(String metaKey) {
        boolean isTreeStruct = false;
        if (existTreeEntityMap.get(metaKey) != null) {
            isTreeStruct = true;
        }
        return isTreeStruct;
    }

    public static int getAccess(String billFormId) {
        return accessMap.getOrDefault(billFormId, 1).intValue();
    }

    public static int getDropTargetType(String billFormId) {
        return dropTargetTypeMap.getOrDefault(billFormId, 1).intValue();
    }

    public static int getTimeLineFillType(String billFormId) {
        return timeLineFillTypeMap.getOrDefault(billFormId, 1).intValue();
    }

    /**
     * Returns null for entities that are not registered as trees.
     */
    public static String getParentFieldName(String metaKey) {
        return existTreeEntityMap.get(metaKey);
    }

    /**
     * Builds the resource filters for one entity, then lets the entity's decorators and the
     * extension plugins append to that list. The combined result is cached under the entity and
     * data model type before being returned, so the cache holds every added filter.
     */
    public static QFilter[] getAndCacheResourceEntityFilter(String metaKey, List<QFilter> qFilterList, GanttBuildContext context) {
        QFilter[] resourceEntityFilter = getResourceEntityFilter(metaKey, qFilterList, context);
        List<QFilter> resourceFilterList = new ArrayList<>(resourceEntityFilter.length);
        Collections.addAll(resourceFilterList, resourceEntityFilter);
        DecoratorFactoryBuilder.resourceFilterDecorator(metaKey, context, resourceFilterList);
        // Extensions come from the BAMP_MPDM_GANTT_EXT extension point, with the default
        // implementation as the fallback target.
        PluginProxy<GanttExtendInterface> pluginProxy = PluginProxy.create(getDefaultExtendImpl(), GanttExtendInterface.class, "BAMP_MPDM_GANTT_EXT");
        pluginProxy.callAfter(ext -> {
            GanttExtendInterface extend = (GanttExtendInterface) ext;
            // The default implementation always runs. Any other extension runs only when its bill
            // form tags include the current bill form id.
            if ((extend instanceof GanttExtendDefaultImpl) || (kd.bos.util.CollectionUtils.isNotEmpty(extend.getBillFormTag()) && extend.getBillFormTag().contains(context.getBillFormId()))) {
                extend.addResourceFilter(metaKey, context, resourceFilterList);
            }
            return null;
        });
        resourceEntityFilter = (QFilter[]) resourceFilterList.toArray(new QFilter[0]);
        cacheResourceQFilter(metaKey, resourceEntityFilter, context);
        return resourceEntityFilter;
    }

    /**
     * Collects the query filters for one resource entity. It copies the page's search filters onto
     * the entity's link field, adds cached per-field filters, then adds the conditions saved on
     * the current view. The caller's filter list is first trimmed by dealFilter.
     */
    public static QFilter[] getResourceEntityFilter(String metaKey, List<QFilter> qFilterList, GanttBuildContext context) {
        DynamicObject mGanttSourceObj = context.getmGanttSourceObj();
        String dataModelType = context.getDataModelType();
        List<QFilter> filters = new ArrayList<>(16);
        // This removes disabled filters from qFilterList itself, so the caller sees the trimmed
        // list afterwards.
        dealFilter(qFilterList, mGanttSourceObj, dataModelType);
        String flag = getCurrDataModelField(mGanttSourceObj, dataModelType);
        List<DynamicObject> entityfilter = mGanttSourceObj.getDynamicObjectCollection("entityfilter").stream().filter(x -> {
            return x.getBoolean(flag);
        }).collect(Collectors.toList());
        for (DynamicObject obj : entityfilter) {
            // The page must be a ListView, since its list model supplies the main entity id used
            // to strip field prefixes.
            String metaFlag = ((ListView) SessionManager.getCurrent().getView(context.getPageId())).getListModel().getEntityId();
            String entityCondAlign = obj.getString("entitycondalign");
            String fieldName = entityCondAlign.replaceAll(metaFlag + ".", "");
            DynamicObjectCollection subcolls = obj.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subobj : subcolls) {
                DynamicObject childentityflag = subobj.getDynamicObject("childentityflag");
                String entityNum = childentityflag.getString("number");
                String toFilterFlag = subobj.getString("tofilterflag");
                // Only sub-rows that name a link field and target this entity contribute filters.
                if (StringUtils.isNotBlank(toFilterFlag)) {
                    String tofilterflagId = toFilterFlag + ".id";
                    if (metaKey.equals(entityNum)) {
                        // Filters cached for the ".name" column are retargeted through the link
                        // field, for example link "workshop" turns a cached "number = X" into
                        // "workshop.number = X". A null cache entry fails here.
                        List<QFilter> setFilters = (List) GanttCacheUtils.getCacheBigObject(context.getPageId(), fieldName.concat(".name"));
                        for (QFilter setFilter : setFilters) {
                            QFilter tmpQf = setFilter.copy();
                            tmpQf.__setProperty(toFilterFlag.concat(".").concat(tmpQf.getProperty()));
                            filters.add(tmpQf);
                        }
                        // A search filter whose property, without ".id", appears in the condition
                        // alignment is copied onto "<link>.id", so a pick made on the main entity
                        // also filters this resource.
                        for (QFilter filter : qFilterList) {
                            QFilter tmpQf = filter.copy();
                            String prop = tmpQf.getProperty().replace(".id", "");
                            if (entityCondAlign.contains(prop)) {
                                tmpQf.__setProperty(tofilterflagId);
                                filters.add(tmpQf);
                            }
                        }
                    }
                }
            }
        }
        // Conditions saved on the current view for this entity are stored as serialized JSON; each
        // is rebuilt against the entity's metadata and its filters are appended.
        DynamicObjectCollection entitySelects = mGanttSourceObj.getDynamicObjectCollection("entityselect");
        for (DynamicObject entitySelect : entitySelects) {
            long viewEntryId = entitySelect.getLong("id");
            if (StringUtils.equals(dataModelType, Long.toString(viewEntryId))) {
                DynamicObjectCollection entityCondition = entitySelect.getDynamicObjectCollection("entitycondition");
                for (DynamicObject condition : entityCondition) {
                    DynamicObject centity = condition.getDynamicObject("centity");
                    String number = centity.getString("number");
                    if (metaKey.equals(number)) {
                        String cfiltertext = condition.getString("cfilter_tag");
                        if (!StringUtils.isBlank(cfiltertext)) {
                            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(cfiltertext, FilterCondition.class);
                            MainEntityType type = MetadataServiceHelper.getDataEntityType(metaKey);
                            FilterBuilder fb = new FilterBuilder(type, filterCondition);
                            fb.buildFilter(false);
                            filters.addAll(fb.getQFilters());
                        }
                    }
                }
            }
        }
        return (QFilter[]) filters.toArray(new QFilter[0]);
    }

    /**
     * Returns the sort field set on the current view for the entity, or null if the view or entity
     * has no condition row.
     */
    public static String getEntitySort(String metaKey, DynamicObject mGanttSourceObj, String dataModelType) {
        DynamicObjectCollection entitySelects = mGanttSourceObj.getDynamicObjectCollection("entityselect");
        for (DynamicObject entitySelect : entitySelects) {
            long viewEntryId = entitySelect.getLong("id");
            if (StringUtils.equals(dataModelType, Long.toString(viewEntryId))) {
                DynamicObjectCollection entityCondition = entitySelect.getDynamicObjectCollection("entitycondition");
                for (DynamicObject condition : entityCondition) {
                    DynamicObject centity = condition.getDynamicObject("centity");
                    String number = centity.getString("number");
                    if (metaKey.equals(number)) {
                        String sortField = condition.getString("fieldsortflag");
                        return sortField;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the link field of the first relation that joins metaKey to the given upper entity,
     * or null.
     */
    @Deprecated
    public static String getResourceFlagUpLevel(GanttBuildContext context, String upLevelMetaKey, String metaKey) {
        DynamicObject dataModelEntity = context.getDataModelEntity();
        DynamicObjectCollection relationColl = dataModelEntity.getDynamicObjectCollection("entityrelation");
        for (DynamicObject relation : relationColl) {
            String rentityNumber = relation.getString("rentity.number");
            String upEntityNumber = relation.getString("ruplevelentity.number");
            if (StringUtils.equals(upLevelMetaKey, upEntityNumber) && StringUtils.equals(rentityNumber, metaKey)) {
                String flag = relation.getString("rentityflag");
                return flag;
            }
        }
        return null;
    }

    /**
     * Gives one path per relation of the entity to its upper level. For the task entity, a
     * relation set on an entry is split into the entry name and the field inside it, for example
     * entry "entryentity" with flag "entryentity.group" gives ["entryentity", "group"]. Any other
     * entity gives a one-element path.
     */
    public static List<List<String>> getUpFlags(GanttBuildContext context, String metakey) {
        DynamicObject dataModelEntity = context.getDataModelEntity();
        DynamicObject mGanttSourceObj = context.getmGanttSourceObj();
        String taskEntityNumber = getTaskEntityNumber(mGanttSourceObj);
        DynamicObjectCollection relationColl = dataModelEntity.getDynamicObjectCollection("entityrelation");
        List<List<String>> upFlags = new ArrayList<>();
        for (DynamicObject relation : relationColl) {
            String entityNumber = relation.getString("rentity.number");
            if (StringUtils.equals(metakey, entityNumber)) {
                List<String> entityMetaKeyList = new ArrayList<>(2);
                String flag = relation.getString("rentityflag");
                if (!StringUtils.equals(taskEntityNumber, metakey)) {
                    entityMetaKeyList.add(flag);
                } else {
                    String entryFlag = relation.getString("rentryflag");
                    if (StringUtils.isNotBlank(entryFlag)) {
                        entityMetaKeyList.add(entryFlag);
                        entityMetaKeyList.add(flag.replace(entryFlag.concat("."), ""));
                    } else {
                        entityMetaKeyList.add(flag);
                    }
                }
                upFlags.add(entityMetaKeyList);
            }
        }
        return upFlags;
    }

    /**
     * Same split as getUpFlags, always for the task entity of the data source.
     */
    public static List<List<String>> getTaskUpFlags(GanttBuildContext context) {
        DynamicObject mGanttSourceObj = context.getmGanttSourceObj();
        String taskEntityNumber = getTaskEntityNumber(mGanttSourceObj);
        DynamicObject dataModelEntity = context.getDataModelEntity();
        DynamicObjectCollection relationColl = dataModelEntity.getDynamicObjectCollection("entityrelation");
        List<List<String>> upFlags = new ArrayList<>();
        for (DynamicObject relation : relationColl) {
            String entityNumber = relation.getString("rentity.number");
            if (StringUtils.equals(taskEntityNumber, entityNumber)) {
                List<String> entityMetaKeyList = new ArrayList<>(2);
                String flag = relation.getString("rentityflag");
                String entryFlag = relation.getString("rentryflag");
                if (StringUtils.isNotBlank(entryFlag)) {
                    entityMetaKeyList.add(entryFlag);
                    entityMetaKeyList.add(flag.replace(entryFlag.concat("."), ""));
                } else {
                    entityMetaKeyList.add(flag);
                }
                upFlags.add(entityMetaKeyList);
            }
        }
        return upFlags;
    }

    /**
     * Returns only the first task relation's path, or an empty list when the task entity has no
     * relation.
     */
    public static List<String> getTaskFirstUpFlag(GanttBuildContext context) {
        String flag;
        String entryFlag;
        DynamicObject mGanttSourceObj = context.getmGanttSourceObj();
        String taskEntityNumber = getTaskEntityNumber(mGanttSourceObj);
        DynamicObject dataModelEntity = context.getDataModelEntity();
        DynamicObjectCollection relationColl = dataModelEntity.getDynamicObjectCollection("entityrelation");
        List<String> entityMetaKeyList = new ArrayList<>(2);
        for (DynamicObject relation : relationColl) {
            String entityNumber = relation.getString("rentity.number");
            if (StringUtils.equals(taskEntityNumber, entityNumber)) {
                flag = relation.getString("rentityflag");
                entryFlag = relation.getString("rentryflag");
                if (StringUtils.isNotBlank(entryFlag)) {
                    entityMetaKeyList.add(entryFlag);
                    entityMetaKeyList.add(flag.replace(entryFlag.concat("."), ""));
                } else {
                    entityMetaKeyList.add(flag);
                }
                return entityMetaKeyList;
            }
        }
        return entityMetaKeyList;
    }

    /**
     * Builds the time-range filter column on the task entity's time field, or returns null when no
     * time field is set. The column starts optional with no preset options.
     */
    public static CommonDateFilterColumn defaultStandardTimeFilterColumn(DynamicObject mGanttSourceObj) {
        CommonDateFilterColumn filterColumn = null;
        String entityName = getTaskEntityNumber(mGanttSourceObj);
        String timefield = mGanttSourceObj.getString("ttimefield");
        if (StringUtils.isNotBlank(timefield)) {
            filterColumn = new CommonDateFilterColumn();
            filterColumn.setDataConst("");
            filterColumn.setContext(new ControlContext());
            filterColumn.setMustInput(false);
            MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);
            filterColumn.setEntityType(type);
            filterColumn.setFieldName(timefield);
            filterColumn.setKey(timefield);
            filterColumn.setCaption(new LocaleString(ResManager.loadKDString("时间范围", "GanttUtils_33", "bd-mpdm-gantt", new Object[0])));
            filterColumn.setType("datetime");
            filterColumn.setCustom(true);
            // Unless the entity's time filter is optional, the column becomes mandatory and gets a
            // fixed option list and a default option.
            if (!isOnlyCustomerTime(entityName)) {
                filterColumn.setMustInput(true);
                filterColumn.setDataConst("13,10,63,24,66,68,69");
                filterColumn.setDefaultValue(String.valueOf(66));
            }
        }
        return filterColumn;
    }

    /**
     * Builds one filter column per entity filter row of the data source. Columns can be hidden or
     * given defaults through the form's "filterColumn" parameter.
     */
    public static List<FilterColumn> standardViewSchemeFilterColumn(String metaFlag, DynamicObjectCollection filtercolls, String versionId, String versionField, String pageId) {
        List<FilterColumn> resList = new ArrayList<>(16);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        List<GanttFilterParamModel> filterParamModelList = getGanttFilterParamModels(view);
        for (DynamicObject obj : filtercolls) {
            String fieldName = obj.getString("entitycondalign");
            fieldName = fieldName.replaceAll(metaFlag + ".", "");
            String filterFieldName = fieldName;
            List<String> defaultValues = new ArrayList<>();
            // The first parameter entry with the same field name decides; a hidden entry skips the
            // column entirely.
            if (!CollectionUtils.isEmpty(filterParamModelList)) {
                List<GanttFilterParamModel> collect = filterParamModelList.stream().filter(x -> {
                    return StringUtils.equals(x.getFieldName(), filterFieldName);
                }).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(collect)) {
                    GanttFilterParamModel ganttFilterParamModel = collect.get(0);
                    if (ganttFilterParamModel.getHiddenColumn()) {
                        continue;
                    }
                    defaultValues = ganttFilterParamModel.getDefaultValues();
                }
            }
            DynamicObject entityObj = obj.getDynamicObject("entitycond");
            // Filters cached for this column limit which records feed the default value.
            List<QFilter> filters = (List) GanttCacheUtils.getCacheBigObject(pageId, fieldName + ".name");
            if (CollectionUtils.isEmpty(filters)) {
                filters = new ArrayList<>();
            }
            CommonFilterColumn filterColumn = new CommonFilterColumn(fieldName + ".name");
            filterColumn.setCaption(new LocaleString(entityObj.getString("name")));
            boolean unlimited = obj.getBoolean("isunlimited");
            filterColumn.setMustInput(!unlimited);
            filterColumn.setMulti(obj.getBoolean("ismulti"));
            String metaKey = entityObj.getString("number");
            boolean isWorkCenter = "mpdm_workcenter_info".equals(metaKey);
            String selectProperties = "id, name";
            // Work centres are read through their master record's name.
            if (isWorkCenter) {
                selectProperties = "id, masterid.name";
            }
            DynamicObject[] dynamicObjects = null;
            // Only the most recently modified record is loaded. If ordering by modify time fails,
            // for example when the entity has no such field, the load is repeated unordered.
            try {
                dynamicObjects = BusinessDataServiceHelper.load(metaKey, selectProperties, (QFilter[]) filters.toArray(new QFilter[0]), "modifytime desc", 1);
            } catch (Exception e) {
                dynamicObjects = BusinessDataServiceHelper.load(metaKey, selectProperties, (QFilter[]) filters.toArray(new QFilter[0]), (String) null, 1);
            }
            // The version field takes the version id as its default. Otherwise a mandatory column
            // defaults to the latest record, and parameter defaults override that.
            if (StringUtils.isNotBlank(versionField) && versionField.equals(fieldName) && StringUtils.isNotBlank(versionId)) {
                filterColumn.setDefaultValue(versionId);
            } else {
                if (dynamicObjects.length > 0 && !unlimited) {
                    filterColumn.setDefaultValue(dynamicObjects[0].get("id").toString());
                }
                // A multi-select column takes every parameter default; a single-select column
                // takes only the first.
                if (!CollectionUtils.isEmpty(defaultValues)) {
                    boolean multi = filterColumn.isMulti();
                    if (multi) {
                        filterColumn.setDefaultValues(defaultValues.toArray());
                    } else {
                        filterColumn.setDefaultValue(defaultValues.get(0));
                    }
                }
            }
            resList.add(filterColumn);
        }
        return resList;
    }

    /**
     * Builds the mandatory multi-select view filter, preset to the current view numbers. Returns
     * null when the page cache turns it off.
     */
    public static FilterColumn defaultDataModelFilterColumn(String metaFlag, DynamicObject datasource, String pageId, List<Object> currentViewNumberList) {
        boolean displaySchemeFilter = displaySchemeFilter(pageId, "displayEntityFilter");
        if (!displaySchemeFilter) {
            return null;
        }
        CommonFilterColumn filterColumn = new CommonFilterColumn("ganttentity.name");
        filterColumn.setCaption(new LocaleString(ResManager.loadKDString("视图方案", "GanttUtils_34", "bd-mpdm-gantt", new Object[0])));
        filterColumn.setMustInput(true);
        filterColumn.setMulti(true);
        filterColumn.setDefaultValues(currentViewNumberList);
        return filterColumn;
    }

    /**
     * Builds the mandatory single-select style-scheme filter, preset to the first scheme's id when
     * there is one. Returns null when the page cache turns it off.
     */
    public static FilterColumn defaultViewSchemeFilterColumn(String metaFlag, DynamicObjectCollection colls, String pageId) {
        boolean displaySchemeFilter = displaySchemeFilter(pageId, "displayViewFilter");
        if (!displaySchemeFilter) {
            return null;
        }
        CommonFilterColumn filterColumn = new CommonFilterColumn("viewscheme.name");
        filterColumn.setCaption(new LocaleString(ResManager.loadKDString("样式方案", "GanttUtils_35", "bd-mpdm-gantt", new Object[0])));
        filterColumn.setMustInput(true);
        filterColumn.setMulti(false);
        if (!CollectionUtils.isEmpty(colls)) {
            filterColumn.setDefaultValue(String.valueOf(colls.get(0).getLong("id")));
        }
        return filterColumn;
    }

    private static void addItem(List<ComboItem> combos, DynamicObject viewScheme) {
        ComboItem item = new ComboItem();
        item.setId(String.valueOf(viewScheme.getLong("id")));
        item.setCaption(new LocaleString(viewScheme.getString("name")));
        item.setValue(item.getId());
        combos.add(item);
    }

    /**
     * Builds the task query filters. It trims the search filters with dealFilter, then widens
     * every filter on the data source's time field so that tasks without a time also pass.
     */
    public static List<QFilter> getGanttTaskFilter(GanttBuildContext context) {
        List<QFilter> qFilterList = getQFilterList(context.getFilterArg());
        dealFilter(qFilterList, context.getmGanttSourceObj(), context.getDataModelType());
        DynamicObject mGanttSourceObj = context.getmGanttSourceObj();
        String timefield = mGanttSourceObj.getString("ttimefield");
        if (StringUtils.isNotBlank(timefield)) {
            // tasks without a time value are kept in addition to those in range
            QFilter filter = new QFilter(timefield, "is null", (Object) null);
            QFilter timefilter = null;
            List<QFilter> delQFilter = new ArrayList<>();
            // Filters on the time field are rebuilt as (filter or null) and joined with and. For
            // example, "time >= A" and "time <= B" become "(time >= A or time is null) and (time
            // <= B or time is null)"; the originals are removed.
            for (QFilter tmpFilter : qFilterList) {
                if (tmpFilter.getProperty().equals(timefield)) {
                    if (timefilter == null) {
                        timefilter = tmpFilter.copy();
                        timefilter.or(filter);
                    } else {
                        timefilter.and(tmpFilter.copy().or(filter));
                    }
                    delQFilter.add(tmpFilter);
                }
            }
            qFilterList.removeAll(delQFilter);
            if (timefilter != null) {
                qFilterList.add(timefilter);
            }
        }
        return qFilterList;
    }

    /**
     * Loads the tasks of the current view. It builds the full filter list, queries the matching
     * ids in sort order, loads the rows in parallel batches, then caches the combined filter in
     * the page cache. Returns an empty array when the view is not among the data source's
     * entityselect rows.
     */
    public static DynamicObject[] getGanttTaskModel(GanttBuildContext context, String type) {
        try (TraceSpan ignored = TracerWrapper.create(TraceSpanType.PMC_Gantt, GanttUtils.class, "getGanttTaskModel")) {
            List<QFilter> qFilterList = getQFilterList(context.getFilterArg());
            dealFilter(qFilterList, context.getmGanttSourceObj(), context.getDataModelType());
            DynamicObject mGanttSourceObj = context.getmGanttSourceObj();
            DynamicObjectCollection entityselects = mGanttSourceObj.getDynamicObjectCollection("entityselect");
            String pageId = context.getPageId();
            String dataModelType = context.getDataModelType();
            IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
            String taskEntityNumber = getTaskEntityNumber(mGanttSourceObj);
            Iterator<DynamicObject> it = entityselects.iterator();
            DynamicObject entityselect;
            long ganttEntityId;
            // Scans the entityselect rows until one's id equals the data model type. The loop
            // exits only through a match or the early return.
            do {
                if (!it.hasNext()) {
                    return new DynamicObject[0];
                }
                entityselect = it.next();
                ganttEntityId = entityselect.getLong("id");
            } while (!dataModelType.equals(Long.toString(ganttEntityId)));
            String selectItems = getAllField(taskEntityNumber, context);
            List<QFilter> qfilters = getGanttTaskFilter(context);
            String mainOrgField = GanttCacheUtils.getCache(pageCache, "mainOrgField");
            // When the page has a main organisation field, each filter on it is replaced by a
            // control-strategy filter or'ed with the id conditions of the base-data sharing filter
            // for that organisation. The filter's value must parse as a long id.
            if (StringUtils.isNotBlank(mainOrgField)) {
                for (int i = 0; i < qfilters.size(); i++) {
                    QFilter qFilter = qfilters.get(i);
                    if (qFilter.getProperty().contains(mainOrgField)) {
                        Object value = qFilter.getValue();
                        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(taskEntityNumber, Long.parseLong(value.toString()));
                        QFilter filter = new QFilter("ctrlstrategy", "=", '5');
                        for (QFilter.QFilterNest nest : baseDataFilter.getNests(false)) {
                            QFilter nestFilter = nest.getFilter();
                            if (nestFilter.getProperty().equals("id")) {
                                filter.or(nestFilter);
                            }
                        }
                        qfilters.set(i, filter);
                    }
                }
            }
            // The to-do restriction and the view's saved conditions are added before decorators
            // and plugins, so those can still see and change them.
            getToDoFilter(type, entityselect, taskEntityNumber, qfilters);
            addEntryFilter(entityselect, taskEntityNumber, qfilters);
            String sortField = getSortField(entityselect, taskEntityNumber);
            DecoratorFactoryBuilder.taskFilterDecorator(taskEntityNumber, context, qfilters);
            PluginProxy<GanttExtendInterface> pluginProxy = PluginProxy.create(getDefaultExtendImpl(), GanttExtendInterface.class, "BAMP_MPDM_GANTT_EXT");
            pluginProxy.callAfter(ext -> {
                GanttExtendInterface extend = (GanttExtendInterface) ext;
                if ((extend instanceof GanttExtendDefaultImpl) || (!CollectionUtils.isEmpty(extend.getBillFormTag()) && extend.getBillFormTag().contains(context.getBillFormId()))) {
                    extend.addTaskFilter(taskEntityNumber, context, qfilters);
                }
                return null;
            });
            DynamicObject[] tasks;
            try (TraceSpan ignored1 = TracerWrapper.create(TraceSpanType.PMC_Gantt, GanttUtils.class, "getGanttTaskModel", "load", taskEntityNumber)) {
                // A limit of -1 queries every matching id; the order comes from the view's sort
                // field.
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys(taskEntityNumber, (QFilter[]) qfilters.toArray(new QFilter[0]), sortField, -1);
                ThreadExecutorService threadExecutorService = MMCCommonThreadPoolUtil.getThreadExecutorService();
                List<Future<DynamicObject[]>> futures = new ArrayList<>(10);
                // load the tasks in parallel batches of ids
                List<List<Object>> partition = Lists.partition(ids, 2500);
                for (List<Object> currentIds : partition) {
                    QFilter[] filters = {new QFilter("id", "in", currentIds)};
                    Future<DynamicObject[]> future = threadExecutorService.submit(() -> {
                        return BusinessDataServiceHelper.load(taskEntityNumber, selectItems, filters, sortField);
                    }, MMCCommonThreadPoolUtil.TaskTypeEnum.PMC_TASK.getTaskTypeName(), RequestContext.get(), OperationContext.get());
                    futures.add(future);
                }
                // Results are joined in batch order, so the overall order follows the id query,
                // for example 6000 ids give batches of 2500, 2500 and 1000. Each batch may take at
                // most 10 seconds, and any failure is rethrown unchecked.
                tasks = futures.stream().map(future1 -> {
                    try {
                        return future1.get(10L, TimeUnit.SECONDS);
                    } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                        throw new RuntimeException(ex);
                    }
                }).flatMap(Arrays::stream).toArray(DynamicObject[]::new);
            }
            // All filters are joined with and, then or'ed into the filter already cached for this
            // view and entity, so the cache covers every task set loaded for it.
            if (qfilters.size() > 0) {
                QFilter qFilter = qfilters.get(0);
                for (int i = 1; i < qfilters.size(); i++) {
                    qFilter.and(qfilters.get(i));
                }
                QFilter cacheQfilter = (QFilter) GanttCacheUtils.getCacheBigObjectWithDataModel(pageCache, dataModelType, taskEntityNumber);
                if (cacheQfilter != null) {
                    cacheQfilter.or(qFilter);
                } else {
                    cacheQfilter = qFilter;
                }
                GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, dataModelType, taskEntityNumber, cacheQfilter);
            }
            // Marks that this view loaded at least one task.
            if (tasks != null && tasks.length > 0) {
                GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, dataModelType, "haveTaskEntity", true);
            }
            return tasks;
        }
    }

    /**
     * Joins the filters with and, starting from the first, and caches the result under the entity
     * and data model type. Nothing is cached for an empty array.
     */
    private static void cacheResourceQFilter(String entityNumber, QFilter[] filters, GanttBuildContext context) {
        if (filters != null && filters.length > 0) {
            QFilter qFilter = filters[0];
            for (int i = 1; i < filters.length; i++) {
                qFilter.and(filters[i]);
            }
            GanttCacheUtils.cacheBigObjectWithDataModel(new PageCache(context.getPageId()), context.getDataModelType(), entityNumber, qFilter);
        }
    }

    /**
     * Returns the sort field of the first condition row for the task entity, or null.
     */
    private static String getSortField(DynamicObject entityselect, String taskEntityNumber) {
        DynamicObjectCollection entityCondition = entityselect.getDynamicObjectCollection("entitycondition");
        for (DynamicObject condition : entityCondition) {
            DynamicObject centity = condition.getDynamicObject("centity");
            if (taskEntityNumber.equals(centity.getString("number"))) {
                String sortField = condition.getString("fieldsortflag");
                return sortField;
            }
        }
        return null;
    }

    /**
     * Appends the view's saved conditions for the task entity, rebuilt from their serialized JSON;
     * blank conditions add nothing.
     */
    private static void addEntryFilter(DynamicObject entityselect, String taskEntityNumber, List<QFilter> qfilters) {
        DynamicObjectCollection entityCondition = entityselect.getDynamicObjectCollection("entitycondition");
        for (DynamicObject condition : entityCondition) {
            String centityNumber = condition.getString("centity.number");
            if (taskEntityNumber.equals(centityNumber)) {
                String cfiltertext = condition.getString("cfilter_tag");
                if (!StringUtils.isBlank(cfiltertext)) {
                    FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(cfiltertext, FilterCondition.class);
                    MainEntityType type = MetadataServiceHelper.getDataEntityType(taskEntityNumber);
                    FilterBuilder fb = new FilterBuilder(type, filterCondition);
                    fb.buildFilter(false);
                    List<QFilter> filters = fb.getQFilters();
                    qfilters.addAll(filters);
                }
            }
        }
    }

    private static void getToDoFilter(String type, DynamicObject entityselect, String taskEntityNumber, List<QFilter> qfilters) {
        if ("toDoTask".equals(type)) {
            DynamicObjectCollection relationColl = entityselect.getDynamicObjectCollection("entityrelation");
            String groupField = null;
            for (DynamicObject relation : relationColl) {
                String entityNumber = relation.getString("rentity.number");
                if (StringUtils.equals(taskEntityNumber, entityNumber)) {
                    groupField = relation.getString("rentityflag").concat(".id");
                    break;
                }
            }
            if (StringUtils.isBlank(groupField)) {
                return;
            }
            // to-do tasks are the ones without a parent group
            Boolean hasUpFilter = Boolean.FALSE;
            for (QFilter tmpFilter : qfilters) {
                // An existing filter on the group field is reused with its value set to 0 rather
                // than adding a second, clashing condition.
                if (tmpFilter.getProperty().equals(groupField)) {
                    tmpFilter.__setValue(0L);
                    hasUpFilter = Boolean.TRUE;
                    break;
                }
            }
            if (!hasUpFilter.booleanValue()) {
                qfilters.add(new QFilter(groupField, "=", 0L).or(new QFilter(groupField, "is null", (Object) null)));
            }
        }
    }

    /**
     * Lists "id" and then every field of every entity of the metadata, skipping names in
     * noQueryFiledList, as one comma-separated string. The trailing comma is cut off, so an entity
     * with no fields gives "id".
     */
    public static String queryAllFileds(String entityName, List<String> noQueryFiledList) {
        StringBuilder fileds = new StringBuilder("id,");
        Map<String, EntityType> entityTypeMap = MetadataServiceHelper.getDataEntityType(entityName).getAllEntities();
        for (Map.Entry<String, EntityType> m : entityTypeMap.entrySet()) {
            Map<String, IDataEntityProperty> entityPropertyMap = entityTypeMap.get(m.getKey()).getFields();
            for (String filed : entityPropertyMap.keySet()) {
                if (noQueryFiledList != null) {
                    boolean isNotQuery = false;
                    Iterator<String> it = noQueryFiledList.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        String f = it.next();
                        if (StringUtils.equals(filed, f)) {
                            isNotQuery = true;
                            break;
                        }
                    }
                    if (isNotQuery) {
                        continue;
                    }
                }
                fileds.append(filed).append(',');
            }
        }
        return fileds.substring(0, fileds.length() - 1);
    }

    /**
     * Collects the property names a query for the entity needs: sort fields, relation links,
     * displayed fields, bar dates and labels, highlight fields, tree parent, extra fields, custom
     * label content, then decorator and plugin additions. Returns them comma-joined; HashSet order
     * is unspecified.
     */
    public static String getAllField(String entityName, GanttBuildContext context) {
        DynamicObject ganttSourceObj = context.getmGanttSourceObj();
        String taskEntityNumber = getTaskEntityNumber(ganttSourceObj);
        DynamicObject dataModelEntity = context.getDataModelEntity();
        Set<String> fieldSet = new HashSet<>();
        fieldSet.add("id");
        DynamicObjectCollection conditionCollection = dataModelEntity.getDynamicObjectCollection("entitycondition");
        for (DynamicObject conditionDyn : conditionCollection) {
            if (StringUtils.equals(entityName, conditionDyn.getString("centity.number"))) {
                String sortStr = conditionDyn.getString("fieldsortflag");
                addField(context, fieldSet, sortStr);
            }
        }
        DynamicObjectCollection relationCollection = dataModelEntity.getDynamicObjectCollection("entityrelation");
        for (DynamicObject relationDyn : relationCollection) {
            if (StringUtils.equals(entityName, relationDyn.getString("rentity.number"))) {
                String rentityflagStr = relationDyn.getString("rentityflag");
                addField(context, fieldSet, rentityflagStr);
            }
        }
        DynamicObjectCollection fieldColl = ganttSourceObj.getDynamicObjectCollection("filedentryentity");
        for (DynamicObject fieldDyn : fieldColl) {
            if (StringUtils.equals(entityName, fieldDyn.getString("entryentityname.number"))) {
                String fieldFlag = fieldDyn.getString("entryfieldflag");
                addField(context, fieldSet, fieldFlag);
            }
        }
        // Bar date and label fields are added only when loading the task entity.
        if (StringUtils.equals(taskEntityNumber, entityName)) {
            boolean isChange = ganttSourceObj.getBoolean("ischange");
            DynamicObjectCollection crossColl = ganttSourceObj.getDynamicObjectCollection("crossset");
            for (DynamicObject crossDyn : crossColl) {
                addField(context, fieldSet, crossDyn.getString("startdatefiled"));
                addField(context, fieldSet, crossDyn.getString("enddatefiled"));
                DynamicObjectCollection contentCollection = crossDyn.getDynamicObjectCollection("crosscontententry");
                for (DynamicObject contentDyn : contentCollection) {
                    // Only label entries for the current view count. Changed-label mode uses one
                    // label field; otherwise the content, detail and inner-content fields are
                    // used.
                    if (contentDyn.getLong("cviewid") == context.getDataModelEntity().getLong("viewid")) {
                        if (isChange) {
                            String content = contentDyn.getString("labelflag");
                            addField(context, fieldSet, content);
                        } else {
                            String content = contentDyn.getString("entrycrossflagcontent");
                            String desc = contentDyn.getString("entrycrossflagdetailconte");
                            String innerContent = contentDyn.getString("entrycrossfcone");
                            addField(context, fieldSet, content);
                            addField(context, fieldSet, desc);
                            addField(context, fieldSet, innerContent);
                        }
                    }
                }
            }
        }
        DynamicObjectCollection highLightEntry = ganttSourceObj.getDynamicObjectCollection("highlightgroupentry");
        for (DynamicObject highLightDyn : highLightEntry) {
            String highLightField = highLightDyn.getString("entryhighlightgroupflag");
            addField(context, fieldSet, highLightField);
        }
        if (existTreeEntityMap.containsKey(entityName)) {
            addField(context, fieldSet, existTreeEntityMap.get(entityName));
        }
        String addFieldStr = ganttSourceObj.getString("addfieldstr_tag");
        // The cheap substring test avoids parsing the extra-field JSON when the entity is not
        // mentioned in it.
        if (StringUtils.isNotBlank(addFieldStr) && addFieldStr.contains(entityName)) {
            Map<String, String> addFieldMap = (Map) SerializationUtils.fromJsonString(addFieldStr, Map.class);
            addField(context, fieldSet, addFieldMap.get(entityName));
        }
        // Loads the custom label sources for the task entity into the context each time, so their
        // content fields can be added below.
        putCustomGanttSource(context, taskEntityNumber, null);
        Map<Long, DynamicObject> customGanttSourceMap = context.getCustomGanttSourceMap();
        for (DynamicObject customGanttSource : customGanttSourceMap.values()) {
            DynamicObjectCollection entryColl = customGanttSource.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDyn : entryColl) {
                DynamicObjectCollection subEntryColl = entryDyn.getDynamicObjectCollection("subentryentity");
                for (DynamicObject crossCotent : subEntryColl) {
                    String content = crossCotent.getString("fieldcontentdesc");
                    addField(context, fieldSet, content);
                }
            }
        }
        DecoratorFactoryBuilder.entityFieldDecorator(entityName, context, fieldSet);
        PluginProxy<GanttExtendInterface> pluginProxy = PluginProxy.create(getDefaultExtendImpl(), GanttExtendInterface.class, "BAMP_MPDM_GANTT_EXT");
        pluginProxy.callAfter(ext -> {
            GanttExtendInterface extend = (GanttExtendInterface) ext;
            if ((extend instanceof GanttExtendDefaultImpl) || (kd.bos.util.CollectionUtils.isNotEmpty(extend.getBillFormTag()) && extend.getBillFormTag().contains(context.getBillFormId()))) {
                extend.addEntityField(entityName, context, fieldSet);
            }
            return null;
        });
        return String.join(",", fieldSet);
    }

    /**
     * Adds the top-level property of each comma-separated field path. For example, with entry tag
     * "entryentity", "entryentity.material.name" becomes "material.name" and then "material".
     * Blank input adds nothing.
     */
    private static void addField(GanttBuildContext context, Set<String> fieldSet, String fieldStr) {
        List<String> entryTagList = context.getEntryTagList();
        if (StringUtils.isNotBlank(fieldStr)) {
            String[] fields = fieldStr.split(",");
            for (String field : fields) {
                // strip the entry prefix, then keep only the top-level property
                for (String entryTag : entryTagList) {
                    if (field.contains(entryTag)) {
                        field = field.substring(entryTag.length() + 1, field.length());
                        break;
                    }
                }
                // Only the first segment goes in, since loading a reference loads the whole
                // referenced object.
                String[] split = field.split("\\.");
                fieldSet.add(split[0]);
            }
        }
    }

    /**
     * Splits a list into consecutive chunks of at most splitSize, for example 5 items with size 2
     * give [[a,b],[c,d],[e]]. An empty list gives an empty result; a null list or a size below 1
     * gives null.
     */
    public static <T> List<List<T>> spliceArrays(List<T> datas, int splitSize) {
        if (datas == null || splitSize < 1) {
            return null;
        }
        int totalSize = datas.size();
        int count = totalSize % splitSize == 0 ? totalSize / splitSize : (totalSize / splitSize) + 1;
        List<List<T>> rows = new ArrayList<>(16);
        for (int i = 0; i < count; i++) {
            int index = i * splitSize;
            List<T> cols = new ArrayList<>(16);
            int j = 0;
            while (j < splitSize && index < totalSize) {
                cols.add(datas.get(index));
                j++;
                index++;
            }
            rows.add(cols);
        }
        return rows;
    }

    /**
     * Returns midnight at the start of the year containing timeStamp, as seen in the given time
     * zone.
     */
    public static Long getYearStartTime(Long timeStamp, String timeZone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone(timeZone));
        calendar.setTimeInMillis(timeStamp.longValue());
        calendar.add(Calendar.YEAR, 0);
        calendar.add(Calendar.DAY_OF_MONTH, 0);
        calendar.add(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return Long.valueOf(calendar.getTimeInMillis());
    }

    /**
     * Returns the last millisecond of the year containing timeStamp in the given zone. After
     * clear, setting the year gives the first day of that year; the clock fields are then set to
     * 23:59:59.999.
     */
    public static Long getYearEndTime(Long timeStamp, String timeZone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone(timeZone));
        calendar.setTimeInMillis(timeStamp.longValue());
        int year = calendar.get(Calendar.YEAR);
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        // Field 6 of java.util.Calendar is day-of-year. Rolling it back by one from the first day
        // wraps to the last day without changing the year.
        calendar.roll(6, -1);
        return Long.valueOf(calendar.getTimeInMillis());
    }

    /**
     * Adds vertical date lines for each shown line setting. Type "1" marks today, "0" marks the
     * scheme start, and "2", "3" and "4" mark years, months or weeks. For those three, either only
     * the current period or every period between start and end is marked; other types add nothing.
     * Times use the JVM default zone.
     */
    public static void getDateLine(List<GanttYLinesModel> yLines, GanttViewSchemModel mGanttViewSchemModel, DynamicObjectCollection datalineset, Long end, Long start) {
        for (DynamicObject date_line : datalineset) {
            boolean isshow = date_line.getBoolean("isshow");
            if (isshow) {
                String datalinetype = date_line.getString("datalinetype");
                String lineshape = date_line.getString("lineshape");
                String linecolorvalue = date_line.getString("linecolorvalue");
                boolean isShowCurrent = date_line.getBoolean("isshowcurrent");
                GanttYLinesModel currdateLine = new GanttYLinesModel();
                currdateLine.setColor(linecolorvalue);
                currdateLine.setType(GanttLineTypeEnum.getNameByValue(lineshape));
                currdateLine.setWidth(GanttLineTypeEnum.getWidthByValue(lineshape));
                currdateLine.setDatelinetype(datalinetype);
                if ("1".equals(datalinetype)) {
                    currdateLine.setTime(getCurrZeroTime(Long.valueOf(System.currentTimeMillis())));
                    yLines.add(currdateLine);
                } else if ("0".equals(datalinetype)) {
                    // The scheme-start line is added only when a start is set.
                    if (mGanttViewSchemModel.getStart() != null) {
                        currdateLine.setTime(getCurrZeroTime(mGanttViewSchemModel.getStart()));
                        yLines.add(currdateLine);
                    }
                } else if ("2".equals(datalinetype)) {
                    if (isShowCurrent) {
                        Calendar currCal = Calendar.getInstance();
                        int currentYear = currCal.get(Calendar.YEAR);
                        currCal.clear();
                        currCal.set(Calendar.YEAR, currentYear);
                        currdateLine.setTime(getCurrZeroTime(currCal));
                        yLines.add(currdateLine);
                    } else {
                        getEveryDateLine(yLines, end, start, currdateLine, Calendar.YEAR);
                    }
                } else if ("3".equals(datalinetype)) {
                    if (isShowCurrent) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.MONTH, 0);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        currdateLine.setTime(getCurrZeroTime(calendar));
                        yLines.add(currdateLine);
                    } else {
                        getEveryDateLine(yLines, end, start, currdateLine, Calendar.MONTH);
                    }
                } else if ("4".equals(datalinetype)) {
                    if (isShowCurrent) {
                        Calendar calendar = Calendar.getInstance();
                        // Moves to the Sunday of the current week as the default locale defines
                        // weeks.
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                        currdateLine.setTime(getCurrZeroTime(calendar));
                        yLines.add(currdateLine);
                    } else {
                        getEveryDateLine(yLines, end, start, currdateLine, Calendar.WEEK_OF_YEAR);
                    }
                }
            }
        }
    }

    /**
     * Adds one copy of the template line at each period boundary from the period containing start
     * up to, but excluding, end. For example, with MONTH and a start in the middle of a month, the
     * first line falls on the first day of that month.
     */
    public static void getEveryDateLine(List<GanttYLinesModel> yLines, Long end, Long start, GanttYLinesModel currdateLine, int calendarType) {
        List<Long> timeList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start.longValue());
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
        calendar.clear();
        calendar.set(Calendar.YEAR, currentYear);
        if (calendarType == Calendar.MONTH) {
            calendar.set(Calendar.MONTH, currentMonth);
        }
        if (calendarType == Calendar.WEEK_OF_YEAR) {
            calendar.set(Calendar.WEEK_OF_YEAR, weekOfYear);
        }
        // The calendar is first aligned to the start of the year, month or week containing start,
        // so the first line may fall before start itself.
        while (getCurrZeroTime(calendar).longValue() < end.longValue()) {
            Long timeime = getCurrZeroTime(calendar);
            timeList.add(timeime);
            calendar.add(calendarType, 1);
        }
        for (Long timeime : timeList) {
            try {
                // Each line is a bean copy of the template with its own time; a copy that fails is
                // logged and skipped, and the rest still go in.
                GanttYLinesModel cloneBean = (GanttYLinesModel) BeanUtils.cloneBean(currdateLine);
                cloneBean.setTime(timeime);
                yLines.add(cloneBean);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Truncates a timestamp to midnight of its day in the JVM default zone.
     */
    public static Long getCurrZeroTime(Long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now.longValue());
        return getCurrZeroTime(calendar);
    }

    /**
     * Sets the given calendar to midnight of its day in place and returns that time, so the
     * caller's calendar is changed.
     */
    public static Long getCurrZeroTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return Long.valueOf(calendar.getTimeInMillis());
    }

    /**
     * Picks the entityselect row for the view. A single row is returned whatever its id; otherwise
     * the row whose id matches, falling back to the first row. Expects at least one row.
     */
    public static DynamicObject getDataModelEntity(DynamicObject mGanttSourceObj, String dataModelType) {
        String ganttEntityId;
        DynamicObjectCollection entitySelectColl = mGanttSourceObj.getDynamicObjectCollection("entityselect");
        if (entitySelectColl.size() == 1) {
            return (DynamicObject) entitySelectColl.get(0);
        }
        for (DynamicObject dynamicObject : entitySelectColl) {
            ganttEntityId = dynamicObject.getString("id");
            if (StringUtils.equals(ganttEntityId, dataModelType)) {
                return dynamicObject;
            }
        }
        return (DynamicObject) entitySelectColl.get(0);
    }

    public static String getTaskEntityNumber(DynamicObject mGanttSourceObj) {
        return mGanttSourceObj.getString("taskentity.number");
    }

    /**
     * Collects the ancestors of the task entity through the relations, at most 20 steps. The stack
     * top is the highest ancestor, for example task to wbs to project pushes wbs then project, so
     * pop gives project first.
     */
    public static Stack<String> getPatchTreeList(GanttBuildContext context) {
        DynamicObject dataModelEntity = context.getDataModelEntity();
        DynamicObject mGanttSourceObj = context.getmGanttSourceObj();
        DynamicObjectCollection relationColl = dataModelEntity.getDynamicObjectCollection("entityrelation");
        String entityNumber = getTaskEntityNumber(mGanttSourceObj);
        Stack<String> stack = new Stack<>();
        int num = 0;
        // walk up the entity relations, bounded to guard against cycles
        while (StringUtils.isNotBlank(entityNumber) && num < 20) {
            entityNumber = getUpEntity(relationColl, entityNumber);
            if (StringUtils.isNotBlank(entityNumber)) {
                stack.push(entityNumber);
            }
            num++;
        }
        return stack;
    }

    /**
     * Returns the upper entity of the first relation for the entity, or null when there is none; a
     * null ends the walk in getPatchTreeList.
     */
    public static String getUpEntity(DynamicObjectCollection relationColl, String entityNumber) {
        for (DynamicObject dynamicObject : relationColl) {
            String rentityNumber = dynamicObject.getString("rentity.number");
            if (StringUtils.equals(rentityNumber, entityNumber)) {
                String upEntityNumber = dynamicObject.getString("ruplevelentity.number");
                return upEntityNumber;
            }
        }
        return null;
    }

    /**
     * Returns the link field of the first relation of the task entity, or null.
     */
    public static String getTaskUpFlag(GanttBuildContext context) {
        DynamicObject dataModelEntity = context.getDataModelEntity();
        String taskEntityNumber = getTaskEntityNumber(context.getmGanttSourceObj());
        DynamicObjectCollection relationColl = dataModelEntity.getDynamicObjectCollection("entityrelation");
        for (DynamicObject dynamicObject : relationColl) {
            String rentityNumber = dynamicObject.getString("rentity.number");
            if (StringUtils.equals(rentityNumber, taskEntityNumber)) {
                String flag = dynamicObject.getString("rentityflag");
                return flag;
            }
        }
        return null;
    }

    /**
     * Reads the serialized filter map cached for the page and returns the "value" of the entry
     * keyed by filterField or by filterField without ".id". For example, "org.id" matches a key
     * "org". Returns null when neither key is present.
     */
    public static Object getFilterValue(String filterField, String pageId) {
        String fieldNoId = filterField.replace(".id", "");
        String filtersStr = (String) GanttBigObjectCache.get(pageId, "filterStr");
        Map<String, Map> filterMap = (Map) SerializationUtils.fromJsonString(filtersStr, Map.class);
        for (Map.Entry<String, Map> m : filterMap.entrySet()) {
            if (m.getKey().equals(filterField) || m.getKey().equals(fieldNoId)) {
                Map<String, Object> mm = m.getValue();
                Object value = mm.get("value");
                return value;
            }
        }
        return null;
    }

    /**
     * Rebuilds and resends the chart for every data model type on the page, keeping scroll
     * position, selection and collapsed rows.
     */
    public static void ganttRefresh(IFormView view) {
        List<String> dataModelTypeList = GanttDataUtils.getDataModelTypeList(view.getPageId());
        Map<String, String> modelTypeToCtrlMap = GanttDataUtils.getModelTypeToCtrlMap(view.getPageId());
        for (String dataModelType : dataModelTypeList) {
            // The build context must already be cached for each type, since it is reused rather
            // than rebuilt.
            GanttBuildContext ganttBuildContext = (GanttBuildContext) GanttCacheUtils.getCacheBigObjectWithDataModel(view.getPageCache(), dataModelType, "ganttBuildContext");
            ganttBuildContext.setGanttRefresh(true);
            ganttBuildContext.getCustomDataMap().clear();
            ganttBuildContext.getCustomGanttSourceMap().clear();
            GanttViewSchemModel schemModel = ganttBuildContext.getSchemModel();
            GanttPageShowModel pageShowSet = GanttUserConfigUtils.getPageShowSet((ListView) view);
            // User page-show settings are copied onto the scheme before building, so the new model
            // reflects them.
            GanttDataUtils.copyProperties(schemModel, pageShowSet);
            ganttBuildContext.setSchemModel(schemModel);
            AbstractGanttModelBuild build = new GanttModelStandardBuild();
            GanttModelBuilder builder = new GanttModelBuilder(build);
            GanttGlobalModel model = builder.packaging(ganttBuildContext);
            Map<String, Object> pageDataMap = model.getPageData();
            Map<String, Object> toDoMap = model.getTodo();
            dealSelectAndExpand("pageData", ganttBuildContext, pageDataMap, view, dataModelType);
            dealSelectAndExpand("todo", ganttBuildContext, toDoMap, view, dataModelType);
            ganttBuildContext.getmGanttViewSchemModel().setGanttNums(dataModelTypeList.size());
            setShowSet(model, view);
            model.setPageData(pageDataMap);
            model.setTodo(toDoMap);
            // Tells the front end to keep its current position instead of jumping back to the top.
            model.setStayInPlace(true);
            GanttCacheUtils.cacheBigObjectWithDataModel(view.getPageCache(), dataModelType, "model", model);
            GanttCacheUtils.cacheBigObjectWithDataModel(view.getPageCache(), dataModelType, "viewSchem", model.getViewSchem());
            // Each data model type has its own custom control, found through the page's
            // type-to-control map.
            String ganttCtl = modelTypeToCtrlMap.get(dataModelType);
            CustomControl custCtl = (CustomControl) view.getControl(ganttCtl);
            custCtl.setData(model);
        }
    }

    public static void dealSelectAndExpand(String ganttType, GanttBuildContext ganttBuildContext, Map<String, Object> pageDataMap, IFormView view, String dataModelType) {
        String unExpandKey = "unExpandIds";
        String selectKey = "selectDataListId";
        String cacheKey = "dataList";
        if (StringUtils.equals(ganttType, "todo")) {
            unExpandKey = "toDoUnExpandIds";
            selectKey = "toDoSelectDataListId";
            cacheKey = "toDoDataList";
        }
        List<String> selectIds = (List) GanttCacheUtils.getCacheBigObjectWithDataModel(view.getPageCache(), dataModelType, selectKey);
        List<String> unExpandIds = (List) GanttCacheUtils.getCacheBigObjectWithDataModel(view.getPageCache(), dataModelType, unExpandKey);
        Object dataListObj = pageDataMap.get("dataList");
        if (dataListObj == null) {
            return;
        }
        List<GanttRowDataModel> dataList = (List) dataListObj;
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        int i = 0;
        while (i < dataList.size()) {
            GanttRowDataModel ganttRowDataModel = dataList.get(i);
            String objId = ganttRowDataModel.getObjId();
            // A collapsed row loses its children and, through deleteChildNodes, all deeper
            // descendants from the shown list. Selected descendants are still marked selected so
            // the selection survives when the row is expanded again.
            if (!CollectionUtils.isEmpty(unExpandIds) && unExpandIds.contains(objId)) {
                ganttRowDataModel.setIsExpand(false);
                dataList.removeAll(ganttRowDataModel.getChildNodes());
                for (GanttRowDataModel childNode : ganttRowDataModel.getChildNodes()) {
                    if (!CollectionUtils.isEmpty(selectIds) && selectIds.contains(childNode.getObjId())) {
                        childNode.setIsSelect(true);
                    }
                }
                deleteChildNodes(ganttRowDataModel.getChildNodes(), dataList, selectIds);
            }
            if (!CollectionUtils.isEmpty(selectIds) && selectIds.contains(objId)) {
                ganttRowDataModel.setIsSelect(true);
            }
            i++;
        }
        // Text rows are removed before paging, so they are not counted against the page size.
        dataList.removeIf(x -> {
            return StringUtils.equals(x.getRowType(), GanttRowTypeEnum.TEXT.getValue());
        });
        List<GanttTaskModel> taskDataList = (List) pageDataMap.get("taskDataList");
        ganttBuildContext.getPreModel().setIsExpand(true);
        Map<String, Object> stringObjectMap = GanttDealDataUtils.dealData(dataList, taskDataList, ganttBuildContext, GanttAreaTypeEnum.getByValue(ganttType));
        String endIndexString = GanttCacheUtils.getCacheWithDataModel(view.getPageCache(), dataModelType, "treeIndex");
        if (StringUtils.isBlank(endIndexString)) {
            endIndexString = "0";
        }
        // Shows 100 rows past the last cached index, for example a cached treeIndex of "200" gives
        // 300.
        int endIndex = 100 + Integer.parseInt(endIndexString);
        getNextPageData(ganttBuildContext, dataList, taskDataList, (Map) stringObjectMap.get("dataListMap"), 0, endIndex, true);
        pageDataMap.put("dataList", dataList);
        pageDataMap.put("taskDataList", taskDataList);
        pageDataMap.put("hasNext", ganttBuildContext.getHasNext());
        pageDataMap.putAll(stringObjectMap);
    }

    /**
     * Keeps rows from startIndex up to endIndex and drops task bars whose group row is not kept.
     * It sets hasNext, writes totalRow into dataListMap and caches endIndex as the new treeIndex.
     */
    public static void getNextPageData(GanttBuildContext context, List<GanttRowDataModel> rowDatas, List<GanttTaskModel> taskDatas, Map<String, Object> dataListMap, int startIndex, int endIndex, boolean hasForntData) {
        long count = rowDatas.stream().filter(x -> {
            return !StringUtils.equals(x.getRowType(), GanttRowTypeEnum.TEXT.getValue());
        }).count();
        context.setHasNext(false);
        IPageCache pageCache = GanttCacheUtils.getPageCacheByPageId(context.getPageId());
        // endIndex below the count of non-text rows means more rows remain. Since that count never
        // exceeds the list size, endIndex stays within range for subList.
        if (endIndex < count) {
            context.setHasNext(true);
        } else {
            if (!hasForntData) {
                List<GanttRowDataModel> forntRowList = (List) GanttCacheUtils.getCacheBigObjectWithDataModel(pageCache, context.getDataModelType(), "forntDataList");
                if (!CollectionUtils.isEmpty(forntRowList)) {
                    rowDatas.addAll(forntRowList);
                }
            }
            // On the last page, front rows cached for the view are appended unless the caller
            // already has them, and the page extends to the end of the list. For example, 250 rows
            // with endIndex 300 give endIndex 250.
            endIndex = rowDatas.size();
        }
        List<GanttRowDataModel> rowDatasList = new ArrayList<>(rowDatas.size());
        rowDatasList.addAll(rowDatas);
        rowDatasList = rowDatasList.subList(0, endIndex);
        Set<String> allRowIdSet = (Set) rowDatasList.stream().map(x -> {
            return x.getId();
        }).collect(Collectors.toSet());
        Set<String> rowIdSet = allRowIdSet;
        // allRowIdSet always covers rows from 0, while pageRowIdSet covers only the requested
        // slice when startIndex is above 0.
        if (startIndex != 0) {
            rowDatasList = rowDatasList.subList(startIndex, endIndex);
            rowIdSet = (Set) rowDatasList.stream().map(x -> {
                return x.getId();
            }).collect(Collectors.toSet());
        }
        Set<String> pageRowIdSet = rowIdSet;
        rowDatas.clear();
        rowDatas.addAll(rowDatasList);
        taskDatas.removeIf(x -> {
            return !pageRowIdSet.contains(x.getGroupId());
        });
        int totalRow = 0;
        // totalRow sums the row counts of every row from the top through endIndex, not just the
        // requested slice.
        for (Map.Entry<String, Object> dataListEntry : dataListMap.entrySet()) {
            String rowId = dataListEntry.getKey();
            if (allRowIdSet.contains(rowId)) {
                totalRow += ((GanttRowNumModel) dataListEntry.getValue()).getRowCount();
            }
        }
        dataListMap.put("totalRow", Integer.valueOf(totalRow));
        GanttCacheUtils.cacheWithDataModel(pageCache, context.getDataModelType(), "treeIndex", Integer.toString(endIndex));
    }

    /**
     * Recursively removes every deeper level of descendants from the shown list, marking selected
     * ones as it goes. The children of the first level are removed by the caller.
     */
    private static void deleteChildNodes(List<GanttRowDataModel> rowDataModels, List<GanttRowDataModel> showList, List<String> selectIds) {
        for (int i = 0; i < rowDataModels.size(); i++) {
            GanttRowDataModel ganttRowDataModel = rowDataModels.get(i);
            if (ganttRowDataModel.getChildNodes() != null && ganttRowDataModel.getChildNodes().size() > 0) {
                showList.removeAll(ganttRowDataModel.getChildNodes());
                for (GanttRowDataModel childNode : ganttRowDataModel.getChildNodes()) {
                    if (!CollectionUtils.isEmpty(selectIds) && selectIds.contains(childNode.getObjId())) {
                        childNode.setIsSelect(true);
                    }
                }
                deleteChildNodes(ganttRowDataModel.getChildNodes(), showList, selectIds);
            }
        }
    }

    /**
     * Stores in the context's cycle model what later build steps look up per entity: decorator
     * classes, menus, editable set, the task link field, and per-bar date fields and move rules.
     */
    public static void fillCycleModel(GanttBuildContext context, Map<String, DynamicObject[]> treeData) {
        GanttBuildCycleModel cycleModel = context.getCycleModel();
        for (String entityKey : treeData.keySet()) {
            List<String> decoratorResourceClasses = DecoratorFactoryBuilder.getDecoratorResourceClass(entityKey);
            List<String> decoratorGroupClass = DecoratorFactoryBuilder.getDecoratorGroupClass(entityKey);
            if (!CollectionUtils.isEmpty(decoratorResourceClasses)) {
                cycleModel.getResourceDecoratorClassMap().put(entityKey, decoratorResourceClasses);
            }
            if (!CollectionUtils.isEmpty(decoratorGroupClass)) {
                cycleModel.getGroupDecoratorClassMap().put(entityKey, decoratorGroupClass);
            }
        }
        String taskEntityName = getTaskEntityNumber(context.getmGanttSourceObj());
        List<String> taskDecoratorClass = DecoratorFactoryBuilder.getTaskDecoratorClass(taskEntityName, context.getBillFormId());
        if (!CollectionUtils.isEmpty(taskDecoratorClass)) {
            // Task decorators are keyed by bill form id followed directly by the task entity
            // number.
            cycleModel.getTaskDecoratorClassMap().put(context.getBillFormId().concat(taskEntityName), taskDecoratorClass);
        }
        cycleModel.setResourceMenusMap(GanttMenusSingleton.getSingleInstance().getMenusMap());
        cycleModel.setResourceEditSet(GanttResourceEditSingleton.getSingleInstance().getEditAbleSet());
        cycleModel.setTaskMenusMap(GanttTaskMenusSingleton.getSingleInstance().getMenusMap());
        cycleModel.setTaskUpFlag(getTaskUpFlag(context));
        GanttViewSchemModel schemModel = context.getmGanttViewSchemModel();
        Map<String, GanttCrossModel> ganttCrossModels = schemModel.getCorssSet();
        DynamicObject mGanttSourceObj = context.getmGanttSourceObj();
        for (Map.Entry<String, GanttCrossModel> entry : ganttCrossModels.entrySet()) {
            GanttCrossModel ganttCrossModel = ganttCrossModels.get(entry.getKey());
            String crossObj = ganttCrossModel.getCrossObjType();
            String crossType = ganttCrossModel.getCrossType();
            // For bars with date fields, the original names and a converted copy are both kept,
            // along with the entry name that changeTimes returns for the copy.
            String[] times = getTimeFieldDataSource(crossObj, crossType, mGanttSourceObj);
            if (times.length > 0) {
                String[] copyTimes = (String[]) times.clone();
                String entryName = GanttDataUtils.changeTimes(copyTimes);
                cycleModel.getGanttBarTimeMap().put(entry.getKey(), copyTimes);
                cycleModel.getGanttBarTimeEntryMap().put(entry.getKey(), entryName);
                cycleModel.getGanttBarOrginTimeMap().put(entry.getKey(), times);
            }
            // The move rule is stored even when it is null, so every bar id has an entry.
            DynamicObject barMoveProp = getBarMoveProp(crossObj, crossType, context);
            cycleModel.getBarMovePropMap().put(entry.getKey(), barMoveProp);
        }
    }

    /**
     * Loads every custom label source defined for the task entity and adds them to the context,
     * keyed by dataid. A later record with the same dataid replaces an earlier one, and entries
     * already in the context with other keys are kept.
     */
    public static void putCustomGanttSource(GanttBuildContext context, String taskEntityName, DynamicObject[] tasks) {
        QFilter qFilter = new QFilter("taskentity", "=", taskEntityName);
        DynamicObject[] customGanttSources = BusinessDataServiceHelper.load("msplan_custom_ganttsource", "dataid, crossobj, crosstype, contentlocation, contenttype, concatflag, fieldcontent, fieldcontentdesc, lblformat, lbltype, contentnote, customimpl", qFilter.toArray());
        Map<Long, DynamicObject> customGanttSourceMap = new HashMap<>(customGanttSources.length);
        for (DynamicObject customGanttSource : customGanttSources) {
            customGanttSourceMap.put(Long.valueOf(customGanttSource.getLong("dataid")), customGanttSource);
        }
        context.getCustomGanttSourceMap().putAll(customGanttSourceMap);
    }

    /**
     * Copies the user's page-show settings onto the model's view scheme and applies saved column
     * widths. Widths are keyed by column index as text, so "0" sets the first column; columns
     * without a saved width keep theirs.
     */
    public static void setShowSet(GanttGlobalModel model, IFormView view) {
        GanttPageShowModel pageShowSet = GanttUserConfigUtils.getPageShowSet((ListView) view);
        GanttViewSchemModel viewSchem = model.getViewSchem();
        GanttDataUtils.copyProperties(viewSchem, pageShowSet);
        Map<String, Integer> columsWidth = GanttUserConfigUtils.getColumsWidth((ListView) view);
        if (Objects.nonNull(columsWidth)) {
            List<GanttColModel> columns = model.getColumns();
            for (int i = 0; i < columns.size(); i++) {
                Integer width = columsWidth.get(Integer.toString(i));
                if (Objects.nonNull(width)) {
                    columns.get(i).setColWidth(width);
                }
            }
        }
        model.setViewSchem(viewSchem);
    }

    /**
     * Reads a display switch from the page cache. A missing or blank value means shown; any other
     * value is parsed with Boolean.parseBoolean, so anything but "true" in any letter case hides
     * the filter.
     */
    public static boolean displaySchemeFilter(String pageId, String filterName) {
        String display = SessionManager.getCurrent().getPageCache(pageId).get(filterName);
        if (StringUtils.isNotBlank(display)) {
            return Boolean.parseBoolean(display);
        }
        return true;
    }

    /**
     * Parses the form's "filterColumn" parameter as a JSON list of column settings, or returns
     * null when it is absent or blank.
     */
    public static List<GanttFilterParamModel> getGanttFilterParamModels(IFormView view) {
        String customParam = (String) view.getFormShowParameter().getCustomParam("filterColumn");
        if (StringUtils.isNotBlank(customParam)) {
            return SerializationUtils.fromJsonStringToList(customParam, GanttFilterParamModel.class);
        }
        return null;
    }

    /**
     * Task components and decorators wrapping them both count as tasks.
     */
    public static boolean isTaskComponent(AbstractGanttComponent component) {
        if ((component instanceof TaskComponent) || (component instanceof AbstractGanttDecorator)) {
            return true;
        }
        return false;
    }

    /**
     * Group components and group decorators both count as groups.
     */
    public static boolean isGroupComponent(AbstractGanttComponent component) {
        if ((component instanceof GroupComponent) || (component instanceof AbstractGroupDecorator)) {
            return true;
        }
        return false;
    }

    /**
     * Keeps one default extension instance per thread under a fixed key, so all plugin calls in a
     * request share it.
     */
    public static GanttExtendInterface getDefaultExtendImpl() {
        return (GanttExtendInterface) ThreadCache.get("ganttdefaultextend", () -> {
            return new GanttExtendDefaultImpl();
        });
    }
}
