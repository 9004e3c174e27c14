package kd.bd.mpdm.business.splitandrestruct.service.manuinbill;

/**
 * Declares no members, so it behaves exactly as SplitAndRestructManuinbillService does.
 */
public class RestructManuinbillService extends SplitAndRestructManuinbillService {
}
