package kd.bd.mpdm.business.splitandrestruct.service.newmanftech;

/**
 * 拆分重组-生产工单新的工艺路线单元
 *
 */
public class ProRestructNewManftechService extends RestructNewManftechService {
}
