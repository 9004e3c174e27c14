/*
 * Checks replacement plans when they are submitted and adds error messages through addErrorMessage
 * instead of throwing. validate reads the advanced-mode flag and the ratio-sum parameter once per
 * call. For each plan it runs mainEntryVal over the main-material rows. In advanced mode it then
 * applies more per-row rules to those same rows; in normal mode it runs repEntryVal over the
 * replacement rows. Both entry checks fill the same priority-keyed maps: mainMap holds each
 * priority's material, auxiliary and version keys for the duplicate checks, and replaceRadioMap
 * holds one ratio per priority for the final sum-to-100 check.
 */
package kd.bd.mpdm.opplugin.bombasedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.bombasedata.ReplaceUpdateBomUtils;
import kd.bd.mpdm.common.utils.PdmParamSetHelper;
import kd.bd.sbd.business.pdm.service.MFTBomValidateBusiness;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 替代方案提交校验
 */
public class ReplacePlanValidator extends AbstractValidator {
    /**
     * Resource project name passed to ResManager.loadKDString for each localized message in this
     * validator.
     */
    public static final String APPPARAM = "bd-mpdm-opplugin";
    /**
     * Target for the sum of per-priority replacement ratios. The sum is compared with compareTo,
     * so scale does not matter and 100.00 matches.
     */
    public static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

