/*
 * Holds the ignoreValid option; its getter reports an unset (null) flag as false, so callers
 * always receive a non-null Boolean.
 */
package kd.bd.mpdm.business.splitandrestruct.dto;

public class SplitAndRestructArgs {
	
	/** 忽略拦截逻辑，为true时会忽略 */
	private Boolean ignoreValid;
	
	public Boolean getIgnoreValid() {
		return null == ignoreValid ? Boolean.FALSE : ignoreValid;
	}
	public void setIgnoreValid(Boolean ignoreValid) {
		this.ignoreValid = ignoreValid;
	}

}
