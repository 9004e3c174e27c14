/*
 * Helpers around the platform's distributed-transaction SDK: opening and registering an EC global
 * session, checking bills for unfinished transactions, and reading back a failed branch's error.
 * Business errors are thrown wrapped between the BiZ# and #BiZ markers. checkFailBranch later
 * strips those markers from a branch's stored error text through extractBizMsg. The session type
 * chosen by executeEC depends on whichever listen session is current at the time of the call.
 */
package kd.bd.mpdm.common.dtx;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.entity.BranchExecuteInfo;
import kd.bos.kdtx.sdk.api.KdtxBusinessHelper;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.session.ListenSession;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class KDTXUtils {

    /**
     * Opening marker of a wrapped business message. It is always paired with BIZ_EXP_SUF, and the
     * text between them is what extractBizMsg returns.
     */
    public static final String BIZ_EXP_PRE = "BiZ#";

    public static final String BIZ_EXP_SUF = "#BiZ";

    /**
     * 执行EC
     * @param scenesCode
     * @param branchScenesCode
     * @param cloudId
     * @param appId
     * @param dbRoute
     * @param serviceName
     * @param businessType
     * @param businessInfo
     * @param param
     * @param bizId
     * @param async
     */
    public static void executeEC(String scenesCode,String branchScenesCode,String cloudId,String appId,String dbRoute, String serviceName,String businessType,List<String> businessInfo, Param param,String bizId,boolean async){
        // If a session for a different scene is already active, the new one joins it as
        // COMBINATION. With no session, or one for the same scene, it is REENTRANT. For example, a
        // current scene of pom_mftorder with scenesCode pom_issueplancalc gives COMBINATION.
        GlobalSessionType sessionType = null;
        ECSession session = (ECSession) ListenSession.getCurrentSession();
        if (session != null && !scenesCode.equals(session.getScenesCode())) {
            sessionType = GlobalSessionType.COMBINATION;
        } else {
            sessionType = GlobalSessionType.REENTRANT;
        }



        executeEC(sessionType,scenesCode,branchScenesCode,cloudId,appId,dbRoute,serviceName,businessType,businessInfo,param,bizId,async);


    }

    private static void executeEC(GlobalSessionType sessionType,String scenesCode,String branchScenesCode,String cloudId,String appId,String dbRoute, String serviceName,String businessType,List<String> businessInfo, Param param,String bizId,boolean async){
        // The global session is begun on the given route before the branch service and its
        // parameters are registered under it.
        ECGlobalSession.begin(scenesCode, DBRoute.of(dbRoute), sessionType);
        ECGlobalSession.register(cloudId, appId, serviceName, param,branchScenesCode,bizId);
        // businessType and businessInfo are set only when the info list is non-empty. With a null
        // or empty list, businessType is ignored.
        if (!CollectionUtils.isEmpty(businessInfo)) {
            ECGlobalSession.setBusinessType(businessType);
            ECGlobalSession.setBusinessInfo(businessInfo);
        }
        ECGlobalSession.setAsync(async);
    }

    public static String checkUnFinishedDtxMsg(String businessType,List<String> billnos, String operationName){
        String checkMsg = null;
        // Returns null when no listed bill has an unfinished transaction. Otherwise the returned
        // message names the unfinished bill numbers and the blocked operation.
        List<String> unFinishedBillnos = TxCheckUtil.loadUnfinishedTx(businessType, billnos);
        if(unFinishedBillnos.size()>0){
            checkMsg = String.format(ResManager.loadKDString("单据“%1$s”存在未完成的业务逻辑，不能%2$s，请通过“分布式管理>分布式事务>事务查询”菜单查看相关信息。", "KDTXUtils_0", "bd-mpdm-common", new Object[0]), unFinishedBillnos,operationName);
        }

        return checkMsg;
    }


    /***
     * 检查事务内某个分支事务结果，返回目标分支事务的业务报错信息
     * @param businessId 上层业务事务的businessId
     * @param targetBranchCodes 目标分支事务编码
     * @return 目标分支事务的报错信息，不存在时返回null
     */
    public static String  checkFailBranch(String businessId, List<String> targetBranchCodes) {
        // Results are keyed by transaction id. The first branch found in any transaction whose
        // scene code is among targetBranchCodes decides the result, and map iteration order picks
        // which transaction is checked first.
        Map<String, List<BranchExecuteInfo>> uncompletedRelativeTxBranchExecuteIfs = KdtxBusinessHelper.queryUncompletedRelativeTxBranchExecuteInfos(businessId);
        if(uncompletedRelativeTxBranchExecuteIfs.size()>0){
            for(Map.Entry<String, List<BranchExecuteInfo>> entry: uncompletedRelativeTxBranchExecuteIfs.entrySet()){
                String xid = entry.getKey();
                List<BranchExecuteInfo> branchExecuteInfos = entry.getValue();
                // 目标事务是否存在
                Optional<BranchExecuteInfo> branchExecuteInfo = branchExecuteInfos.stream()
                        .filter(k -> targetBranchCodes.contains(k.getBranchSceneCode())).findAny();
                if (branchExecuteInfo.isPresent()) {
                    BranchExecuteInfo info = branchExecuteInfo.get();
                    // The branch's stored error has its BiZ# and #BiZ markers stripped when
                    // present. Otherwise it is returned as stored.
                    return extractBizMsg(info.getBranchError());
                }

            }
        }
        // Reached when no uncompleted transaction contains a target branch.
        return null;
    }

    public static void throwExceptionWithFlag(KDBizException e){

        String msg = e.getMessage();
        // A message already carrying both markers is rethrown unchanged, so it is never wrapped
        // twice. Otherwise it is wrapped, for example "stock short" becomes "BiZ#stock short#BiZ".
        int start = msg.indexOf(BIZ_EXP_PRE);
        int end = msg.indexOf(BIZ_EXP_SUF, start);

        if (start == -1 || end == -1) {
            throw new KDBizException(BIZ_EXP_PRE + e.getMessage() + BIZ_EXP_SUF);
        }else{
            throw  e;
        }


    }
    /**
     * Always throws. The given text is wrapped in the markers so that checkFailBranch can recover
     * it later.
     */
    public static void throwExceptionWithFlag(String errorMsg){

        throw new KDBizException(BIZ_EXP_PRE + errorMsg + BIZ_EXP_SUF);

    }

    /**
     * Returns the text between the first BiZ# and the next #BiZ. Null, empty or unmarked input
     * comes back unchanged. For example, "x BiZ#stock short#BiZ y" gives "stock short".
     */
    private static String extractBizMsg(String input) {
        if(StringUtils.isNotEmpty(input)){
            int start = input.indexOf(BIZ_EXP_PRE);
            int end = input.indexOf(BIZ_EXP_SUF, start);

            if (start != -1 && end != -1) {
                // Skips the four marker characters so the substring starts at the message itself.
                start += BIZ_EXP_PRE.length();
                return input.substring(start, end);
            }
        }

        return input;
    }
}
