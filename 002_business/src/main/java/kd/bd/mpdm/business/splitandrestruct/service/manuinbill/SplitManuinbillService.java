package kd.bd.mpdm.business.splitandrestruct.service.manuinbill;

/**
 * <h1>完工入库单逻辑处理单元</h1>
 */
public class SplitManuinbillService extends SplitAndRestructManuinbillService {

}
