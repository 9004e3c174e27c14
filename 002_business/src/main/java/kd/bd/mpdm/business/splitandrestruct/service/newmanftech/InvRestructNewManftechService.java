package kd.bd.mpdm.business.splitandrestruct.service.newmanftech;

/**
 * 拆分重组-委外加工单新的工艺路线单元
 *
 */
public class InvRestructNewManftechService extends RestructNewManftechService{

}
