/*
 * Copies field values from an entry made by a conversion onto an existing entry. It also reads,
 * from a classpath properties file, the fields of an entity that must not be overwritten.
 * getConfigNoUpdateFieldSet builds a set in the form convertEntry takes as notUpdateFieldSet.
 * convertEntry only overwrites fields where the converted value is present and allowed.
 */
package kd.bd.mpdm.opplugin.botp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 单据转换后把转换生成的分录值写到已有单据的分录上
 */
public class BotpConvertUtils {

    /** 各实体转换后不更新的字段配置：实体标识=字段1,字段2 */
    private static final String NO_UPDATE_CONFIG = "mpdm-botp-noupdatefields.properties";

    /**
     * 把转换生成的分录字段值复制到目标分录：跳过不更新字段和子分录；数量字段只在转换值非零时更新，其他字段只在转换值非空时更新
     *
     * @param srcEntry 转换生成的分录
     * @param tgtEntry 要更新的分录
     * @param notUpdateFieldSet 不更新的字段
     * @param updateQtyFieldSet 从源单更新的数量字段
     */
    public static void convertEntry(DynamicObject srcEntry, DynamicObject tgtEntry, Set<String> notUpdateFieldSet,
            Set<String> updateQtyFieldSet) {
        // The loop walks the source entry's properties, so a field the target lacks is skipped
        // rather than set.
        for (IDataEntityProperty property : srcEntry.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property instanceof ICollectionProperty || notUpdateFieldSet.contains(name)
                    || !tgtEntry.containsProperty(name)) {
                continue;
            }
            Object value = srcEntry.get(name);
            // Null or empty-string values never overwrite the target, so a blank converted field
            // keeps the existing value.
            if (value == null || "".equals(value)) {
                continue;
            }
            // A listed quantity of zero is skipped, including 0.00 because signum ignores scale. A
            // zero in a field not in the set is still copied.
            if (updateQtyFieldSet.contains(name) && value instanceof BigDecimal && ((BigDecimal) value).signum() == 0) {
                continue;
            }
            tgtEntry.set(name, value);
        }
    }

    /**
     * 读取实体配置的不更新字段，返回可修改的新集合
     */
    public static Set<String> getConfigNoUpdateFieldSet(String entityName) {
        Set<String> fieldSet = new HashSet<>(16);
        Properties config = new Properties();
        // If the resource is missing, the properties stay empty and every entity gets an empty
        // set. A read error becomes an IllegalStateException.
        try (InputStream in = BotpConvertUtils.class.getClassLoader().getResourceAsStream(NO_UPDATE_CONFIG)) {
            if (in != null) {
                config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // A line "entityA= a, b ,," gives {a, b}: spaces are trimmed and blank items dropped; an
        // entity with no line gives an empty set.
        for (String field : config.getProperty(entityName, "").split(",")) {
            if (!field.trim().isEmpty()) {
                fieldSet.add(field.trim());
            }
        }
        return fieldSet;
    }
}
