package kd.bd.mpdm.business.splitandrestruct.service.newreturnorder;

/**
 * Inherits the return-bill generation steps of SplitAndRestructNewReturnorderService unchanged and
 * adds no members.
 */
public class RestructNewReturnorderService extends SplitAndRestructNewReturnorderService {

}
