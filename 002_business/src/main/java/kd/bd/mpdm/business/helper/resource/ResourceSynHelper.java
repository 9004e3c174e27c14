/*
 * Keeps records of the mpdm_resource entity in step with source bills of three types: equipment,
 * manufacturing persons and resource groups. The type comes from the entity type name of the first
 * bill and selects the resource field that links back to the source and the group id for new
 * records; for any other type both public methods return without work. For persons the link key is
 * the bill's user pk and bills without a user are skipped; for the other types it is the bill's
 * own pk. deleteSynResource removes resources linked to those keys, and buildSynResource updates
 * linked resources, creates missing ones and copies number, name, status, enable and keyresource
 * onto them.
 */
package kd.bd.mpdm.business.helper.resource;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 资源同步帮助类
 */
public class ResourceSynHelper {


    /**
     * 删除同步生产资源
     */
    public static void deleteSynResource(DynamicObject[] bills) {
        // The whole array is treated as having the type of its first element.
        String resCatory = getResCatory(bills);
        if (StringUtils.isEmpty(resCatory)) {
            return;
        }
        String resName = getResourceField(resCatory);
        if (StringUtils.isEmpty(resName)) {
            return;
        }
        Set<Object> ids = new HashSet<>(16);
        if (StringUtils.equals("mpdm_manuperson", resCatory)) {
            for (DynamicObject bill : bills) {
                DynamicObject user = bill.getDynamicObject("user");
                if (!Objects.isNull(user)) {
                    ids.add(user.getPkValue());
                }
            }
        } else {
            // For equipment and resource groups the keys are the bills' own primary keys.
            ids = Arrays.stream(bills).map(t -> t.getPkValue()).collect(Collectors.toSet());
        }
        QFilter qf = new QFilter(resName, "in", ids);
        // Deletion runs only when at least one key was gathered, e.g. not when every person bill
        // lacks a user.
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete("mpdm_resource", qf.toArray());
        }

    }

    /**
     * 新增或更新同步生产资源
     */
    public static void buildSynResource(DynamicObject[] bills) {
        Set<DynamicObject> needSaveReses = new HashSet<>();
        Set<DynamicObject> needUpdateReses = new HashSet<>();
        String resCatory = getResCatory(bills);
        if (StringUtils.isEmpty(resCatory)) {
            return;
        }
        String resName = getResourceField(resCatory);
        if (StringUtils.isEmpty(resName)) {
            return;
        }
        // Group id is used only when creating a new resource record.
        Long catid = getResourceCat(resCatory);
        Set<Object> ids = new HashSet<>(16);
        if (StringUtils.equals("mpdm_manuperson", resCatory)) {
            for (DynamicObject bill : bills) {
                DynamicObject user = bill.getDynamicObject("user");
                if (!Objects.isNull(user)) {
                    ids.add(user.getPkValue());
                }
            }
        } else {
            ids = Arrays.stream(bills).map(t -> t.getPkValue()).collect(Collectors.toSet());
        }
        QFilter qf = new QFilter(resName, "in", ids);
        // The link field is included in the selected fields so its pk can be read when building
        // the map below.
        DynamicObject[] query = BusinessDataServiceHelper.load("mpdm_resource", "number,name,status,enable,keyresource," +
                        "resourcenumber,resourcename," + "group," + resName,
                qf.toArray());
        // Maps each linked source pk to its resource; Collectors.toMap throws
        // IllegalStateException if two loaded resources link the same key.
        Map<Object, DynamicObject> collect = Arrays.stream(query).collect(Collectors.toMap(t -> t.getDynamicObject(resName).getPkValue(), t -> t));
        for (DynamicObject bill : bills) {
            Object enable = bill.get("enable");
            Object status = bill.get("status");
            String number = bill.getString("number");
            String name = bill.getString("name");
            Object pkValue = bill.getPkValue();

            // For persons the user's pk and number replace the bill's, while the name still comes
            // from the bill.
            if (StringUtils.equals("mpdm_manuperson", resCatory)) {
                DynamicObject user = bill.getDynamicObject("user");
                if (Objects.isNull(user)) {
                    continue;
                } else {
                    pkValue = user.getPkValue();
                    number = user.getString("number");
                }
            }
            DynamicObject res = null;
            // An existing resource is updated in place; a new one gets its group and link field
            // only here, at creation.
            if (collect.containsKey(pkValue)) {
                res = collect.get(pkValue);
                needUpdateReses.add(res);
            } else {
                res = BusinessDataServiceHelper.newDynamicObject("mpdm_resource");
                res.set("group", catid);
                res.set(resName, pkValue);
                needSaveReses.add(res);
            }
            res.set("resourcenumber", number);
            res.set("resourcename", name);
            res.set("number", number);
            res.set("name", name);
            res.set("status", status);
            res.set("enable", enable);
            res.set("keyresource", bill.getBoolean("keyresource"));
        }
        // New and existing records are saved in two separate calls; an empty set yields an empty
        // array.
        SaveServiceHelper.save(needSaveReses.toArray(new DynamicObject[]{}));
        SaveServiceHelper.save(needUpdateReses.toArray(new DynamicObject[]{}));
    }


    /**
     * Returns the fixed group id for each of the three supported types, and 0 for any other type.
     */
    private static Long getResourceCat(String resourceName) {
        Long res = 0L;
        switch (resourceName) {
            case "mpdm_equipment":
                res = 2216145859190504448L;
                break;
            case "mpdm_manuperson":
                res = 2216810681590708224L;
                break;
            case "mpdm_manresourcegroup":
                res = 2218335321538482176L;
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Maps the source type to its link field on mpdm_resource; any other type yields "", which
     * makes both public methods return early.
     */
    private static String getResourceField(String resCatory) {
        String res = "";
        switch (resCatory) {
            case "mpdm_equipment":
                res = "equipment";
                break;
            case "mpdm_manuperson":
                res = "person";
                break;
            case "mpdm_manresourcegroup":
                res = "personresource";
                break;
            default:
                break;
        }
        return res;
    }

    private static String getResCatory(DynamicObject[] bills) {

        String res = "";
        // A null or empty array gives "", so both public methods return before touching any
        // resource.
        if (Objects.isNull(bills) || bills.length == 0) {
            return res;
        }
        return bills[0].getDynamicObjectType().getName();
    }


}
