/*
 * Fills the entry grid "entryentity" with records from one or more entities named by the caller,
 * then hands the rows the user picks back to the parent view. When new data is created, the custom
 * parameter "entity" is read either as a JSON array of entity ids, whose names and model types are
 * looked up in bos_entityobject, or as a single id with "entityname" and "modeltype" passed beside
 * it. For each entity it resolves the metadata, checks that a physical table exists, builds the
 * field list and filters from the properties that have database columns, and appends the query
 * results as grid rows. On the "returndata" operation, the selected rows are packed into a JSON
 * array, returned to the parent, and the form closes.
 */
package kd.bd.mpdm.formplugin.bomtemplet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.crossdb.TenantAccountCrossDBRuntime;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Desc: BOM替换号数据选择插件
 *
 */
public class BOMReplaceNoF7EditPlugin extends AbstractFormPlugin {
	/**
	 * Written to only when an entity query fails while the grid is being filled.
	 */
	private static final Log logger = LogFactory.getLog(BOMReplaceNoF7EditPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel model = getModel();
		// The grid is cleared first because each later fill only appends rows.
		model.deleteEntryData("entryentity");
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		Object entitys = customParams.get("entity");
		// A missing "createorgid" becomes 0L and is still passed to the base data filter; a
		// non-numeric value makes parseLong throw.
		Long createOrgId = customParams.get("createorgid") != null ? Long.parseLong(customParams.get("createorgid").toString()) : 0L;

		if (entitys instanceof JSONArray) {
			Set<String> entityPks = new HashSet<>();
			JSONArray entityArray = (JSONArray) entitys;
			for (int i = 0; i < entityArray.size(); i++) {
				Object entity = entityArray.get(i);
				// Blank entries are skipped and the set drops duplicates, so ["a","a",""] queries
				// only "a".
				if (StringUtils.isNotBlank(entity)) {
					entityPks.add(entity.toString());
				}
			}
			// Ids that are not found in bos_entityobject produce no record here, so they are
			// skipped without any tip.
			DynamicObjectCollection entityObjects = QueryServiceHelper.query("bos_entityobject", "id,number,name,modeltype", new QFilter[]{new QFilter("id", "in", entityPks)});
			// 遍历实体
			for (DynamicObject entityObject : entityObjects) {

				if (null == entityObject){
					 continue;
				}

				String entityPk = entityObject.getString("id");
				String modeltype = entityObject.getString("modeltype");
				String entityName = entityObject.getString("name");

				// The result may be null; checkMetaTable then treats the table as missing.
				IDataEntityType dataEntityType = getDataEntityType(entityPk);

				// An entity without a physical table shows a tip and is skipped, while the rest of
				// the array is still processed.
				if (!checkMetaTable(this.getView(), entityName, dataEntityType)) {
					continue;
				}
				handleEntityData(entityPk, modeltype, entityName, createOrgId, dataEntityType);
			}
		} else {
			// Single-entity shape: id, display name and model type come as separate parameters,
			// and an empty id stops the fill.
			String entity = customParams.get("entity") != null ? customParams.get("entity").toString() : "";
			String entityName = customParams.get("entityname") != null ? customParams.get("entityname").toString() : "";
			// 实体为空直接返回
			if (StringUtils.isEmpty(entity)) {
				return;
			}
			String modelType = customParams.get("modeltype") != null ? customParams.get("modeltype").toString() : "";
			IDataEntityType dataEntityType = getDataEntityType(entity);

			if (!checkMetaTable(this.getView(), entityName, dataEntityType)) {
				return;
			}
			handleEntityData(entity, modelType, entityName, createOrgId, dataEntityType);
		}
	}

