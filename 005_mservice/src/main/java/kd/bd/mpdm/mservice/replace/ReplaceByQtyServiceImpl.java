/*
 * Bridges a string-based service call to ReplaceByQtyBusiness: the JSON text is parsed into an
 * array of allocated-log DTOs, processed, and the resulting array is serialised back to JSON.
 */
package kd.bd.mpdm.mservice.replace;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.common.business.ReplaceByQtyBusiness;
import kd.bd.mpdm.common.dto.MpdmAllocatedLogDataDtos;
import kd.bd.mpdm.mservice.api.replace.IReplaceByQtyService;

public class ReplaceByQtyServiceImpl implements IReplaceByQtyService {
    @Override
    public String replaceByQty(String srcMapStr) {
        MpdmAllocatedLogDataDtos[] dataDtoArrays = JSON.parseObject(srcMapStr, MpdmAllocatedLogDataDtos[].class);
        MpdmAllocatedLogDataDtos[] result = ReplaceByQtyBusiness.replaceByQty(dataDtoArrays);
        return JSON.toJSONString(result);
    }
}
