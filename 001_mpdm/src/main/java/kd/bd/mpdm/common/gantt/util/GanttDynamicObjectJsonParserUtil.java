/*
 * Turns Base64 text holding gzip-compressed JSON into dynamic objects of a given type. The text is
 * decoded and inflated into a string, which is parsed as a JSON array of strings. Each element is
 * then deserialized with the platform serializer bound to the supplied type, and the results keep
 * the array order.
 */
package kd.bd.mpdm.common.gantt.util;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GanttDynamicObjectJsonParserUtil {
    private static final Log logger = LogFactory.getLog(GanttDynamicObjectJsonParserUtil.class);

    public static Object[] deserialize(final String str, final DynamicObjectType dynamicObjectType) {
        String outStr = "";
        GZIPInputStream gunzip = null;
        try {
            // Malformed Base64 fails here and bad gzip data fails in the stream below; both reach
            // the catch, and the finally block closes the gzip stream if it was opened.
            byte[] bytes = Base64.getDecoder().decode(str);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            gunzip = new GZIPInputStream(in);
            final byte[] buffer = new byte[256];
            int bytesRead;
            // read returns -1 only at end of stream, so the loop stops there; a zero-length read
            // just writes nothing.
            while ((bytesRead = gunzip.read(buffer)) >= 0) {
                out.write(buffer, 0, bytesRead);
            }
            // toString decodes the inflated bytes with the platform default charset.
            outStr = out.toString();
        } catch (Exception ex) {
            // A Base64 or gzip failure is logged and rethrown with its cause.
            logger.error(ex.getMessage(), ex);
            throw new IllegalArgumentException(ex.getMessage(), ex);
        } finally {
            try {
                if (gunzip != null) {
                    gunzip.close();
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
        final DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dynamicObjectType);
        binder.setOnlyDbProperty(false);
        final DcJsonSerializer serializer = new DcJsonSerializer(binder);
        // The decompressed text must be a JSON array of strings, each string holding one
        // serialized object.
        final String[] jsonStrings = (String[])JSON.parseObject(outStr, String[].class);
        final Object[] result = new Object[jsonStrings.length];
        for (int i = 0; i < jsonStrings.length; ++i) {
            // Each element is deserialized on its own; the null class argument leaves the target
            // type to the binder built from dynamicObjectType.
            final DynamicObject dynamicObject = (DynamicObject)serializer.deserializeFromString(jsonStrings[i], (Class)null);
            result[i] = dynamicObject;
        }
        return result;
    }
}
