/*
 * Keeps the material, BOM and replacement-material pickers on this form consistent with each
 * other. Choosing a BOM limits the material picker to the material whose id equals the BOM
 * material's master id. Choosing a material limits the BOM picker to BOMs of that master. The
 * replacement picker is limited to ids that ReplacePlanBusiness returns for the chosen BOM. When
 * the material changes, propertyChanged warns if no enabled, audited "pdm_mftbom" exists for it,
 * but keeps the value.
 */
package kd.bd.mpdm.formplugin.bombasedata;

import java.util.EventObject;

import kd.bd.mpdm.business.bom.ReplacePlanBusiness;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReplaceByQtyEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener  {

	//物料
	private static final String KEY_MATERIAL ="material";

	//BOM
	private static final String KEY_BOMID ="bomid";
	
	//替代物料
	private static final String KEY_REPLACEMATERIEL ="replacemateriel";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit material = this.getView().getControl(KEY_MATERIAL);
		BasedataEdit bomid = this.getView().getControl(KEY_BOMID);
		BasedataEdit replaceMaterial = this.getView().getControl(KEY_REPLACEMATERIEL);
		// Each control is checked for null before the listener is added, so the form can omit any
		// of the three fields.
		if(material!=null){
			material.addBeforeF7SelectListener(this);
		}
		if(bomid!=null){
			bomid.addBeforeF7SelectListener(this);
		}
		if(replaceMaterial!=null){
			replaceMaterial.addBeforeF7SelectListener(this);
		}

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();
		if(KEY_MATERIAL.equals(fieldKey)){
			// With no BOM chosen the path gives 0 and the material picker stays unfiltered.
			long materialId = this.getModel().getDataEntity().getLong("bomid.material.masterid.id");
			if(materialId>0){
				QFilter qFilter = new QFilter("id","=",materialId);
				event.addCustomQFilter(qFilter);
			}
		}else if(KEY_BOMID.equals(fieldKey)){
			// With no material chosen the id is 0, so the BOM picker lists every BOM.
			long materialId = this.getModel().getDataEntity().getLong("material.id");
			if(materialId>0){
				QFilter qFilter = new QFilter("material.masterid","=",materialId);
				event.addCustomQFilter(qFilter);
			}
		}else if(KEY_REPLACEMATERIEL.equals(fieldKey)){
			// Only the materials of the BOM's entries already tied to a replace plan.
			long bomId = this.getModel().getDataEntity().getLong("bomid.id");
			// Without a BOM no restriction is applied; with one, the picker keeps only ids in the
			// returned collection.
			if(bomId>0){
				event.addCustomQFilter(new QFilter("id","in",ReplacePlanBusiness.getReplaceMaterialIdsByBomID(bomId)));
			}
		}
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		if(KEY_MATERIAL.equals(fieldKey)){
			// Only the first change-set row is checked; clearing the field gives a value that is
			// not a DynamicObject, so no lookup or warning happens.
			Object obj = e.getChangeSet()[0].getNewValue();
			if(obj instanceof DynamicObject && !QueryServiceHelper.exists("pdm_mftbom",
					new QFilter[]{
							new QFilter("enable","=","1"),//已启用
							new QFilter("status","=","C"),//已审核
							new QFilter("material.masterid","=",((DynamicObject) obj).getPkValue())})){
				// The warning does not undo the change, so the material stays selected without a
				// usable BOM.
				this.getView().showTipNotification(ResManager.loadKDString("物料未关联可用BOM。","ReplaceByQtyEditPlugin_0","bd-mpdm-formplugin",new Object[0]));
			}

		}
	}


}
