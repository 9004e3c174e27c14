/*
 * Chooses a default formula (an fmm_programe record) for a material, either singly or in batch,
 * and also a default production department. Candidates are audited (status C), enabled formulas of
 * the material within the organization's base-data scope. They are sorted into three buckets:
 * versioned formulas whose validity window strictly contains the BOM expansion time (checked only
 * when the material has version management on and a time is given), versioned formulas when that
 * check does not apply, and formulas without a version. The first non-empty bucket wins, and
 * getProgrammeData narrows it by latest effect date, then latest audit date, then largest id, with
 * getSameDateProgram collecting the ties.
 */
package kd.bd.mpdm.mservice.order;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.mservice.api.order.IProgrammeService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 配方服务
 */
public class ProgrammeServiceImpl implements IProgrammeService {
    private static final Log logger = LogFactory.getLog(ProgrammeServiceImpl.class);
    /**
     * 获取一个默认配方
     *
     * @param paramMap
     * @return
     */
    @Override
    public DynamicObject getDefaultProgrammer(Map<String, Object> paramMap) {
        // All three keys must be present or the method returns null; org is later cast to Long, so
        // it must hold a Long.
        Object transactiontype = paramMap.get("transactiontype");
        Object materielmasterid = paramMap.get("materielmasterid");
        Object org = paramMap.get("org");
        //获取配方的有效时间（BOM展开时间）
        Object exptendtimeObj= paramMap.get("expendbomtime");
        if (transactiontype != null && materielmasterid != null && org != null) {
            // Only a transaction type whose stockmaterials value equals D (case-insensitive) leads
            // to a formula lookup; any other value, or a missing type, yields null.
            DynamicObject trans = BusinessDataServiceHelper.loadSingleFromCache(transactiontype, "mpdm_transactproduct");
            if (null != trans && "D".equalsIgnoreCase(trans.getString("stockmaterials"))) {
                //取物料主档
                DynamicObject masterObj = MaterialQueryHelper.getDataCacheByID(materielmasterid);
                QFilter filter = BaseDataServiceHelper.getBaseDataFilter("fmm_programe", (Long) org);
                if (masterObj instanceof DynamicObject && null != masterObj&&null!=filter) {
                    // Restricts to audited (status C), enabled formulas of this material inside
                    // the org's base-data scope.
                    filter.and("material", "=", masterObj.getPkValue()).and("status", "=", "C").and("enable", "=", "1");
                    //物料主档的开启版本管理为false，直接把开启的配方返回,
                    //不为false则根据BOM展开时间找对应配方版本
                    boolean isenablematerialversion=false;
                    if(masterObj!=null){
                        //重新取一次物料的DynamicObject以拿开启版本管理的值
                        masterObj = MaterialQueryHelper.getDataCacheByID(masterObj.getPkValue());
                        isenablematerialversion = masterObj.getBoolean("isenablematerialversion");
                    }
                    // noVersionList keeps this map's iteration order, which decides the fallback
                    // get(0) when no formula has an audit date.
                    Map<Object, DynamicObject> programmeMap = BusinessDataServiceHelper.loadFromCache("fmm_programe", "id,version,auditdate,proroute", new QFilter[]{filter});
                    //命中规则配方数据集合
                    List<DynamicObject> matchList = new ArrayList<>(programmeMap.size());
                    //无规则配方
                    List<DynamicObject> enableList = new ArrayList<>(programmeMap.size());
                    //无版本号的配方列表
                    List<DynamicObject> noVersionList = new ArrayList<>(programmeMap.size());
                    if(programmeMap!=null){
                        for (Map.Entry<Object, DynamicObject> temp : programmeMap.entrySet()) {
                            DynamicObject programme = temp.getValue();
                            //取单个配方的版本信息
                            DynamicObject version = programme.getDynamicObject("version");
                            if(version!=null){
                                //BOM的有效时间
                                Date exptendtime =(Date)exptendtimeObj;
                                //配方版本失效时间
                               Date invaliddate = version.getDate("invaliddate");
                               //配方版本生效时间
                               Date effectdate = version.getDate("effectdate");
                               // With version management on and a time given, a formula matches
                               // only if effectdate < time < invaliddate, both bounds exclusive.
                               // For example, with a window from day 10 to day 20, a time on day
                               // 15 matches, but a time exactly at the day-10 effect instant does
                               // not. A formula that fails the check lands in no bucket at all.
                               if(isenablematerialversion&&null!=exptendtimeObj){
                                   if(invaliddate!=null&&effectdate!=null&&exptendtime.after(effectdate)&&exptendtime.before(invaliddate)){
                                       matchList.add(programme);
                                   }
                               }else{
                                   enableList.add(programme);
                               }
                            }else{
                                //没设置版本信息
                                noVersionList.add(programme);
                            }
                        }
                        // Bucket priority is window match first, then versioned formulas without a
                        // window check, then unversioned formulas; when all three are empty the
                        // method falls through to null.
                        if(!matchList.isEmpty()){
                            //命中规则,进行最后排序出最终配方对象
                            DynamicObject  program= getProgrammeData(matchList);
                            logger.info("matchList----配方:"+program);
                            return program;
                        }else if(!enableList.isEmpty()){
                            //无规则命中,进行最后排序出最终配方对象
                            DynamicObject  program= getProgrammeData(enableList);
                            logger.info("enableList----配方:"+program);
                            return program;
                        }else if(!noVersionList.isEmpty()){
                            //无版本信息,按审核日期对配方排序
                            DynamicObject  program=  noVersionList.get(0);
                            // Ties on the latest audit date. If no formula has an audit date this
                            // list is empty and the first formula stays.
                            List<DynamicObject> sameAuditList =getSameDateProgram(noVersionList,"auditdate");
                            if (!sameAuditList.isEmpty()) {
                                //同一天,ID大的优先
                                Optional<DynamicObject> max = sameAuditList.stream().max(Comparator.comparing(x -> x.getLong("id")));
                                if(max.isPresent()){
                                    program= max.get();
                                }
                            }
                            logger.info("noVersionList---配方:"+program);
                            return program;
                        }
                    }

                }
            }
        }
        return null;
    }

