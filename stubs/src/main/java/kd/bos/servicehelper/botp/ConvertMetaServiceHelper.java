// Stand-in for the platform's kd.bos.servicehelper.botp.ConvertMetaServiceHelper: conversion metadata: the targets a
// source is registered to convert to (convert.<source>.<target>), a bill's link settings and the tables of its rows.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertMetaServiceHelper {

    public static List<ConvertBill> loadConvertBills(String sourceEntityNumber, ConvertOpType opType) {
        List<ConvertBill> bills = new ArrayList<>();
        String prefix = "convert." + sourceEntityNumber + ".";
        for (String key : host.Registry.keys(prefix)) {
            bills.add(new ConvertBill(key.substring(prefix.length())));
        }
        return bills;
    }

    /** The bill's link settings: the tracker table and a link table for the header and each entry (t_<key>_lk). */
    public static LinkSetElement loadLinkSet(String entityNumber) {
        LinkSetElement linkSet = new LinkSetElement("t_botp_billtracker");
        for (String key : EntityMetadataCache.getDataEntityType(entityNumber).getAllEntities().keySet()) {
            linkSet.getItems().add(new LinkSetItemElement(key, "t_" + key + "_lk"));
        }
        return linkSet;
    }

    public static TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return TableDefine.of(entityNumber, entityKey);
    }
}
