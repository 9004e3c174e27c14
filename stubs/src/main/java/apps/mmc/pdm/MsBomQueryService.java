// Stand-in for the PDM app's (mmc/pdm) MsBomQueryService, another app of the platform that is not rebuilt: its BOM cache
// is the store's pdm_mftbom rows. A BOM of a material is the enabled one of that material's master that the org may use,
// of one of the asked BOM types, whose version (a bd_bomversion row) is in effect at the expand date; a manufacturing
// version naming a BOM asks for that BOM alone. Of several, the one with the latest version effect date answers.
package apps.mmc.pdm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import apps.AppRows;
import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class MsBomQueryService {

    private static final String BOM = "pdm_mftbom";

    public DynamicObject queryBomCacheById(Object id) {
        return AppRows.byId(BOM, id);
    }

    public DynamicObject queryBomCacheByMaterial(DynamicObject material, Long orgId, DynamicObject manuversion,
            Set<Long> bomTypeIds, Date expandDate, String selectProperties, String orderBy, DynamicObject auxproperty) {
        return bomOf(material, orgId, manuversion, bomTypeIds, expandDate);
    }

    public DynamicObject getBomFromCache(DynamicObject material, Long orgId, DynamicObject manuversion, Set<Long> bomTypeIds,
            DynamicObject auxproperty, Long configuredCodeId, DynamicObject requireType, DynamicObject wbs,
            DynamicObject project, DynamicObject track, Date expandDate, String selectProperties, String orderBy) {
        return bomOf(material, orgId, manuversion, bomTypeIds, expandDate);
    }

    /** The BOM entry rows of those entry ids, keyed by entry id. */
    public Map<Long, DynamicObject> queryBomEntryBySet(Set<Long> entryIds) {
        Map<Long, DynamicObject> entries = new HashMap<>();
        for (DynamicObject bom : DataStore.get().rows(BOM)) {
            for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
                if (entryIds.contains(Values.toLong(entry.getPkValue()))) {
                    entries.put(Values.toLong(entry.getPkValue()), DataStore.copy(entry));
                }
            }
        }
        return entries;
    }

    static DynamicObject bomOf(Object material, Long orgId, DynamicObject manuversion, Set<Long> bomTypeIds,
            Date expandDate) {
        long master = AppRows.masterOf(material);
        long versionBom = manuversion == null ? 0L : Values.toLong(manuversion.get("bom"));
        DynamicObject found = null;
        Date foundFrom = null;
        for (DynamicObject bom : DataStore.get().rows(BOM)) {
            boolean fits = AppRows.masterOf(bom.get("material")) == master && AppRows.enabled(bom)
                    && AppRows.usableBy(bom, orgId == null ? 0L : orgId)
                    && (bomTypeIds == null || bomTypeIds.isEmpty() || bomTypeIds.contains(Values.toLong(bom.get("type"))))
                    && (versionBom == 0L || versionBom == Values.toLong(bom.getPkValue()));
            Object version = bom.get("version");
            DynamicObject versionRow = version instanceof DynamicObject ? (DynamicObject) version : null;
            Date from = versionRow == null ? null : Values.toDate(versionRow.get("effectdate"));
            if (fits && AppRows.inEffect(versionRow, "effectdate", "invaliddate", expandDate)
                    && (found == null || from != null && (foundFrom == null || from.after(foundFrom)))) {
                found = bom;
                foundFrom = from;
            }
        }
        return found == null ? null : DataStore.copy(found);
    }
}
