/*
 * Limits the replacement-material picker on this form. registerListener attaches the same F7
 * listener to "replacematerial" and "benchmarkmaterial", and beforeF7Select tells them apart by
 * property name. For replacematerial, when the form has a replace plan, it keeps only materials
 * whose master id belongs to a main material of that plan with "kittingrepclass" B.
 * getReplaceMaterialIds finds those ids. The benchmarkmaterial branch adds no filter.
 */
package kd.bd.mpdm.formplugin.benchmark;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description:
 *     替代物料只能选择替换计划中齐套替代类别为B的主物料
 */
public class BenchmarkEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit replacematerial = this.getView().getControl("replacematerial");
        replacematerial.addBeforeF7SelectListener(this);
        BasedataEdit benchmarkmaterial = this.getView().getControl("benchmarkmaterial");
        benchmarkmaterial.addBeforeF7SelectListener(this);
    }

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		if("replacematerial".equals(key)) {
    		DynamicObject dynamicObject = this.getModel().getDataEntity(false);
    		// Reads the plan id through the reference path; with no plan chosen it is 0, so no
    		// filter is added and the picker is unrestricted.
    		long replaceplannoid = dynamicObject.getLong("replaceplanno.id");
    		if(replaceplannoid > 0) {
    			List<Long> materialIds = getReplaceMaterialIds(replaceplannoid);
	    		// The picker matches on the material's "masterid.id" because the query returns
	    		// master ids, not material ids.
	    		QFilter filter = new QFilter("masterid.id", "in", materialIds);
	    		e.addCustomQFilter(filter);
    		}
    	}
    	if("benchmarkmaterial".equals(key)){
    		
    	}
	}
   
    
    /**
     * @Description:
     *     查询替换计划中齐套替代类别为B的主物料的主数据ID
     * @param replaceplannoid 替换计划ID
     * @return 物料主数据ID集合
     */
    private List<Long> getReplaceMaterialIds(long replaceplannoid){
    	List<Long> materialIds = new ArrayList<>(16);
    	// One row comes back for each main-material entry of the plan with class B, holding that
    	// entry's material master id.
    	DataSet materialDataSet = QueryServiceHelper.queryDataSet(
    			"BenchmarkEditPlugin", "mpdm_replaceplan", "mainmaterentry.material.masterid",
    			new QFilter[] {new QFilter("id", "=", replaceplannoid)
    					,new QFilter("mainmaterentry.kittingrepclass","=","B")}, null);
    	// A material used in several class-B entries would appear more than once, so distinct
    	// leaves each master id once.
    	materialDataSet = materialDataSet.distinct();
    	//用完一定要关闭dataset
        for (Row row : materialDataSet) { // 遍历结果
        	materialIds.add(row.getLong("mainmaterentry.material.masterid"));
        }
        // Closed after iteration, once every id has been copied into the list.
        materialDataSet.close();
        return materialIds;
    }
  
}
