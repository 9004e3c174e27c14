/*
 * Default auto-backflush extension: it ignores both the bill and the entry, logs a start message
 * and returns TRUE for every call.
 */
package kd.bd.mpdm.opplugin.report.tplop;

import kd.bd.mpdm.mservice.api.order.IMftAutoBackFlushExt;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MftAutoBackFlushExt implements IMftAutoBackFlushExt {

    private static final Log logger = LogFactory.getLog(MftAutoBackFlushExt.class);


    @Override
    public Boolean autoBackFlushVal(DynamicObject mftReptBill, DynamicObject mftReptEntry) {

        // 定制可以在这里实现逻辑

        logger.info("MftAutoBackFlushExt-----开始---");

        return Boolean.TRUE;
    }


}
