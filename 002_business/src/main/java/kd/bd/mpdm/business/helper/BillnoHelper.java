/*
 * Generates batches of document numbers for each organization. For each org id and count, it
 * builds an empty object of the entity's type and asks the code rule service for that org's rule.
 * When a rule exists, the service supplies the batch. Otherwise the numbers are built from the
 * default name, a second-resolution timestamp and a 1-based sequence.
 */
package kd.bd.mpdm.business.helper;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 按组织批量生成单据编号，无编码规则时使用默认名称加时间戳生成
 */
public class BillnoHelper {

    public static Map<Long, String[]> genBillnos(String entityKey, Map<Long, Integer> orgCount, String defaultName){
        Map<Long, String[]> retBillNos = new HashMap<>(16);
        orgCount.forEach((orgId,count) ->{
            String orgIdStr = String.valueOf(orgId);
            DynamicObject dataInfo=new DynamicObject(MetadataServiceHelper.getDataEntityType(entityKey));
            CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(entityKey, dataInfo, orgIdStr);
            if(null == codeRuleInfo){
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                String formatStr = format.format(KDDateUtils.now());
                // The timestamp is taken once per org, so that org's numbers differ only by the
                // suffix; a count of 3 appends 1, 2 and 3 after the 14-digit timestamp.
                String[] billNoArr = new String[count];
                for (int i = 0; i <count; i++) {
                    billNoArr[i] = defaultName + formatStr + (1 + i);
                }
                retBillNos.put(orgId,billNoArr);
            }else {
                retBillNos.put(orgId,CodeRuleServiceHelper.getBatchNumber(entityKey,dataInfo,orgIdStr,count));
            }

        });
        return retBillNos;
    }
}