    //循环排序取符合要求的配方对象
    private  List<DynamicObject>  getSameDateProgram(List<DynamicObject>  matchList,String fieldName){
        // Returns each element whose date in fieldName equals the maximum such date. For
        // effectdate the date is read from the version sub-object, otherwise from the record
        // itself. Because nulls sort first, the maximum is null only when every date is null, and
        // the result is then empty. Example: effect dates 5, 9 and 9 give the two records dated 9.
        List<DynamicObject> sameEffect =new ArrayList<>(matchList.size());
        //首先定位到计算机系统的时区，可以使用 ZoneId.systemDefault() 获取机器所在的时区：
        ZoneId zoneId = ZoneId.systemDefault();
        //取最大日期
        Date closestTime=null;
        // The effectdate branch dereferences version without a null check; callers pass it only
        // lists of versioned formulas.
        if(fieldName.equalsIgnoreCase("effectdate")){
            Comparator<DynamicObject> eventComparator = Comparator.comparing(
                    x ->x.getDynamicObject("version").getDate(fieldName),
                    Comparator.nullsFirst(Date::compareTo));
            Optional<DynamicObject> maxdate = matchList.stream().max(eventComparator);
            if(maxdate.isPresent()){
                closestTime = maxdate.get().getDynamicObject("version").getDate(fieldName);
            }
        }else{
            Comparator<DynamicObject> dateComparator = Comparator.comparing(
                    x -> x.getDate(fieldName),
                    Comparator.nullsFirst(Date::compareTo));
            Optional<DynamicObject> maxdate = matchList.stream().max(dateComparator);
            if(maxdate.isPresent()){
                closestTime = maxdate.get().getDate(fieldName);
            }
        }
        for(DynamicObject pdata:matchList){
             Date effdate=null;
            if(fieldName.equalsIgnoreCase("effectdate")){
                DynamicObject version = pdata.getDynamicObject("version");
                effdate= version.getDate(fieldName);
            }else{
                effdate=pdata.getDate(fieldName);
            }
            // Records with a null date never tie. Both sides are converted in the same system
            // zone, so a tie needs the exact same date-time, not merely the same day.
            if(effdate!=null&&closestTime!=null){
                LocalDateTime time = effdate.toInstant().atZone(zoneId).toLocalDateTime();
                LocalDateTime closestTime2 = closestTime.toInstant().atZone(zoneId).toLocalDateTime();
                int compareResult = time.compareTo(closestTime2);
                if (compareResult==0){
                    sameEffect.add(pdata);
                }
            }
        }
        return sameEffect;
    }


