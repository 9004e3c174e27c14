/*
 * Builds a new PluginProxy on each call, wrapping a fresh MftAutoBackFlushExt for
 * IMftAutoBackFlushExt under the key MPDM_AUTOBACKFLUSH_EXT.
 */
package kd.bd.mpdm.opplugin.report.tplop;

import kd.bd.mpdm.mservice.api.order.IMftAutoBackFlushExt;
import kd.bos.extplugin.PluginProxy;

public class MftAutoBackFlushHelper {

    public static PluginProxy<IMftAutoBackFlushExt> genExtPluginxy() {
        IMftAutoBackFlushExt extPluginClass = new MftAutoBackFlushExt();
        return PluginProxy.create(extPluginClass, IMftAutoBackFlushExt.class,"MPDM_AUTOBACKFLUSH_EXT",null);
    }

}
