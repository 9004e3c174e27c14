/*
 * Empty class with no members.
 */
package kd.bd.mpdm.business.splitandrestruct.service.srcbills;

public class SplitAndRestructOrderService {
}