    /**
     * Picks one formula from a non-empty list: the latest effect date, then among those the latest
     * audit date, then the largest id. For example, effect dates 5, 9 and 9 with audit dates 3 and
     * 7 on the two 9s select the record audited on 7.
     */
    private  DynamicObject  getProgrammeData(  List<DynamicObject>  matchList){
        //按生效日期取最大的
        List<DynamicObject> sameEffectList =getSameDateProgram(matchList,"effectdate");
        // When every effect date is null, no record ties, so all records are treated as equal.
        if(sameEffectList.isEmpty()){
            //生效日期均为空,全部视为相同
            sameEffectList=matchList;
        }
        // The list is non-empty because callers check it first. The first element is the answer
        // for a single candidate, or when no audit date can break the tie.
        DynamicObject  program=  sameEffectList.get(0);
        if(sameEffectList.size()>1){
            //若相同按审核日期比较
            List<DynamicObject> sameAuditList =getSameDateProgram(sameEffectList,"auditdate");
            if (!sameAuditList.isEmpty()) {
                //同一天,ID大的优先
                Optional<DynamicObject> max = sameAuditList.stream().max(Comparator.comparing(x -> x.getLong("id")));
                if(max.isPresent()){
                    program= max.get();
                }
            }

        }
        return program;
    }
    /**
     * 根据候选子件获取默认配方
     *
     * @param paramList 物料主档id 必填 materielmasterid   期望投产时间 date非必填 expendbomtime
     * @param orgid
     * @param transactiontypeid
     * @return 根据物料主档id key值返回对应配方id,结果排序优先级为  1.建议领料日期在版本属性中的生效时间和失效时间范围内.有效范围内多个判断生效日期大的，生效日期相同审核日期>id排序
     * 2.如果没有配方匹配到对应有效生效，则取物料版本勾选没有开启时的生效配方
     * 3多个配方无生效日期则按配方审核日期。
     */
    @Override
    public Map<Long, Object> getBatchDefaultProgrammer(List<Map<String, Object>> paramList, Long orgid,Long transactiontypeid) {
        // The result maps each materiel master id to the chosen formula's primary key; it is empty
        // when the arguments are invalid or nothing matches.
        Map<Long, Object> resultMap = paramList == null ? new HashMap<>() : new HashMap<>(paramList.size());
        // Both ids must be positive and the list non-null. transactiontypeid is only checked here;
        // unlike getDefaultProgrammer, no stockmaterials check is made.
        if (transactiontypeid!=null&&transactiontypeid>0&&orgid != null && orgid > 0&&paramList!=null) {
                //物料id集合
                Set<Object> masteridSet = new HashSet<>(paramList.size());
                for (Map<String, Object> tmap : paramList) {
                    Object materielmasterid = tmap.get("materielmasterid");
                    if (materielmasterid != null) {
                        masteridSet.add(materielmasterid);
                    }
                }
                if(!masteridSet.isEmpty()){
                    //批量获取物料
                    Map<Object, DynamicObject> masterMap = MaterialQueryHelper.getDataCacheBySet(masteridSet);
                    //配方域过滤
                    QFilter filter = BaseDataServiceHelper.getBaseDataFilter("fmm_programe", orgid);
                    // One query loads the formulas for all requested materials at once, with the
                    // same status, enable and org-scope rules as the single lookup.
                    filter.and("material", "in", masteridSet).and("status", "=", "C").and("enable", "=", "1");
                    Map<Object, DynamicObject> programmeMap = BusinessDataServiceHelper.loadFromCache("fmm_programe", "id,version,material,auditdate", new QFilter[]{filter});
                    //对配方数据按物料维度分组
                    Map<Object, List<DynamicObject>> groupedByMaterial = programmeMap.values()
                            .stream()
                            .collect(Collectors.groupingBy(x -> x.getDynamicObject("material").getPkValue()));
                    // Formulas are grouped by the primary key of their material so each parameter
                    // entry chooses only among its own material's formulas.
                    getprogrammeData(groupedByMaterial,paramList,resultMap,masterMap);
                }
            }
        return resultMap;
    }