	/**
	 * Chooses field keys by model type, adds filters only for fields that have columns, then fills
	 * the grid.
	 */
	private void handleEntityData(String entity, String modelType, String entityName, Long createOrgId, IDataEntityType dataEntityType) {
		StringBuilder queryFields = new StringBuilder();
		String statusField = "status";
		String enableField = "enable";
		String numberField = "number";
		String nameField = "name";
		String createOrgField = "createorg";
		List<QFilter> qFilters = new ArrayList<>(4);
		// Bill forms use billstatus and billno and have no name column; every other model type
		// keeps the default keys.
		if ("BillFormModel".equals(modelType)) {
			statusField = "billstatus";
			numberField = "billno";
			nameField = "";
		}

		// 如果实体编号未配置数据库字段给出提示直接返回
		if (!checkMetaFieldTable(dataEntityType, numberField)) {
			// Without a number column no row could be listed, so a tip names the field by its
			// display name and the fill stops.
			String localeValue = this.getLocalValueName(dataEntityType, numberField);
			this.getView().showTipNotification(String.format(ResManager.loadKDString("实体%1$s中的%2$s字段未配置数据库字段。", "BOMReplaceNoF7EditPlugin_1", "bd-mpdm-formplugin"), entityName, localeValue));
			return;
		}
		// 有状态字段时按状态过滤
		if (checkMetaFieldTable(dataEntityType, statusField)) {
			// Only records with status "C" are kept, and only when the status field has a column;
			// otherwise all statuses are listed.
			qFilters.add(new QFilter(statusField, "=", "C"));
		}
		// 有启用字段时只取启用数据
		if (checkMetaFieldTable(dataEntityType, enableField)) {
			qFilters.add(new QFilter(enableField, "=", "1"));
		}
		// Example: a bill gives "id,billno"; base data with a name and a creating org gives
		// "id,number,name,createorg".
		queryFields.append("id,").append(numberField);
		if (StringUtils.isNotEmpty(nameField) && checkMetaFieldTable(dataEntityType, nameField)) {
			queryFields.append(",").append(nameField);
		} else {
			// Clearing the name here makes the grid fill skip "dataname".
			nameField = "";
		}
		if (checkMetaFieldTable(dataEntityType, createOrgField)) {
			queryFields.append(",").append(createOrgField);
		}

		// A null filter adds nothing, so the list holds at most three filters.
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entity, createOrgId);
		if (null != baseDataFilter) {
			qFilters.add(baseDataFilter);
		}
		// 填充
		this.buildBomReplaceNoEntryData(dataEntityType, entity, entityName, queryFields, qFilters, numberField, nameField, createOrgField);
	}

	/**
	 * Falls back to the raw field key when the property or its display name is missing.
	 */
	private String getLocalValueName(IDataEntityType dataEntityType, String numberField) {
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		String localeValue = numberField;
		if (properties.containsKey(numberField)) {
			LocaleString displayName = properties.get(numberField).getDisplayName();
			if (null != displayName) {
				localeValue = displayName.getLocaleValue();
			}
		}
		return localeValue;
	}

	/**
	 * True only when the property exists and has a non-empty alias, i.e. a database column; the
	 * parameter is used for any field key, not only the number.
	 */
	private boolean checkMetaFieldTable(IDataEntityType dataEntityType, String numberField) {
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		IDataEntityProperty property = properties.get(numberField);
		String alias = "";
		if (null != property) {
			alias = property.getAlias();
		}
		if (StringUtils.isNotEmpty(alias)) {
			return true;
		}
		return false;
	}

	private void buildBomReplaceNoEntryData(IDataEntityType dataEntityType, String entity, String entityName, StringBuilder queryFields, List<QFilter> qFilters, String numberField,
											String nameField, String createOrgField) {
		IDataModel model = getModel();
		IFormView view = getView();
		try {
			// Exceptions from the query or from any setValue below are caught together at the end.
			DynamicObjectCollection datas = QueryServiceHelper.query(entity, queryFields.toString(), qFilters.toArray(new QFilter[0]));
			// The result's own properties decide whether createorg was queried.
			DataEntityPropertyCollection properties = datas.getDynamicObjectType().getProperties();
			for (int i = 0; i < datas.size(); i++) {
				// Each record gets a new row, and its index targets every setValue for that
				// record.
				int index = model.createNewEntryRow("entryentity");
				DynamicObject data = datas.get(i);
				long dataPk = data.getLong("id");
				String number = data.getString(numberField);

				model.setValue("entitytypenum", entity, index);
				model.setValue("entitytypename", entityName, index);
				model.setValue("dataid", dataPk, index);
				model.setValue("datanumber", number, index);

				if (StringUtils.isNotEmpty(nameField)) {
					String name = data.getString(nameField);
					model.setValue("dataname", name, index);
				}
				if (properties.containsKey(createOrgField)) {
					Long orgPK = data.getLong(createOrgField);
					// The org is set by id, so the row holds the referenced org record rather than
					// a bare number.
					model.setItemValueByID("createorg", orgPK, index);
				}
			}
		} catch (Exception e) {
			// Rows added before the failure stay in the grid.
			String errorMessage = this.buildErrorInfo(dataEntityType, e, entityName);
			view.showErrorNotification(errorMessage);
			logger.error(e.getMessage());
		}
	}

	private String buildErrorInfo(IDataEntityType dataEntityType, Exception e, String entityName) {
		String alias = dataEntityType.getAlias();
		String message = e.getMessage();
		// Example: alias t_x gives 'ERROR: relation "t_x" does not exist'; a match reports the
		// table as missing, anything else gives the generic query error.
		String tableNotExist = String.format("ERROR: relation \"%1$s\" does not exist", alias);
		String errorMessage = "";
		if (message != null && message.contains(tableNotExist)) {
			errorMessage = String.format(ResManager.loadKDString("%1$s的表%2$s不存在。", "BOMReplaceNoF7EditPlugin_2", "bd-mpdm-formplugin"), entityName, alias);
		} else {
			errorMessage = String.format(ResManager.loadKDString("%1$s查询错误，请联系系统管理员。", "BOMReplaceNoF7EditPlugin_3", "bd-mpdm-formplugin"), entityName);
		}
		return errorMessage;
	}

	private boolean checkMetaTable(final IFormView view, String entityName, IDataEntityType dataEntityType) {
		String crossDBTable = "";
		// A null type leaves crossDBTable empty, so the tip is shown and false is returned.
		if (dataEntityType != null) {
			DBRoute dbRoute = new DBRoute(dataEntityType.getDBRouteKey());
			crossDBTable = TenantAccountCrossDBRuntime.getCrossDBTable(dataEntityType.getDBRouteKey(), dataEntityType.getAlias(), dbRoute.getRouteKey(), false);
		}
		if (StringUtils.isEmpty(crossDBTable)) {
			view.showTipNotification(String.format(ResManager.loadKDString("实体%1$s中不存在数据表。", "BOMReplaceNoF7EditPlugin_0", "bd-mpdm-formplugin"), entityName));
			return false;
		}
		return true;
	}

	private IDataEntityType getDataEntityType(String entity) {
		// The metadata cache is tried first; if it has nothing, a new dynamic object is built to
		// read its type, and null can still come back.
		Object dataEntityType = EntityMetadataCache.getDataEntityType(entity);
		if (dataEntityType == null) {
			DynamicObject dynamicObj = BusinessDataServiceHelper.newDynamicObject(entity);
			if (dynamicObj != null) {
				dataEntityType = dynamicObj.getDataEntityType();
			}
		}
		return (IDataEntityType) dataEntityType;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Assumes every operation on this form has a FormOperate as its source.
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		if ("returndata".equals(operateKey)) {
			IDataModel model = getModel();
			IFormView view = getView();
			EntryGrid entry = view.getControl("entryentity");
			int[] selectRows = entry.getSelectRows();
			// With no selection, null goes to the parent and the form closes.
			if (null == selectRows || selectRows.length == 0) {
				view.returnDataToParent(null);
				view.close();
				return;
			}
			JSONArray jsonArray = new JSONArray();
			DynamicObjectCollection entryEntitys = model.getEntryEntity("entryentity");
			for (int i = 0; i < selectRows.length; i++) {
				JSONObject jsonObject = new JSONObject();
				int selectRow = selectRows[i];
				// Selected indices address the entry collection directly, so the output follows
				// the order of the selection array.
				DynamicObject dataRow = entryEntitys.get(selectRow);
				String entityTypeNum = dataRow.getString("entitytypenum");
				String entityTypeName = dataRow.getString("entitytypename");
				Long dataID = dataRow.getLong("dataid");
				String dataNumber = dataRow.getString("datanumber");
				String dataName = dataRow.getString("dataname");
				jsonObject.put("entitytypenum", entityTypeNum);
				jsonObject.put("entitytypename", entityTypeName);
				jsonObject.put("dataid", dataID);
				jsonObject.put("datanumber", dataNumber);
				jsonObject.put("dataname", dataName);
				jsonArray.add(jsonObject);
			}
			// Each object carries five keys; "dataname" is empty when the entity had no name
			// column.
			view.returnDataToParent(jsonArray);
			view.close();
		}
	}

}
