/*
 * Handles a left-right drag that resizes a Gantt bar by delegating to a command class registered
 * for the task's entity. execute parses the dragged item and looks up the class name by the item's
 * meta key and the list's bill form id. It applies an extra field check for resource plans, then
 * instantiates and runs the registered command. A blank class name ends in a KDBizException.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskMoveSingleton;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 
 * @Description 左右拖拽调整，交给实体注册的调整类执行
 */
public class AdjustTaskCommand extends  AbstractGanttCommand{
	private static String ITEM = "item";
	private static String RESOURCE_ENTITY = "pmpd_resourceplan";
	private static final Log logger = LogFactory.getLog(AdjustTaskCommand.class);
	
	@Override
	public void execute(GanttCommandContext ctx) throws KDBizException {

		String args = ctx.geteArgs();
		JSONObject jsonObj = JSON.parseObject(args);
		// The args are a JSON object whose item property holds the dragged bar serialized as a
		// GanttTaskModel.
		GanttTaskModel taskModel = JSON.parseObject(jsonObj.getString(ITEM), GanttTaskModel.class);
		ListShowParameter formShowParameter = (ListShowParameter) ctx.getView().getFormShowParameter();
		String billFormId = formShowParameter.getBillFormId();
		
		String className = GanttTaskMoveSingleton.getSingleInstance().getAdjustCommand(taskModel.getMetaKey(), billFormId);
		logger.info("kd.bd.mpdm.formplugin.gantt.command.AdjustTaskCommand.execute className:"+className+";MetaKey:"+taskModel.getMetaKey()+";billFormId:"+billFormId);
		if (StringUtils.isNotBlank(className)) {
			
			// For pmpd_resourceplan items, only the entry_repair section start and end time pair
			// may be adjusted; any other mapping, including null fields, is rejected with the same
			// message used for a missing registration.
			if(StringUtils.equals( RESOURCE_ENTITY, taskModel.getMetaKey())) {
				String startTimeToField = taskModel.getStarttimeToField();
				String endTimeToField = taskModel.getEndtimeToField();
				logger.info("kd.bd.mpdm.formplugin.gantt.command.AdjustTaskCommand.execute startTimeToField:"+startTimeToField+";endTimeToField："+endTimeToField);
				
				boolean isSectionTimeField = StringUtils.equals("entry_repair.sectionstarttime", startTimeToField)
						&& StringUtils.equals("entry_repair.sectionendtime", endTimeToField);
				if (!isSectionTimeField) {
					throw new KDBizException(ResManager.loadKDString("注册实体的拖拽类。", "AdjustTaskCommand_1",
							"bd-mpdm-gantt", new Object[0]));
				}
			}
			registerExtcute(ctx, className);
			
			return;
		}
		throw new KDBizException(ResManager.loadKDString("注册实体的拖拽类。", "AdjustTaskCommand_1", "bd-mpdm-gantt",
				new Object[0]));
	}
	
	
	/**
	 * Creates the registered class by name and runs it with the same context; if the instance is
	 * not an AbstractGanttCommand, nothing runs and the method returns normally. The finally block
	 * copies the delegate's log model and error message onto this command even when the delegate
	 * throws, so callers reading them see the delegate's outcome.
	 */
	private void registerExtcute(GanttCommandContext ctx, String className) {
			
			   Object classInstance = TypesContainer.createInstance(className);
			   if (classInstance instanceof  AbstractGanttCommand) {
		           AbstractGanttCommand command = (AbstractGanttCommand)classInstance;
		           try {
		        	   command.execute(ctx);
		            }finally {
		            	this.ganttLogModel = command.getGanttLogModel();
		            	this.errorMsg = command.getErrorMsg();
		            }
		        }
			   
		}
	
	
	private void defaultExecute(GanttCommandContext ctx) {

	}
	

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("左右拖拽", "AdjustTaskCommand_0", "bd-mpdm-gantt", new Object[0]);
    }
    
    @Override
    public String getCommondNumber() {
        return "adjustTask";
    }
}
