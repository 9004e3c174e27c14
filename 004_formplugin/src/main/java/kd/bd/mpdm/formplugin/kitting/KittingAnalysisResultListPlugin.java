/*
 * Limits the kitting analysis result list to rows whose productiondomain equals the current view's
 * production domain, as given by KittingAnalysisUtil.
 */
package kd.bd.mpdm.formplugin.kitting;

import kd.bd.mpdm.common.kitting.util.KittingAnalysisUtil;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * @Description 齐套分析结果单列表插件
 */
public class KittingAnalysisResultListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("productiondomain", "=", KittingAnalysisUtil.getProductionDomain(this.getView())));
    }

}
