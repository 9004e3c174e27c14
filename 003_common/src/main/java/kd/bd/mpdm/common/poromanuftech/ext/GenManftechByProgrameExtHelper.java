/*
 * Wraps a new default GenManftechByProgrameExt in a PluginProxy for IGenManftechByProgrameExt
 * under the key "PROP_PROGRAME_MANFTECH_EXT", passing null as the last argument.
 */
package kd.bd.mpdm.common.poromanuftech.ext;

import kd.bos.extplugin.PluginProxy;

public class GenManftechByProgrameExtHelper {

    public static PluginProxy<IGenManftechByProgrameExt> genExtPluginxy() {
        IGenManftechByProgrameExt extPluginClass = new GenManftechByProgrameExt();
        return PluginProxy.create(extPluginClass, IGenManftechByProgrameExt.class, "PROP_PROGRAME_MANFTECH_EXT", null);
    }

}
