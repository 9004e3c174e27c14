/*
 * Runs a data initialization by dispatching the execUpdate method of the
 * IReportExtModelHisDataUpdate business service (app arguments mpscmm and msplan) with no
 * arguments, logging before and after. A non-empty string result is treated as an error message
 * and raised as a KDBizException, while a null or empty result counts as success.
 */
package kd.bd.mpdm.mservice.init.impl;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class ReportExtModelDataInitImpl extends AbstractDataInitImpl {
    protected static final Log logger = LogFactory.getLog(ReportExtModelDataInitImpl.class);
    public void execInit(Long configId){
        logger.info("------------ReportExtModelDataInitImpl init begin----------------");
        String result = (String)DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IReportExtModelHisDataUpdate", "execUpdate", new Object[0]);
        if(!StringUtils.isEmpty(result)){
            throw new KDBizException(new ErrorCode("execInit", result));
        }
        logger.info("------------ReportExtModelDataInitImpl init end----------------");
    }

}
