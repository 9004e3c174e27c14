package kd.bd.mpdm.business.splitandrestruct.service.newstock;

/**
 * class_name: RestructInventStockService <br>
 * description: <定制重组部分的物料汇总信息>
 *          供重组的汇总信息不需要特殊处理
 */
public class RestructInventStockService extends RestructStockService {
}
