/*
 * Gathers, once in the constructor, the metadata that links a target bill and its entry to a
 * source bill and its entry. This covers the target's primary key aliases, database route key,
 * tracker table and link table names, plus the table ids of all four entities. The getters then
 * return these cached values without further lookups. A list of link rows can be attached later
 * through the setter.
 */
package kd.bd.mpdm.common.botp;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

public class BotpLink {
    private String tBillName;
    private String tEntryName;
    private long tBillTableId;
    private long tEntryTableId;
    private String tcTableName;
    /**
     * This and the head link table name below stay null unless a link-set item has the matching
     * parent entity key.
     */
    private String tEntryLkTableName;
    private String tHeadLkTableName;
    private String tBillPkFieldName;
    private String tEntryPkName;
    private String tRouteKey;
    private String sBillName;
    private String sEntryName;
    private long sBillTableId;
    private long sEntryTableId;
    /**
     * Null until setEntryLinkRows is called; the constructor never fills it.
     */
    private List<BotpLinkRow> entryLinkRows;

    public BotpLink(String tBillName, String tEntryName, String sBillName, String sEntryName) {
        this.tBillName = tBillName;
        this.tEntryName = tEntryName;
        this.sBillName = sBillName;
        this.sEntryName = sEntryName;
        // The target's main entity type supplies the bill primary key alias, the entry type and
        // the database route key.
        MainEntityType tmainEntityInfo = EntityMetadataCache.getDataEntityType(tBillName);
        tBillPkFieldName = tmainEntityInfo.getPrimaryKey()
            .getAlias();
        EntityType tentryType = (EntityType)tmainEntityInfo.getAllEntities()
            .get(tEntryName);
        // If the target bill has no entity under tEntryName, the entry key alias stays null, yet
        // the entry table-define lookup below still uses that name.
        if (tentryType != null) {
            tEntryPkName = tentryType.getPrimaryKey()
                .getAlias();
        }
        tRouteKey = tmainEntityInfo.getDBRouteKey();
        LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(tBillName);
        tcTableName = linkSet.getTrackerTable();
        // Items are matched on parent entity key: the bill key gives the head link table and the
        // entry key gives the entry link table. If several items match the same key, the last one
        // read wins.
        for (LinkSetItemElement element : linkSet.getItems()) {
            if (element.getParentEntityKey()
                .equals(tBillName)) {
                tHeadLkTableName = element.getTableName();
            } else if (element.getParentEntityKey()
                .equals(tEntryName)) {
                tEntryLkTableName = element.getTableName();
            }
        }
        // Table ids come from the table definitions of the target bill and entry, then of the
        // source bill and entry, so the metadata cache must know all four names.
        TableDefine tTableDefine = EntityMetadataCache.loadMainTableDefine(tBillName);
        TableDefine tEntryTableDefine = EntityMetadataCache.loadTableDefine(tBillName, tEntryName);
        tBillTableId = tTableDefine.getTableId();
        tEntryTableId = tEntryTableDefine.getTableId();
        TableDefine sTableDefine = EntityMetadataCache.loadMainTableDefine(sBillName);
        TableDefine sEntryTableDefine = EntityMetadataCache.loadTableDefine(sBillName, sEntryName);
        sBillTableId = sTableDefine.getTableId();
        sEntryTableId = sEntryTableDefine.getTableId();
    }

    public String gettBillName() {
        return tBillName;
    }

    public String gettEntryName() {
        return tEntryName;
    }

    public long gettBillTableId() {
        return tBillTableId;
    }

    public long gettEntryTableId() {
        return tEntryTableId;
    }

    public String getTcTableName() {
        return tcTableName;
    }

    public String gettEntryLkTableName() {
        return tEntryLkTableName;
    }

    public String gettHeadLkTableName() {
        return tHeadLkTableName;
    }

    public String gettBillPkFieldName() {
        return tBillPkFieldName;
    }

    public String gettEntryPkName() {
        return tEntryPkName;
    }

    public String gettRouteKey() {
        return tRouteKey;
    }

    public String getsBillName() {
        return sBillName;
    }

    public String getsEntryName() {
        return sEntryName;
    }

    public long getsBillTableId() {
        return sBillTableId;
    }

    public long getsEntryTableId() {
        return sEntryTableId;
    }

    public List<BotpLinkRow> getEntryLinkRows() {
        return entryLinkRows;
    }

    public void setEntryLinkRows(List<BotpLinkRow> entryLinkRows) {
        this.entryLinkRows = entryLinkRows;
    }

}
