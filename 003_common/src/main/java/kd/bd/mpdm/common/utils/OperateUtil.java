/*
 * Turns a platform OperationResult into one error string. The string joins the top-level message,
 * every validation error's messages and the interaction context's simple message. The message and
 * the full result are logged at info level.
 */
package kd.bd.mpdm.common.utils;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.CollectionUtils;

public class OperateUtil {

    public static final Log logger = LogFactory.getLog(OperateUtil.class);

    public OperateUtil() {
    }

    public static String getErrMsg(OperationResult operateResult) {
        // Truncates to at most 2000 characters; for example a 2500-character message keeps its
        // first 2000, and a shorter one is returned whole.
        String fullErrMsg = repalceNull(getFullErrMsg(operateResult));
        int endIndex = Math.min(fullErrMsg.length(), 2000);
        return fullErrMsg.substring(0, endIndex);
    }

    public static String getErrMsgX(OperationResult operateResult) {
        // For a successful result this returns "" without building or logging the message.
        if (!operateResult.isSuccess()) {
            return getErrMsg(operateResult);
        }
        return "";
    }

    public static String getFullErrMsg(OperationResult operateResult) {
        // Serializes the whole result with fastjson for logging on every call.
        logger.info("getErrMsg:operateResult:{}", JSON.toJSONString(operateResult));
        StringBuilder sb = new StringBuilder();
        sb.append(repalceNull(operateResult.getMessage()));
        ValidateResultCollection validateResultCollection = operateResult.getValidateResult();
        // Error texts are appended back to back with no separator, and any null piece contributes
        // nothing.
        List<ValidateResult> validateErrors = validateResultCollection.getValidateErrors();
        if (CollectionUtils.isNotEmpty(validateErrors)) {
            for (ValidateResult validateResult : validateErrors) {
                List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                for (OperateErrorInfo errInfo : allErrorInfo) {
                    sb.append(repalceNull(errInfo.getMessage()));
                }
            }
        }
        InteractionContext interactionContext = operateResult.getInteractionContext();
        if(null != interactionContext){
        	sb.append(repalceNull(interactionContext.getSimpleMessage()));
        }
        String fullErrMsg = sb.toString();
        logger.info("fullErrMsg:{}",fullErrMsg);
        return fullErrMsg;
    }

    private static String repalceNull(String str) {
        return null == str ? "" : str;
    }
}
