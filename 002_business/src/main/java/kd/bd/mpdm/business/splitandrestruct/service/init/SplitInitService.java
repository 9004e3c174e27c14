package kd.bd.mpdm.business.splitandrestruct.service.init;

/**
 * Adds nothing, so it runs the inherited validation and data setup unchanged.
 */
public class SplitInitService extends SplitAndRestructInitService {
}