    /**
     * 根据规则排序获取最终配方
     * @param groupedByMaterial
     * @param paramList
     * @param resultMap
     */
    private void getprogrammeData(Map<Object, List<DynamicObject>> groupedByMaterial,List<Map<String, Object>> paramList,Map<Long, Object> resultMap,Map<Object, DynamicObject> masterMap){
        // Applies the bucket logic of getDefaultProgrammer to each parameter entry and writes the
        // winner's primary key into resultMap under the materiel master id. A material id that
        // appears twice is evaluated again with its own expendbomtime, and the later entry
        // overwrites the earlier one.
        logger.info("getprogrammeData----start---");
        for (Map<String, Object> tmap : paramList) {
            Object materielmasterid = tmap.get("materielmasterid");
            Object exptendtimeObj= tmap.get("expendbomtime");
            //获取配方的有效时间（BOM展开时间）
            if (materielmasterid != null&&masterMap.containsKey(materielmasterid)) {
                DynamicObject masterObj = masterMap.get(materielmasterid);
                boolean isenablematerialversion=false;
                if(masterObj!=null){
                    isenablematerialversion = masterObj.getBoolean("isenablematerialversion");
                }
                //命中规则配方数据集合
                List<DynamicObject> matchList = new ArrayList<>(paramList.size());
                //无规则配方
                List<DynamicObject> enableList = new ArrayList<>(paramList.size());
                //无版本号的配方列表
                List<DynamicObject> noVersionList = new ArrayList<>(paramList.size());
                //获取当前物料配方集合
                List<DynamicObject> programmeList = groupedByMaterial.get(materielmasterid);
                // A material with no loaded formulas also gets no result entry.
                if(programmeList!=null){
                    for (DynamicObject programme : programmeList) {
                        //取单个配方的版本信息
                        DynamicObject version = programme.getDynamicObject("version");
                        if(version!=null){
                            //BOM的有效时间
                            Date exptendtime =(Date)exptendtimeObj;
                            //配方版本失效时间
                            Date invaliddate = version.getDate("invaliddate");
                            //配方版本生效时间
                            Date effectdate = version.getDate("effectdate");
                            // Same strict window test as the single lookup: both bounds are
                            // exclusive, and a versioned formula outside the window is dropped.
                            if(isenablematerialversion&&null!=exptendtimeObj){
                                if(invaliddate!=null&&effectdate!=null&&exptendtime.after(effectdate)&&exptendtime.before(invaliddate)){
                                    matchList.add(programme);
                                }
                            }else{
                                enableList.add(programme);
                            }
                        }else{
                            //没设置版本信息
                            noVersionList.add(programme);
                        }
                    }
                    if(!matchList.isEmpty()){
                        //命中规则,进行最后排序出最终配方对象
                        DynamicObject  program= getProgrammeData(matchList);
                        logger.info("matchList----配方:"+program+"----materielmasterid--"+materielmasterid);
                        // materielmasterid is cast to Long for the key, so ids must be Long
                        // values.
                        resultMap.put((Long)materielmasterid,program.getPkValue());

                    }else if(!enableList.isEmpty()){
                        //无规则命中,进行最后排序出最终配方对象
                        DynamicObject  program= getProgrammeData(enableList);
                        logger.info("enableList----配方:"+program+"----materielmasterid--"+materielmasterid);
                        resultMap.put((Long)materielmasterid,program.getPkValue());
                    }else if(!noVersionList.isEmpty()){
                        //无版本信息,按审核日期对配方排序
                        DynamicObject  program=  noVersionList.get(0);
                        // The audit-date tie-break for unversioned formulas matches the single
                        // lookup: the first element stays unless some audit date exists.
                        List<DynamicObject> sameAuditList =getSameDateProgram(noVersionList,"auditdate");
                        if (!sameAuditList.isEmpty()) {
                            //同一天,ID大的优先
                            Optional<DynamicObject> max = sameAuditList.stream().max(Comparator.comparing(x -> x.getLong("id")));
                            if(max.isPresent()){
                                program= max.get();
                            }
                        }
                        logger.info("noVersionList----配方:"+program+"----materielmasterid--"+materielmasterid);
                        resultMap.put((Long)materielmasterid,program.getPkValue());
                    }
                }


            }
        }
        logger.info("getprogrammeData----end---"+resultMap);
    }

    @Override
    public DynamicObject getDefaultDept(Map<String, Object> paramMap) {
        // The transaction type's producedept wins. Otherwise the material's manufacturing info for
        // the org supplies departmentorgid, and null is returned when a key is missing or neither
        // source has a value.
        Object transactiontype = paramMap.get("transactiontype");
        Object materielmasterid = paramMap.get("materielmasterid");
        Object org = paramMap.get("org");
        if (transactiontype != null && materielmasterid != null && org != null) {
            DynamicObject trans = BusinessDataServiceHelper.loadSingleFromCache(transactiontype, "mpdm_transactproduct");
            if (trans != null && trans.getDynamicObject("producedept") != null) {
                return trans.getDynamicObject("producedept");
            }
            // materielmasterid and org are cast to Long, and the third lookup argument is passed
            // as null.
            DynamicObject materialInfo = MaterialMftQueryHelper.getDataCacheByMaterialID((Long) materielmasterid, (Long) org, null);
            if (materialInfo != null) {
                return materialInfo.getDynamicObject("departmentorgid");
            }
        }
        return null;
    }


}