    /**
     * Only the "submit" operation key is checked; any other key returns at once. Each plan is
     * checked on its own. A continue ends the checks for that plan once a stage has failed, so
     * later stages only see plans that passed the earlier ones.
     */
    @Override
    public void validate(){
        String operate = this.getOperateKey();
        if(!"submit".equals(operate)){
            return;
        }
        ExtendedDataEntity[] objs = this.getDataEntities();
        // Read once and shared by all plans in this call. It picks the branch below and the
        // message variants that mainEntryVal chooses.
        boolean isAdvanceRep = ReplaceUpdateBomUtils.isAdvanceRep();
        // When the parameter is false, the sum-to-100 check at the end is skipped for every plan.
        boolean isValRatio = isValidRatioParam();
        for(ExtendedDataEntity obj : objs){
            DynamicObject dObject = obj.getDataEntity();
            String number = dObject.getString("number");
            DynamicObject createOrgObj = dObject.getDynamicObject("createorg");
            String replacestra = dObject.getString("replacestra");
            // 非高级模式时，校验是否录入了按比例替代数据
            if(!isAdvanceRep && dObject.getBoolean("byratio") && !("1002".equals(replacestra) && "A".equals(dObject.getString("replacemethod")))){
                this.addErrorMessage(obj, String.format(ResManager.loadKDString("替代策略为“混用替代”且替代方式为“替代”时，才允许勾选“按比例替代”，请调整。",
                    "ReplacePlanValidator_60", APPPARAM), number));
                continue;
            }
            // 校验主物料、替代物料分录数据
            DynamicObjectCollection mainEntry =  dObject.getDynamicObjectCollection("mainmaterentry");
            DynamicObjectCollection repEntry =  dObject.getDynamicObjectCollection("repmaterentry");
            // count receives the number of flagged replace rows reported by mainEntryVal, and
            // later by repEntryVal. hasError uses -1 for failure and 0 for success.
            int count = 0;
            int hasError = 0; // 是否有校验不通过
            int[] prioritys = new int[100];
            // Filled by mainEntryVal and, in normal mode, also by repEntryVal. The duplicate and
            // cross-priority checks therefore cover both entries together.
            Map<Integer, Set<String>> mainMap = new HashMap<>(16); // key:主物料/替代物料优先级，value: 物料、辅助属性、BOM版本
            Map<Integer, Integer> mainPriorityMap = new HashMap<>(16); // 普通模式 key:行号，value:优先级；高级模式 key:优先级，value:替代主料数
            int mainSize = mainEntry.size();
            // Holds the first ratio seen for each priority. Later rows at the same priority must
            // match it, so the final sum counts each priority once.
            Map<Integer, BigDecimal> replaceRadioMap = new HashMap<>(16); // key:主物料/替代物料优先级，value: 替代比例
            // 高级模式取优先级最小值。
            int minPriority = isAdvanceRep ? getMinPriority(mainEntry) : 0;
            Set<Long> bomMaterialIdSet = new HashSet<>(16);
            //校验主物料
            Map<String, Integer> mainValMap = mainEntryVal(obj, createOrgObj, mainEntry, mainPriorityMap, mainMap, number, replaceRadioMap, minPriority, bomMaterialIdSet);
            count = mainValMap.get("count");
            hasError = mainValMap.get("hasError");
            if(hasError == -1){
                continue;
            }
            if(isAdvanceRep){
                // Advanced mode keeps all material rows in the main entry, so any replacement row
                // fails the plan.
                if(repEntry != null && !repEntry.isEmpty()){
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("高级替代模式下，不允许录入替代物料分录数据。",
                        "ReplacePlanValidator_72", APPPARAM), number));
                    continue;
                }
                int size = mainEntry.size();
                Set<Long> materialIdSet = new HashSet<>(16);
                Set<String> currentMatVerAuxStrSet = new HashSet<>(16);
                Set<Boolean> entryByRatioSet = new HashSet<>(16);
                int minPriorityByA = -1;
                // The loop stops at the first failing rule, so at most one message per plan comes
                // from this loop.
                for(int i = 0;i < size; i++){
                    DynamicObject dynamicObject = mainEntry.get(i);
                    Integer priority = dynamicObject.getInt("priority");
                    String entryreplacemethod = dynamicObject.getString("entryreplacemethod");
                    // 同一优先级只能有一行替代主料
                    Integer isReplaceCount = mainPriorityMap.get(priority);
                    if(isReplaceCount != null && isReplaceCount > 1){
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("优先级为“%1$s”的物料存在多行“替代主料”，请修改。",
                            "ReplacePlanValidator_59", APPPARAM), priority), number));
                        hasError = -1;
                        break;
                    }
                    // 组合替代分类为主料配套的物料，优先级的主料必须有替代主料。
                    if(((isReplaceCount == null) || isReplaceCount.equals(0))
                            && "A".equals(dynamicObject.getString("grouprepclass"))){
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("第“%1$s”行的组合替代分类为“主料配套”，优先级为“%2$s”的物料不存在“替代主料”，请修改。",
                            "ReplacePlanValidator_62", APPPARAM), i + 1, priority), number));
                        hasError = -1;
                        break;
                    }
                    // 取代校验低于上一行的优先级
                    if("A".equals(entryreplacemethod)){
                        minPriorityByA = priority;
                    } else if(minPriorityByA >= 0 && priority > minPriorityByA){
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("第“%1$s”行的替代方式为“取代”，不能低于优先级为“%2$s”的“替代”，请修改。",
                            "ReplacePlanValidator_84", APPPARAM), i + 1, minPriorityByA), number));
                        hasError = -1;
                        break;
                    }
                    // 校验按比例替代
                    if(dynamicObject.getBoolean("entrybyratio") && !("1002".equals(dObject.getString("replacestra")) && "A".equals(dynamicObject.getString("entryreplacemethod")))){
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("第“%1$s”行物料，替代策略为“混用替代”且替代方式为“替代”时，才允许勾选“按比例替代”，请调整。",
                            "ReplacePlanValidator_61", APPPARAM), i + 1), number));
                        hasError = -1;
                        break;
                    }
                    // 收集最小优先级的物料信息
                    if(priority == minPriority){
                        materialIdSet.add(getMaterialId(dynamicObject));
                        currentMatVerAuxStrSet.add(getMaxVerAuxStr(dynamicObject));
                    }
                    // 取代时才允许勾选按量取代
                    if(!"B".equals(dynamicObject.getString("entryreplacemethod"))
                            && dynamicObject.getBoolean("repbynum")){
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("第“%1$s”行物料，替代方式为“取代”时，才允许勾选“按量取代”，请调整。",
                            "ReplacePlanValidator_65", APPPARAM), i + 1), number));
                        hasError = -1;
                        break;
                    }
                    // 齐套替代分类为标杆齐套时，替代策略必须为混用替代
                    if("B".equals(dynamicObject.getString("kittingrepclass")) && !"1002".equals(replacestra)){
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("第“%1$s”行物料，齐套替代分类为“标杆齐套”时，替代策略必须为“混用替代”，请调整。",
                            "ReplacePlanValidator_74", APPPARAM), i + 1), number));
                        hasError = -1;
                        break;
                    }
                    // 替代策略不为混用替代时，齐套替代分类必须为无齐套
                    if(!"1002".equals(replacestra) && !"A".equals(dynamicObject.getString("kittingrepclass"))){
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("第“%1$s”行物料，替代策略不为“混用替代”时，齐套替代分类必须为“无齐套”，请调整。",
                            "ReplacePlanValidator_75", APPPARAM), i + 1), number));
                        hasError = -1;
                        break;
                    }
                    // 按量取代校验
                    if(dynamicObject.getBoolean("repbynum")){
                        // 按量取代时，组合替代分类必须为主料配套
                        if(!"A".equals(dynamicObject.getString("grouprepclass"))){
                            this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("第“%1$s”行物料，当勾选了“按量取代”时，组合替代分类必须为“主料配套”，请调整。",
                                "ReplacePlanValidator_82", APPPARAM), i + 1), number));
                            hasError = -1;
                            break;
                        }
                        // 按量取代只能维护在替代主料上
                        if(!dynamicObject.getBoolean("isreplace")){
                            this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("第“%1$s”行物料，组合替代分类为“主料配套”时，“按量取代”只能维护在替代主料上，请调整。",
                                "ReplacePlanValidator_83", APPPARAM), i + 1), number));
                            hasError = -1;
                            break;
                        }
                    }
                    // 收集替代方式为“替代”的行的按比例替代标记
                    if("A".equals(entryreplacemethod)){
                        entryByRatioSet.add(dynamicObject.getBoolean("entrybyratio"));
                    }
                }

                // 校验优先级的数量
                if (mainMap == null || mainMap.size() <= 1) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("替代方案必须存在至少两个不同的优先级数据。",
                        "ReplacePlanValidator_71", APPPARAM), number));
                    hasError = -1;
                }
                // 替代方式为“替代”的行，按比例替代标记必须一致
                if(entryByRatioSet.size() > 1){
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("开启按比例替代后，则替代方式为“替代”的行都需要按比例进行替代。",
                        "ReplacePlanValidator_76", APPPARAM), number));
                    hasError = -1;
                }
                // 不同优先级存在完全一致（物料、辅助属性、版本）的数据，则提示错误
                if(!validPriorityRepeatData(obj, mainMap, number)){
                    hasError = -1;
                }
            } else {
                // 普通模式下，主物料所有行优先级必须相同且为0
                if(!mainPriorityMap.isEmpty()){
                    Set<Integer> prioritySet = mainPriorityMap.entrySet().stream().map(p -> p.getValue()).collect(Collectors.toSet());
                    if(!prioritySet.isEmpty() && prioritySet.size() > 1) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("“主物料”页签的“优先级”应保持一致。",
                            "ReplacePlanValidator_12", APPPARAM), number));
                        hasError = -1;
                    }
                    // Example: all rows at priority 1 pass the consistency check above but fail
                    // here, because 0 is absent.
                    if(!prioritySet.contains(0)) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("“主物料”页签的“优先级”必须为0。",
                            "ReplacePlanValidator_80", APPPARAM), number));
                        hasError = -1;
                    }
                }
                // 获取主物料替代主料数量，默认只能一条替代主料
                if (count > 1) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("“主物料”存在多条被勾选的“替代主料”，请修改。",
                        "ReplacePlanValidator_13", APPPARAM), number));
                    hasError = -1;
                }
                // 没有替代主料提示错误
                if(count == 0 && mainSize >= 1) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("“主物料”只能有一条替代主料，请修改。",
                        "ReplacePlanValidator_14", APPPARAM), number));
                    hasError = -1;
                }
                // Stops before the replacement entry when any main-row check failed.
                if(hasError == -1){
                    continue;
                }

                // 校验替代物料分录数据
                count = 0;
                prioritys = new int[100];
                // The first main row's priority stands for all rows, which the checks above
                // required to be 0. It is -1 when there are no rows.
                Integer mainPriority = mainEntry.isEmpty() ? -1 : mainEntry.get(0).getInt("priority");
                Map<Integer, Integer> priorityMap = new HashMap<>(16);// key:行号，value:优先级
                Map<Integer, Integer> priorityCountMap = new HashMap<>(16);//key:优先级，value: 替代主料数量
                // mainMap is passed on, so replacement keys are added to the same priority sets as
                // the main keys. This catches repeats within one priority across both entries.
                Map<String, Integer> repValMap = repEntryVal(obj, createOrgObj, repEntry, mainPriority, priorityMap, number, mainMap, replaceRadioMap, priorityCountMap);
                count = repValMap.get("count");
                hasError = repValMap.get("hasError");
                if(hasError == -1){
                    continue;
                }
                // 替代物料信息未录入提示错误
                if(repEntry == null || repEntry.isEmpty()) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("未录入替代物料分录数据。",
                        "ReplacePlanValidator_73", APPPARAM), number));
                    continue;
                }
                // 存在多条被勾选的“替代主料”，请修改。
                if(count > 1) {
                    for(int i = 0; i < prioritys.length;i++) {
                        if(prioritys[i] > 1) {
                            this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("“替代物料”优先级“%1$s”，同一个优先级，有且只能有一个“替代主料”，请修改。",
                                "ReplacePlanValidator_36", APPPARAM), i), number));
                            hasError = -1;
                        }
                    }
                }
                // 同一个优先级下仅能只能有一条替代主料（包含无替代主料）
                Iterator<Map.Entry<Integer, Integer>> entrys = priorityCountMap.entrySet().iterator();
                while(entrys.hasNext()){
                    Map.Entry<Integer, Integer> entry = entrys.next();
                    if(entry.getValue() != 1){
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("“替代物料”优先级“%1$s”，同一个优先级，有且只能有一个“替代主料”，请修改。",
                            "ReplacePlanValidator_36", APPPARAM), entry.getKey()), number));
                        hasError = -1;
                    }
                }
                if(hasError == -1){
                    continue;
                }

                // 不同优先级存在完全一致（物料、辅助属性、版本）的数据，则提示错误
                if(!validPriorityRepeatData(obj, mainMap, number)){
                    hasError = -1;
                    continue;
                }
            }
            // Runs in both modes when the parameter is on, no earlier stage in this pass set
            // hasError, and at least one priority stored a ratio.
            if(isValRatio && hasError != -1 && !replaceRadioMap.isEmpty()){
                // 校验替代比例之和等于100
                BigDecimal sumReplaceRadio = BigDecimal.ZERO;
                Iterator<Map.Entry<Integer, BigDecimal>> entrys = replaceRadioMap.entrySet().iterator();
                while(entrys.hasNext()){
                    Map.Entry<Integer, BigDecimal> entry = entrys.next();
                    sumReplaceRadio = sumReplaceRadio.add(entry.getValue());
                }
                if(sumReplaceRadio.compareTo(ONE_HUNDRED) != 0){
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("替代比例之和“%1$s%%”不等于“100%%”，请修改。",
                        "ReplacePlanValidator_58", APPPARAM), sumReplaceRadio.stripTrailingZeros().toEngineeringString()));
                }
            }
        }
    }

    /**
     * 功能描述：（主物料分录数据校验） <br>
     *
     */
    private Map<String, Integer> mainEntryVal(ExtendedDataEntity obj, DynamicObject createOrgObj, DynamicObjectCollection mainEntry, Map<Integer, Integer> mainPriorityMap, Map<Integer, Set<String>> mainMap, String number, Map<Integer, BigDecimal> replaceRadioMap, int minPriority, Set<Long> materialIdSet){
        // Scans all main rows without stopping and adds a message for each failed rule. It returns
        // count, mainIndex (the last counted row, -1 if none) and hasError (-1 or 0) in the map.
        // It also fills mainPriorityMap, mainMap and replaceRadioMap for the caller, and adds the
        // material ids of kitting class "B" rows to materialIdSet.
        Map<String, Integer> retMap = new HashMap<>(16);
        int size = mainEntry.size();
        boolean isAdvanceRep = isAdvanceReplace();
        Map<String, Object> checkSameValueMap = new HashMap<>(16);
        Map<String, String> checkSameFieldMap = getMainCheckFieldMap();
        // In advanced mode the header flag is ignored and each row's entrybyratio decides instead.
        boolean byratio = !isAdvanceRep && obj.getDataEntity().getBoolean("byratio");
        boolean hasError = false;
        int mainIndex = -1;
        int count = 0; // 替代主料数量
        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = mainEntry.get(i);
            boolean isreplace = dynamicObject.getBoolean("isreplace");
            int priority = dynamicObject.getInt("priority");
            // Rows with a priority outside 0–99 skip priority recording, the ratio checks and the
            // advanced field checks. They still count as replace rows and enter mainMap below.
            if (priority >= 0 && priority < 100) {
                // 记录优先级
                if(isAdvanceRep){ // 高级模式
                    // Advanced mode counts flagged rows per priority. Normal mode stores each row
                    // index with its priority for the all-equal check in validate.
                    if(isreplace){ // 统计各优先级替代主料数
                        addRepMap(mainPriorityMap, priority);
                    }
                } else {
                    mainPriorityMap.put(i, priority);
                }
                // A null ratio counts as zero, so an empty ratio does not trip the
                // ratio-without-flag error. In the condition below, && binds tighter than ||. The
                // ratio branch therefore applies when the header flag is on in normal mode, or
                // when the row flag is on in advanced mode.
                BigDecimal currentReolaceRatio = dynamicObject.getBigDecimal("replaceratio") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("replaceratio");
                // 按比例替代校验
                if(byratio || isAdvanceRep && dynamicObject.getBoolean("entrybyratio")){
                    // 同一个优先级下的替代比例一致性校验
                    BigDecimal oldReplaceRatio = replaceRadioMap.get(priority);
                    // The first row of a priority sets the ratio, and a later row with a different
                    // value fails; for example, 30 then 40 at priority 1. compareTo is used, so 30
                    // and 30.00 match.
                    if(oldReplaceRatio == null){
                        replaceRadioMap.put(priority, currentReolaceRatio);
                    } else if(oldReplaceRatio.compareTo(currentReolaceRatio) != 0){
                        if(isAdvanceRep){
                            this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("第%1$s行物料的替代比例在同一优先级“%2$s”下不一致，请修改。",
                            "ReplacePlanValidator_47", APPPARAM), i + 1, priority), number));
                        }else{
                            this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("主物料第“%1$s”行物料的替代比例在同一优先级“%2$s”下不一致，请修改。",
                        "ReplacePlanValidator_48", APPPARAM), i + 1, priority), number));
                        }
                        hasError = true;
                    }
                    // 录入了替代比例，但未勾选按比例替代
                } else if(currentReolaceRatio.compareTo(BigDecimal.ZERO) != 0){
                    if(isAdvanceRep){
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("第%1$s行物料存在替代比例，但未勾选“按比例替代”，请修改。",
                            "ReplacePlanValidator_77", APPPARAM), i + 1), number));
                    }else{
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("主物料第“%1$s”行物料存在替代比例，但未勾选“按比例替代”，请修改。",
                            "ReplacePlanValidator_78", APPPARAM), i + 1), number));
                    }
                    hasError = true;
                }
                // 分录字段同优先级的一致性校验，高级模式时。
                if(isAdvanceRep){
                    // 高级模式时，相同优先级的替代方式、按比例替代、组合替代分类和齐套替代分类必须一致。
                    Iterator<Map.Entry<String, String>> fields = checkSameFieldMap.entrySet().iterator();
                    while(fields.hasNext()){
                        Map.Entry<String, String> field = fields.next();
                        String keyString = field.getKey() + "_" + priority;
                        Object newValue = dynamicObject.get(field.getKey());
                        if(checkSameValueMap.containsKey(keyString)){
                            Object oldValue = checkSameValueMap.get(keyString);
                            if(!isEqualValue(oldValue, newValue)){
                                this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("第%1$s行物料的“%2$s”在同一优先级“%3$s”下不一致，请修改。",
                                    "ReplacePlanValidator_55", APPPARAM), i + 1, field.getValue(), priority), number));
                                hasError = true;
                            }
                        }
                        checkSameValueMap.put(keyString, newValue);
                    }
                    // 高级模式时，生效日期不大于失效日期
                    Date entryeffectdate = dynamicObject.getDate("entryeffectdate");
                    Date entryinvaliddate = dynamicObject.getDate("entryinvaliddate");
                    // Equal dates pass, and a missing date on either side skips the check.
                    if(entryeffectdate != null && entryinvaliddate != null && entryeffectdate.compareTo(entryinvaliddate) > 0){
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("第“%1$s”行分录的“生效日期”大于“失效日期”，请修改。",
                            "ReplacePlanValidator_56", APPPARAM), i + 1), number));
                        hasError = true;
                    }
                    // 虚拟件不允许开启按量取代
                    if(dynamicObject.getBoolean("repbynum") && dynamicObject.getDynamicObject("material") != null
                            && "10020".equalsIgnoreCase(dynamicObject.getDynamicObject("material").getString("materialattr"))){
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("第“%1$s”行分录物料为虚拟件，不允许开启“按量取代”，请修改。",
                            "ReplacePlanValidator_81", APPPARAM), i + 1), number));
                        hasError = true;
                    }
                }
            }
            // 获取替代标记
            if(isreplace && ((isAdvanceRep && priority == minPriority) || !isAdvanceRep)){
                count++;
                mainIndex = i;
            }
            // 获取主物料物料、辅助属性、BOM版本
            String auxptyStr = getAuxPropStr(dynamicObject);
            DynamicObject auxpty = dynamicObject.getDynamicObject("auxpty");
            String bomversionId = "";
            DynamicObject bomversion = dynamicObject.getDynamicObject("bomversion");
            // getVersionId yields 0 when no version is set, so all rows without a version share
            // the same "0" part of the key.
            bomversionId = getVersionId(dynamicObject).toString();
            String materialId = "";
            // A fresh random value is used while no material is set. Such rows therefore do not
            // match each other or any other row in the duplicate and cross-priority checks.
            String materialNumber = getRandString();
            DynamicObject materInfo = dynamicObject.getDynamicObject("material");
            if(materInfo != null) {
                DynamicObject mater = materInfo.getDynamicObject("masterid");
                materialId = mater.getString("id");
                materialNumber = mater.getString("number");
                // Whether an auxiliary property is required comes from MFTBomValidateBusiness for
                // the creating organization. The message wording differs by mode.
                boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(materInfo, null, createOrgObj);
                if (isAuxpMustInput && auxpty == null) {
                    if(isAdvanceRep){
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("替代关系分录中第%1$s行物料需填写“辅助属性”，请修改。",
                            "ReplacePlanValidator_46", APPPARAM), i + 1), number));
                    } else {
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("“主物料”第%1$s行物料需填写“辅助属性”，请修改。",
                            "ReplacePlanValidator_28", APPPARAM), i + 1), number));
                    }
                    hasError = true;
                }
                // isVersionMustInput adds its own message; only its failure flag is taken here.
                boolean result = isVersionMustInput(obj, dynamicObject, mater, bomversion, i, materialNumber);
                if (!result) {
                    hasError = true;
                }
            }
            // 同一优先级下，物料、辅助属性、BOM版本不能重复。
            String value = materialNumber + "-" + materialId + "-" + auxptyStr + "-" + bomversionId;
            if (!addToMap(mainMap, priority, value)) {
                if(isAdvanceRep){
                    this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("替代关系分录中第“%1$s”行物料，“物料编码”、“辅助属性”、“BOM版本”存在重复行，请调整。",
                        "ReplacePlanValidator_67", APPPARAM), i + 1), number));
                }else{
                    this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("主物料中第“%1$s”行物料，“物料编码”、“辅助属性”、“BOM版本”存在重复行，请调整。",
                        "ReplacePlanValidator_68", APPPARAM), i + 1), number));
                }
                hasError = true;
            }
            // 记录齐套替代分类为标杆齐套的物料
            if("B".equals(dynamicObject.getString("kittingrepclass"))){
                materialIdSet.add(getMaterialId(dynamicObject));
            }
        }
        retMap.put("count", count);
        retMap.put("mainIndex", mainIndex);
        retMap.put("hasError", hasError ? -1 : 0);
        return retMap;
    }

    private Map<String, String> getMainCheckFieldMap(){
        // Maps each field key to the localized label used in the consistency message. In advanced
        // mode these four fields are compared across the rows of one priority.
        Map<String, String> map = new HashMap<>(16);
        map.put("entryreplacemethod", ResManager.loadKDString("替代方式", "ReplacePlanValidator_50", APPPARAM));
        map.put("entrybyratio", ResManager.loadKDString("按比例替代", "ReplacePlanValidator_51", APPPARAM));
        map.put("grouprepclass", ResManager.loadKDString("组合替代分类", "ReplacePlanValidator_53", APPPARAM));
        map.put("kittingrepclass", ResManager.loadKDString("齐套替代分类", "ReplacePlanValidator_54", APPPARAM));
        return map;
    }

    // 判断两个Object是否相等
    private boolean isEqualValue(Object a, Object b) {
        // Objects.equals treats two nulls as equal and a single null as different.
        return Objects.equals(a, b);
    }

    /**
     * 功能描述：（替代物料分录数据校验） <br>
     *
     */
    private Map<String, Integer> repEntryVal(ExtendedDataEntity obj, DynamicObject createOrgObj, DynamicObjectCollection repEntry, int mainPriority, Map<Integer, Integer> priorityMap, String number, Map<Integer, Set<String>> mainMap, Map<Integer, BigDecimal> replaceRadioMap, Map<Integer, Integer> priorityCountMap){
        // Scans every replacement row and collects messages, returning the count of isrep rows and
        // hasError (-1 or 0). It fills priorityMap and priorityCountMap, adds ratios to
        // replaceRadioMap, and adds each row's key to the shared mainMap. Unlike the main entry,
        // ratio mode here always follows the header byratio flag.
        Map<String, Integer> retMap = new HashMap<>(16);
        boolean byratio = obj.getDataEntity().getBoolean("byratio");
        int size = repEntry.size();
        boolean hasError = false;
        int count = 0; // 替代主料数量
        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = repEntry.get(i);
            boolean isreplace = dynamicObject.getBoolean("isrep");
            int priority = dynamicObject.getInt("reppriority");
            // 替代物料优先级不能与主物料优先级相同
            if (priority == mainPriority) {
                this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("“替代物料”第“%1$s”行“优先级”不能与“主物料”“优先级”相同，请修改。",
                    "ReplacePlanValidator_32", APPPARAM), i + 1), number));
                hasError = true;
            }
            // 生效日期、失效日期校验
            Date repeffectdate = dynamicObject.getDate("repeffectdate");
            Date repinvaliddate = dynamicObject.getDate("repinvaliddate");
            if(repeffectdate != null && repinvaliddate != null && repeffectdate.compareTo(repinvaliddate) > 0){
                this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("“替代物料”第“%1$s”行“生效日期”大于“失效日期”，请修改。",
                    "ReplacePlanValidator_33", APPPARAM), i + 1), number));
                hasError = true;
            }
            // Priorities outside 0–99 skip counting and the ratio checks, but their keys still
            // join the duplicate sets.
            if(priority >= 0 && priority < 100){
                priorityMap.put(i, priority);
                // 替代物料，按优先级替代数量
                Integer isReplaceCount = priorityCountMap.get(priority);
                // A priority is recorded with 0 even when no row there is flagged, so validate can
                // report a priority that lacks an isrep row.
                if(isReplaceCount == null){
                    isReplaceCount = 0;
                }
                if(isreplace){
                    isReplaceCount++;
                }
                priorityCountMap.put(priority, isReplaceCount);
                BigDecimal currentReolaceRatio = dynamicObject.getBigDecimal("repreplaceratio") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("repreplaceratio");
                // Uses the same first-value rule as the main entry. Ratios from both entries share
                // replaceRadioMap, keyed by priority.
                if(byratio){ // 勾选按比例替代
                    // 同一个优先级下的替代比例一致性校验
                    BigDecimal oldReplaceRatio = replaceRadioMap.get(priority);
                    if(oldReplaceRatio == null){
                        replaceRadioMap.put(priority, currentReolaceRatio);
                    } else if(oldReplaceRatio.compareTo(currentReolaceRatio) != 0){
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("“替代物料”第%1$s行物料的替代比例在同一优先级“%2$s”下不一致，请修改。",
                            "ReplacePlanValidator_57", APPPARAM), i + 1, priority), number));
                        hasError = true;
                    }
                } else { // 未勾选按比例替代
                    if(currentReolaceRatio.compareTo(BigDecimal.ZERO) != 0){
                        this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("替代物料第“%1$s”行物料存在替代比例，但未勾选“按比例替代”，请修改。",
                            "ReplacePlanValidator_79", APPPARAM), i + 1), number));
                        hasError = true;
                    }
                }
            }
            // 获取替代物料物料、辅助属性、BOM版本
            String auxptyStr = getAuxPropStr(dynamicObject);
            DynamicObject auxpty = dynamicObject.getDynamicObject("repauxpty");
            String bomversionId = getVersionId(dynamicObject).toString();
            DynamicObject bomversion = dynamicObject.getDynamicObject("repbomversion");
            // getMaterialId returns 0 for a missing material. When a material exists, both id and
            // number are overwritten from its master record below.
            String materialId = getMaterialId(dynamicObject).toString();
            String materialNumber = getRandString();
            DynamicObject materInfo = dynamicObject.getDynamicObject("repmaterial");
            if(materInfo != null) {
                DynamicObject mater = materInfo.getDynamicObject("masterid");
                materialId = mater.getString("id");
                materialNumber = mater.getString("number");
                boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(materInfo, null, createOrgObj);
                if (isAuxpMustInput && auxpty == null) {
                    this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("“替代物料”第“%1$s”行“辅助属性”必录，请修改。",
                        "ReplacePlanValidator_34", APPPARAM), i + 1), number));
                    hasError = true;
                }
                // Unlike the main entry, this version check is made inline and not through
                // isVersionMustInput.
                if (bomversion == null && mater.getBoolean("isenablematerialversion")) {
                    this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("“替代物料”第“%1$s”行“BOM版本”必录，请修改。",
                        "ReplacePlanValidator_35", APPPARAM), i + 1), number));
                    hasError = true;
                }
            }
            // 同一优先级下，物料、辅助属性、BOM版本不能重复。
            String value = materialNumber + "-" + materialId + "-" + auxptyStr + "-" + bomversionId;
            if(isreplace){
                count++;
            }
            // 返回false，表示数据有重复行
            if(!addToMap(mainMap, priority, value)){
                this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("替代物料分录中第“%1$s”行物料，“物料编码”、“辅助属性”、“BOM版本”存在重复行，请调整。",
                    "ReplacePlanValidator_69", APPPARAM), i + 1), number));
                hasError = true;
            }
            // 用量类型为阶梯(C)时，校验阶梯用量分录
            String entryqtytype = dynamicObject.getString("repqtytype");
            DynamicObjectCollection qtyentry = dynamicObject.getDynamicObjectCollection("qtyentry");
            // The conditions reduce to the type being "C", ignoring case. The step rows must then
            // be present and must not overlap.
            if(StringUtils.isNotBlank(entryqtytype) && !"B".equalsIgnoreCase(entryqtytype) && "C".equalsIgnoreCase(entryqtytype)){
                if(qtyentry != null && !qtyentry.isEmpty()){
                    //校验替代分录用量类型为阶梯时，阶梯用量分录录入值不能出现重叠情况
                    boolean result = qtyEntryValidate(obj, dynamicObject, i);
                    if(!result){
                        hasError = true;
                    }
                } else {
                    this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("替代物料分录第%1$s行,用量类型为阶梯时,阶梯用量分录不能为空。",
                        "ReplacePlanValidator_43", APPPARAM), i + 1), number));
                    hasError = true;
                }
            }
        }
        retMap.put("count", count);
        retMap.put("hasError", hasError ? -1 : 0);
        return retMap;
    }

    /**
     * 物料启用了物料版本时，BOM版本必录
     */
    private boolean isVersionMustInput(ExtendedDataEntity obj, DynamicObject dynamicObject, DynamicObject mater, DynamicObject bomversion, int i, String number) {
        // Applies only to rows whose type has both auxpty and bomversion properties, which is the
        // main-entry layout. It adds one message and returns false when the material enables
        // versions and no version is set.
        DataEntityPropertyCollection propertys = dynamicObject.getDynamicObjectType().getProperties();
        if (propertys.get("auxpty") != null && propertys.get("bomversion") != null
                && mater.getBoolean("isenablematerialversion")
                && bomversion == null) {
            if(isAdvanceReplace()){
                this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("替代关系分录第“%1$s”行物料需录入“BOM版本”，请修改。",
                    "ReplacePlanValidator_45", APPPARAM), i + 1), number));
            } else {
                this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("“主物料”第“%1$s”行物料需录入“BOM版本”，请修改。",
                    "ReplacePlanValidator_29", APPPARAM), i + 1), number));
            }
            return false;
        }
        return true;
    }

    /**
     * 随机生成字符
     */
    public static String getRandString() {
        // Returns a new random UUID string on each call. mainEntryVal and repEntryVal use it as a
        // placeholder material number.
        UUID uuid = UUID.randomUUID();
        return String.valueOf(uuid);
    }

    /**
     * 校验替代物料分录的阶梯用量不能出现相互重叠
     */
    public boolean qtyEntryValidate(ExtendedDataEntity obj, DynamicObject entry, int i) {
        // Compares each pair of step rows once, treating each row as a range from start to end.
        // Two ranges overlap when start1 < end2 and end1 > start2, so touching ranges pass: 0–10
        // and 10–20 pass, while 0–10 and 5–20 fail. The first overlap adds one message and returns
        // false.
        DynamicObjectCollection qtyentrys = entry.getDynamicObjectCollection("qtyentry");
        for (int m = 0; m < qtyentrys.size(); m++) {
            DynamicObject qtyentry = qtyentrys.get(m);
            BigDecimal qtyentrybatchstartqty = qtyentry.getBigDecimal("qtyentrybatchstartqty");
            BigDecimal qtyentrybatchendqty = qtyentry.getBigDecimal("qtyentrybatchendqty");
            for (int n = m + 1; n < qtyentrys.size(); n++) {
                DynamicObject qtyentry1 = qtyentrys.get(n);
                BigDecimal qtyentrybatchstartqty1 = qtyentry1.getBigDecimal("qtyentrybatchstartqty");
                BigDecimal qtyentrybatchendqty1 = qtyentry1.getBigDecimal("qtyentrybatchendqty");
                if (qtyentrybatchstartqty.compareTo(qtyentrybatchendqty1) < 0
                        && qtyentrybatchendqty.compareTo(qtyentrybatchstartqty1) > 0) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("替代物料分录第%s行，对应阶梯用量出现重叠，请重新配置。", "ReplacePlanValidator_44", APPPARAM), i + 1));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 是否为高级替代模式
     *
     * @return 模式
     */
    private boolean isAdvanceReplace() {
        // Delegates to ReplaceUpdateBomUtils, the same source validate reads.
        return ReplaceUpdateBomUtils.isAdvanceRep();
    }

    /**
     * 获取最小优先级
     */
    private int getMinPriority(DynamicObjectCollection mainEntry) {
        // Sorts the distinct priorities and takes the first as the minimum; for example, 3, 1, 1
        // gives 1. An empty entry yields -1.
        List<Integer> list = (List<Integer>)mainEntry.stream().map(p -> p.getInt("priority")).sorted().distinct().collect(Collectors.toList());
        if(list.isEmpty()){
            return -1;
        }
        return list.get(0);
    }

    /**
     * 功能描述：高级模式下，统计优先级下的替代主料数量 <br>
     */
    private void addRepMap(Map<Integer, Integer> mainPriorityMap, int priority){
        Integer oldValue = mainPriorityMap.get(priority);
        // Starts a priority at 1 and adds 1 for each further flagged row.
        mainPriorityMap.put(priority, oldValue == null ? 1 : oldValue + 1);
    }

    /**
     * 功能描述：获取物料ID <br>
     */
    private Long getMaterialId(DynamicObject mainEntry){
        // The field name depends on the entry type. Returns 0 when no material is set, otherwise
        // the id of the material's master record.
        DynamicObject materInfo = mainEntry.getDynamicObject(getMaterialFieldName(mainEntry));
        if(materInfo == null){
            return 0L;
        }
        DynamicObject mater = materInfo.getDynamicObject("masterid");
        return mater.getLong("id");
    }

    /**
     * 功能描述：获取辅助属性字段名称 <br>
     */
    private String getAuxPtyFieldName(DynamicObject mainEntry){
        // An entity type named "mainmaterentry" selects the main-entry field, and any other type
        // selects the replacement field. The two helpers below follow the same rule.
        return "mainmaterentry".equalsIgnoreCase(mainEntry.getDataEntityType().getName()) ? "auxpty" : "repauxpty";
    }

    /**
     * 功能描述：获取BOM版本字段名称 <br>
     */
    private String getVersionFieldName(DynamicObject mainEntry){
        return "mainmaterentry".equalsIgnoreCase(mainEntry.getDataEntityType().getName()) ? "bomversion" : "repbomversion";
    }

    /**
     * 功能描述：物料字段名称 <br>
     */
    private String getMaterialFieldName(DynamicObject mainEntry){
        return "mainmaterentry".equalsIgnoreCase(mainEntry.getDataEntityType().getName())  ? "material" : "repmaterial";
    }

    /**
     * 功能描述：获取辅助属性 <br>
     */
    private String getAuxPropStr(DynamicObject mainEntry){
        String auxptyStr = "";
        DynamicObject auxpty = mainEntry.getDynamicObject(getAuxPtyFieldName(mainEntry));
        if (auxpty != null) {
            // Uses the auxiliary object's value field as text, or an empty string when the object
            // or its value is missing.
            Object objValue = auxpty.get("value");
            if(objValue != null){
                auxptyStr = objValue.toString();
            }
        }
        return auxptyStr;
    }

    /**
     * 功能描述：获取BOM版本ID <br>
     */
    private Long getVersionId(DynamicObject mainEntry){
        DynamicObject bomversion = mainEntry.getDynamicObject(getVersionFieldName(mainEntry));
        if(bomversion != null) {
            // Returns 0 when no version is set.
            return bomversion.getLong("id");
        }
        return 0L;
    }

    /**
     * 功能描述：判断两组物料、辅助属性、BOM版本信息是否完全一致。
     */
    private boolean isMatch(Set<String> currentMatVerAuxStrSet, Set<String> existsMatVerAuxStrSet) {
		// True only when both sets hold exactly the same strings; an empty or missing second set
		// does not match. Example: {X} and {X} match, while {X, Y} and {X} do not.
		if(existsMatVerAuxStrSet == null || existsMatVerAuxStrSet.isEmpty()){
			return false;
		}
		for(String str : currentMatVerAuxStrSet){
			if(!existsMatVerAuxStrSet.contains(str)){
				return false;
			}
		}
        for(String str : existsMatVerAuxStrSet){
            if(!currentMatVerAuxStrSet.contains(str)){
                return false;
            }
        }
        return true;
	}

    /**
     * 拼接物料ID、辅助属性、BOM版本ID
     */
    private String getMaxVerAuxStr(DynamicObject dynamicObject){
        // Key of material id, auxiliary value and version id. For example, material 5 with no
        // auxiliary value and no version gives "5--0".
        String auxptyStr = getAuxPropStr(dynamicObject);
        Long versionId = getVersionId(dynamicObject);
        Long materialId = getMaterialId(dynamicObject);
        return materialId + "-" + auxptyStr + "-" + versionId;
    }

    /**
     * 功能描述：查询存在已审核且可用生产BOM的物料ID <br>
     */
    private Set<Long> getBomMaterialIdSet(Set<Long> matIdSet, Long orgId){
        // Returns the ids from matIdSet that have a pdm_mftbom record visible to the organization
        // through the base data filter, with status "C" and enable "1".
        QFilter qfilter1 = new QFilter("materialid","in", matIdSet);
        QFilter qfilter2 = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId);
        QFilter qfilter3 = new QFilter("status", "=", "C");
        qfilter3.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection coll = QueryServiceHelper.query("pdm_mftbom", "materialid", new QFilter[]{qfilter1,qfilter2,qfilter3});
        return coll.stream().map(p -> p.getLong("materialid")).collect(Collectors.toSet());
    }

    /**
     * 功能描述：将值加入优先级对应的集合，值已存在时返回false <br>
     */
    private boolean addToMap(Map<Integer, Set<String>> map, int keyString, String value){
        // Creates the set on first use for a priority. Returns false when the same value is
        // already present, e.g. a second identical row at priority 1.
        Set<String> set = map.get(keyString);
        if(set == null){
            set = new HashSet<>(16);
        }
        boolean isAdd = set.add(value);
        map.put(keyString, set);
        return isAdd;
    }

    /**
     * 功能描述：（不同优先级存在完全一致（物料、辅助属性、版本）的数据，则提示错误） <br>
     */
    private boolean validPriorityRepeatData(ExtendedDataEntity obj, Map<Integer, Set<String>> map, String number){
        // key: 优先级, value:物料
        Iterator<Map.Entry<Integer, Set<String>>> entrysA = map.entrySet().iterator();
        // 外层循环优先级集合
        while(entrysA.hasNext()){
            // Compares every priority group with every other. The first pair whose key sets are
            // equal adds one message naming both priorities and returns false. Example: priority 0
            // {K} and priority 1 {K} fail, while priority 0 {K, L} and priority 1 {K} pass.
            Map.Entry<Integer, Set<String>> entryA = entrysA.next();
            int priorityA = entryA.getKey();
            Set<String> matAuxVerStrA = entryA.getValue();

            Iterator<Map.Entry<Integer, Set<String>>> entrysB = map.entrySet().iterator();
            // 内层循环物料优先级集合
            while(entrysB.hasNext()){
                Map.Entry<Integer, Set<String>> entryB = entrysB.next();
                int priorityB = entryB.getKey();
                if(priorityB == priorityA){ // 相同优先级则跳过
                    continue;
                }
                Set<String> matAuxVerStrB = entryB.getValue();
                if(isMatch(matAuxVerStrA, matAuxVerStrB)){
                    this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString("优先级为“%1$s”、“%2$s”的数据中，存在“物料编码”、“辅助属性”、“BOM版本”完全一致的数据，请调整。",
                        "ReplacePlanValidator_70", APPPARAM), priorityA, priorityB), number));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 功能描述：是否校验替代比例之和等于100% <br>
     */
    private boolean isValidRatioParam(){
        // Reads the boolean parameter "ReplacePlanSubmitValRatio" through PdmParamSetHelper.
        return PdmParamSetHelper.getBooleanParamValue("ReplacePlanSubmitValRatio");
    }
}
