package kd.bd.mpdm.formplugin.pluginkit;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/** K14: pulling the plug-ins of chosen apps, finding the forms that use a plug-in class, finding unset boolean fields. */
public class PluginKitFormsTest {

    private String run(String script) {
        return Host.run(getClass().getResourceAsStream(script));
    }

    /** One record per plug-in occurrence of the chosen app's forms, counted by class, and one per service plug-in of a
     *  configuration, with the app and cloud of its form; no app chosen: a tip. */
    @Test
    public void pullSavesOneRecordPerPluginOccurrence() {
        String out = run("/k14-related-plugins.json");
        assertTrue(out, out.contains("tip: 请选择要查询的应用。"));
        assertTrue(out, out.contains("metanumber=mpdm_replacebyqty, metaname=按数量替代, oppname=submit, oppnumber=submit, "
                + "pluginclass=kd.bd.mpdm.opplugin.bombasedata.ReplaceByQtyValidator, isenable=true, isinherit=false, plugintype=E, usedtimes=2, recversion=V1"));
        assertTrue(out, out.contains("pluginclass=kd.bd.mpdm.opplugin.proConfig.FeatureUpdateConfigOp"));
        assertTrue(out, out.contains("cloudname=基础服务云, appnumber=mpdm, appname=制造基础, metanumber=mpdm_replacebyqty, metaname=按数量替代, "
                + "oppname=自动替代, oppnumber=autoreplace, pluginclass=kd.x.AutoReplaceService, isenable=true, plugintype=F"));
        assertTrue(out, out.contains("list mpdm_apprelatedplugin: 8 rows"));
    }

    /** The stored designs that mention the class narrow the forms; operation and page rows show where it runs. */
    @Test
    public void finderListsFormsUsingAPluginClass() {
        String out = run("/k14-plugin-finder.json");
        assertTrue(out, out.contains("tip: 请选择要操作的单据对象。"));
        assertTrue(out, out.contains("operatepluginentity[1]: cloudnumber1=BD cloudname1=基础服务云 operatepluginappclass=mpdm operatepluginappname=制造基础 "
                + "operatepluginclass=mpdm_replacebyqty operatepluginname=按数量替代 operationkey=submit"));
        assertTrue(out, out.contains("formpluginentity[0]: cloudnumber=BD cloudname=基础服务云 pluginappclass=mpdm pluginappname=制造基础 formpluginclass=mpdm_replaceplan"));
    }

    /** A form with a boolean field left unset in some row is listed with those fields; one with all set is not. */
    @Test
    public void nullBooleanFieldsAreListedByForm() {
        String out = run("/k14-null-boolean-fields.json");
        assertTrue(out, out.contains("formnumber=mpdm_transactout formname=委外事务类型 fieldsname=entryentity.ischeck;isfault"));
        assertTrue(out, !out.contains("formnumber=mpdm_plantag"));
    }
}
