/*
 * Bundles the four inputs of one split-and-restructure run (business data, request, config and
 * args) in one object that callers can pass around. Each getter creates an empty instance on first
 * read and keeps it, so callers always get a non-null object, and later reads return that same
 * instance.
 */
package kd.bd.mpdm.business.splitandrestruct.dto;

public class SplitAndRestructContext {
    private SplitAndRestructBizData splitAndRestructBizData;
    private SplitAndRestructRequest splitAndRestructRequest;
    private SplitAndRestructConfig splitAndRestructConfig;
    private SplitAndRestructArgs splitAndRestructArgs;

    public SplitAndRestructBizData getSplitAndRestructBizData() {
        if (splitAndRestructBizData == null) {
            splitAndRestructBizData = new SplitAndRestructBizData();
        }
        return splitAndRestructBizData;
    }

    /**
     * Passing null here makes the next get build a fresh empty object, so anything stored in the
     * old one is lost.
     */
    public void setSplitAndRestructBizData(SplitAndRestructBizData splitAndRestructBizData) {
        this.splitAndRestructBizData = splitAndRestructBizData;
    }

    public SplitAndRestructRequest getSplitAndRestructRequest() {
        if (splitAndRestructRequest == null) {
            splitAndRestructRequest = new SplitAndRestructRequest();
        }
        return splitAndRestructRequest;
    }

    public void setSplitAndRestructRequest(SplitAndRestructRequest splitAndRestructRequest) {
        this.splitAndRestructRequest = splitAndRestructRequest;
    }

    public SplitAndRestructConfig getSplitAndRestructConfig() {
        if (splitAndRestructConfig == null) {
            splitAndRestructConfig = new SplitAndRestructConfig();
        }
        return splitAndRestructConfig;
    }

    public void setSplitAndRestructConfig(SplitAndRestructConfig splitAndRestructConfig) {
        this.splitAndRestructConfig = splitAndRestructConfig;
    }

    /**
     * Same lazy pattern as the other three getters, so changes made to the returned object persist
     * in this context.
     */
    public SplitAndRestructArgs getSplitAndRestructArgs() {
        if (splitAndRestructArgs == null) {
            splitAndRestructArgs = new SplitAndRestructArgs();
        }
        return splitAndRestructArgs;
    }

    public void setSplitAndRestructArgs(SplitAndRestructArgs splitAndRestructArgs) {
        this.splitAndRestructArgs = splitAndRestructArgs;
    }
}
