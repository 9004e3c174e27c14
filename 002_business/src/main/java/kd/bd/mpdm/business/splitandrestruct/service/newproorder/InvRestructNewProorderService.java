/*
 * Inherits the pick-list generation steps of SplitAndRestructNewProorderService unchanged and adds
 * no members.
 */
package kd.bd.mpdm.business.splitandrestruct.service.newproorder;

public class InvRestructNewProorderService extends SplitAndRestructNewProorderService {}
