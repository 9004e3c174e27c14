/*
 * Supplies the default Gantt extension. Every hook is empty except changeTaskModel, and
 * getBillFormTag returns null. changeTaskModel post-processes the GanttTaskModel list of one
 * TaskComponent in three passes, all reading state from the component's GanttBuildContext. It
 * first assigns highlight groups from the source's highlight entry, then sets bar colour from the
 * feature-colour map for plan/task bars, and finally builds description icon lists from the bar
 * icon and picture maps.
 */
package kd.bd.mpdm.common.gantt.extend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.gantt.consts.GanttSourceConst;
import kd.bd.mpdm.common.gantt.enums.GanttCrossObjectEnum;
import kd.bd.mpdm.common.gantt.enums.GanttCrossTypeEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttIconModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.GroupComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.ResourceComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.TaskComponent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

public class GanttExtendDefaultImpl implements GanttExtendInterface {

	@Override
	public Set<String> getBillFormTag() {
		// Returns null, not an empty set, so any caller iterating the result must check for null
		// first.
		return null;
	}

	@Override
	public void addEntityField(String entityName, GanttBuildContext context, Set<String> fieldSet) {

	}

	@Override
	public void addTaskFilter(String entityName, GanttBuildContext context, List<QFilter> qFilters) {

	}

	@Override
	public void addResourceFilter(String entityName, GanttBuildContext context, List<QFilter> qFilters) {

	}

	@Override
	public void changeDataAfterBuilder(GanttBuildContext context, List<GanttRowDataModel> rowDataList,
			List<GanttTaskModel> taskDataList) {

	}

	@Override
	public void changeAllDataAfterBuilder(GanttBuildContext context, Map<String,Object> dataMap) {
		
	}

	@Override
	public void changeTaskModel(TaskComponent taskComponent) {
		Map<String,String> featureColorGroup = taskComponent.getContext().getFeatureColorGroupMap();
		// Both values start at defaults and persist across iterations of the highlight-row loop. A
		// row whose flag is missing, or whose value is blank, therefore reuses the value found by
		// an earlier row.
		String highGroupValue = "DEFAULTHIGH"; 
		String highGroupColorValue ="#ffffff";
		DynamicObjectCollection highColorGroup = taskComponent.getContext().getmGanttSourceObj().getDynamicObjectCollection(GanttSourceConst.HIGHLIGHTGROUPENTRY);
		DataEntityPropertyCollection propcolls = taskComponent.getDynobj().getDataEntityType().getProperties();
		for(DynamicObject highsetObj : highColorGroup) {
		  String highGroupFlag = highsetObj.getString("entryhighlightgroupflag");
		  // The flag is matched against the task object's declared property names before getString
		  // is called. Rows naming a property the task type lacks fall through with the previous
		  // highGroupValue.
		  long count =propcolls.stream().filter(x -> StringUtils.equals(highGroupFlag, x.getName())).count();
		  if(count > 0) {
			  String objval = taskComponent.getDynobj().getString(highGroupFlag);
			  if(objval != null && !"".equals(objval)) {
				 highGroupValue = taskComponent.getDynobj().getString(highGroupFlag);
			  }
			  
		  }
		  List<GanttTaskModel> taskModels = taskComponent.getGanttTaskModel();
		  // Each highlight row updates at most one task, the first whose type is null or
		  // DEFAULTHIGH. Example: two rows resolving "A" and "B" with tasks t1 and t2 both null
		  // set t1=A, then t2=B. If a row resolves to DEFAULTHIGH, t1 stays eligible and is
		  // overwritten again by the next row.
		  for(GanttTaskModel task : taskModels) {
			 if(task.getHighlightType()==null || "DEFAULTHIGH".equals(task.getHighlightType())) {
				 task.setHighightType(highGroupValue);
				 task.setHighlightColor(highGroupColorValue);
				 break;
			 }
		  }
		}
		List<GanttTaskModel> taskModels = taskComponent.getGanttTaskModel();
		// Bar colour is applied only when the map is non-empty and the scheme enables group
		// colour. It is limited to tasks whose crossType is PLAN and crossObj is TASK, looked up
		// by task entry id, and a blank colour leaves the bar colour unchanged.
		if(featureColorGroup.size() > 0 && taskComponent.getContext().getSchemModel().getApplyGroupColor()) {
			for(GanttTaskModel task : taskModels) {
				if(StringUtils.equals(task.getCrossType(), GanttCrossTypeEnum.PLAN.getValue()) && StringUtils.equals(
						task.getCrossObj(), GanttCrossObjectEnum.TASK.getValue())) {
					String taskId = task.getTaskEntryId();
					String colorValue = featureColorGroup.get(taskId);
					if(StringUtils.isNotBlank(colorValue)) {
						task.setBarColor(colorValue);
					}
				}
			}
		}
		
		Map<String,List<String>> barIconMap = taskComponent.getContext().getBarIconMap();
		Map<String,List<String>> barPictureMap = taskComponent.getContext().getBarPictureMap();
		for(GanttTaskModel task : taskModels) {
			String crossObj = task.getCrossObj();
			String crossType = task.getCrossType();
			String taskId = task.getTaskEntryId();
			// The lookup key is crossObj_crossType_taskId, e.g. crossObj "A", crossType "B", id 7
			// gives "A_B_7". The icon and picture maps must be keyed in this format, and
			// String.valueOf renders a null id as "null".
			String corssIdKey = crossObj.concat("_").concat(crossType).concat("_").concat(String.valueOf(taskId));
			// A fresh list is built per task and always set, so each task's description icons are
			// replaced, with an empty list when nothing matches. Icons are added before pictures.
			List<GanttIconModel> descIconList = new ArrayList<>();
			
			if(barIconMap.size() > 0) {
				List<String> iconUrls = barIconMap.get(corssIdKey);
				
				if(!CollectionUtils.isEmpty(iconUrls)) {
					
					for(String iconUrl : iconUrls) {
						GanttIconModel platform = new GanttIconModel("platform",iconUrl);
						descIconList.add(platform);
					}
					
				}
				
			}
			
			if(barPictureMap.size() > 0) {
				List<String> pictureUrls = barPictureMap.get(corssIdKey);
				
				if(!CollectionUtils.isEmpty(pictureUrls)) {
					for(String pictureUrl : pictureUrls) {
						// Pictures are stored as stored paths and expanded to full attachment URLs
						// with type "url", while icons above are passed through unchanged with
						// type "platform".
						String attachmentFullUrl = UrlService.getAttachmentFullUrl(pictureUrl);
						GanttIconModel url = new GanttIconModel("url",attachmentFullUrl);
						descIconList.add(url);
						
					}
					
				}
				
			}
			task.setDescIconList(descIconList);
		}

	}

	@Override
	public void changeResourceModel(ResourceComponent resourceComponent) {

	}

	@Override
	public void changeGroupModel(GroupComponent groupComponent) {

	}

}
