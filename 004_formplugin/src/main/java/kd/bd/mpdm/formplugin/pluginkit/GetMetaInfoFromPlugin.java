/*
 * Lets a user enter a plugin class name and lists every form and operation where a plugin of that
 * exact class is registered. A click on the search button clears both grids and runs doSearch.
 * doSearch finds form and entity designs whose stored data contains the name, adds their extension
 * forms, and passes the numbers to getPluginInfoFromNumber. That method reads each form's page,
 * list, mobile, link-query and operation plugins, and joinPluginInfo turns each match into a row
 * of strings. populateEntryEntity writes those rows into the two grids, and a hyperlink click on a
 * row opens that row's form in the form designer.
 */
package kd.bd.mpdm.formplugin.pluginkit;

import com.google.common.collect.Maps;

import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.CloudInfo;
import kd.bos.entity.CloudMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.entity.validation.DynamicValidation;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Registered as click, F7 and hyperlink listener; it keeps no search results in fields, so every
 * result lives in the two entry grids of the data model.
 */
public class GetMetaInfoFromPlugin extends AbstractFormPlugin implements ClickListener,
		BeforeF7SelectListener, HyperLinkClickListener {
	private static final Log LOG = LogFactory.getLog(GetMetaInfoFromPlugin.class);
	private static final String MULBASEDATCLOUD = "";
	private static final String MULBASEDATAAPP = "";
	/**
	 * Key read from each element of the multi-basedata collection to get the id of the referenced
	 * cloud.
	 */
	private static final String CONSTANT_FBASEDATAID_ID = "fbasedataid_id";
	//按钮标识
	private static final String[] BUTTON_TAGS = new String[] { "getpluginuse" };
	//分录标识
	private static final String ENTRYENTITY_TAG1 = "formpluginentity";
	private static final String ENTRYENTITY_TAG2 = "operatepluginentity";
	//分录关联字段
	private final String[] relatedForms = new String[] { "cloudnumber", "cloudname", "pluginappclass", "pluginappname", "formpluginclass", "formpluginname", "fpluginenabled", "isselfplugin", "plugintype1", "plugindesp" };
	/**
	 * Column keys for operation-plugin rows: 12 names for the 12 values a type-E row carries,
	 * which adds operation key and name after the form name.
	 */
	private final String[] relatedOperates = new String[] { "cloudnumber1","cloudname1","operatepluginappclass", "operatepluginappname", "operatepluginclass", "operatepluginname", "operationkey", "operationname", "oppluginenabled", "isoppselfplugin", "opplugintype1", "opplugindesp" };
	private final String[] fields1 = new String[] { "formpluginclass" };
	private final String[] fields2 = new String[] { "operatepluginclass", "operatename" };

	/**
	 * Routes toolbar item clicks to click and hyperlink clicks in both grids to hyperLinkClick.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//页面按钮添加操作监听
		this.addClickListeners(BUTTON_TAGS);

		IFormView formView = this.getView();
		Toolbar toolbar1 = (Toolbar) formView.getControl("advcontoolbarap");
		// 监听工具栏按钮
		toolbar1.addItemClickListener(this);
		EntryGrid entryGrid = this.<EntryGrid> getControl(ENTRYENTITY_TAG1);
		//监听分录內超链接
		entryGrid.addHyperClickListener(this);
		EntryGrid entryGrid1 = this.<EntryGrid> getControl(ENTRYENTITY_TAG2);
		entryGrid1.addHyperClickListener(this);

		LargeTextEdit largeTextEdit = (LargeTextEdit) this.getView().getControl("largetextfield");

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// For the application F7, the list is limited to apps whose bizcloud is one of the chosen
		// clouds; with no cloud chosen the user is warned and the F7 is cancelled.
		if (evt.getProperty().getName().equals(MULBASEDATAAPP)) {
			MulBasedataDynamicObjectCollection mulbasedatcloud =
					(MulBasedataDynamicObjectCollection) this.getModel().getValue(MULBASEDATCLOUD);
			List<Object> cloudIdList = new ArrayList<>();
			if (Objects.isNull(mulbasedatcloud) || mulbasedatcloud.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择所属云", "GetMetaInfoFromPlugin_0",
						"bd-mpdm-formplugin",
						new Object[] {}));
				evt.setCancel(true);
			} else {
				for (DynamicObject dynamicObject : mulbasedatcloud) {
					cloudIdList.add(dynamicObject.get(CONSTANT_FBASEDATAID_ID));
				}
				// Building a HashSet drops duplicate cloud ids before the "in" filter is made.
				QFilter qFilter = new QFilter("bizcloud", "in", new HashSet<>(cloudIdList));
				ListShowParameter showParameter =
						(ListShowParameter) evt.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(qFilter);
			}
		} else if (evt.getProperty().getName().equals("largetextfield")) {
			FormShowParameter showParameter =
					(FormShowParameter) evt.getFormShowParameter();
			showParameter.setFormId("ceshi");
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Button bt = (Button) evt.getSource();
		String keyValue = bt.getKey();
		IDataModel dataModel = this.getModel();

		// Both grids are emptied before searching, so a search that returns early leaves empty
		// grids rather than rows from an earlier search.
		if (BUTTON_TAGS[0].equals(keyValue)) {
			this.getModel().deleteEntryData(ENTRYENTITY_TAG1);
			this.getModel().deleteEntryData(ENTRYENTITY_TAG2);
			search(dataModel);
		}
	}

	private void search(IDataModel dataModel) {
		this.getView().showLoading(new LocaleString());
		// Start time is logged and used to log the total duration once doSearch returns.
		long startTime = System.currentTimeMillis();
		LOG.info("提取操作开始时间：" + startTime);
		doSearch(dataModel, this.getView());
		LOG.info("提取操作结束时间：" + System.currentTimeMillis() + ";操作总耗时：" + (System.currentTimeMillis() - startTime));
		this.getView().hideLoading();
	}

	/**
	 * Each inner list becomes one grid row whose values map to fields by position. beginInit and
	 * endInit bracket the delete and batch insert so the rows are written in init mode, and
	 * updateView then refreshes the grid on the client.
	 */
	private void populateEntryEntity(List<List<String>> resultList, String[] fields, String entryKey) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		TableValueSetter tvs = new TableValueSetter(fields);
		for (List<String> result : resultList) {
			tvs.addRow(result.toArray());
		}
		model.deleteEntryData(entryKey);
		model.batchCreateNewEntryRow(entryKey, tvs);
		model.endInit();
		this.getView().updateView(entryKey);
	}

	/**
	 * Returns a map with exactly two keys, "page" and "operation", each holding the matched rows
	 * for all given form numbers; a form whose metadata cannot be read still runs through with
	 * empty strings or default objects.
	 */
	private Map<String, List<List<String>>> getPluginInfoFromNumber(Set<String> fNumbers, String pluginClass) {
		Map<String, List<List<String>>> pluginsInfo = new HashMap<>(2);
		List<List<String>> pageInfo = new ArrayList<>();
		List<List<String>> operationInfo = new ArrayList<>();

		for (String formNumber : fNumbers) {
			String appId = "";
			String appName = "";
			String formName = "";
			String cloudnumber = "";
			String cloudname = "";
			Map<String, CloudInfo> clouds = CloudMetadataCache.getAllCloudInfo();
			String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
			//元数据·页面
			FormMetadata formMetadata = null;
			// Default objects so later getPlugins calls have something to act on when the metadata
			// read below fails.
			FormAp formAp = new FormAp();

			//根据实体元数据获取应用
			try {
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formNumber);
				appId = mainEntityType.getBizAppNumber();
				AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
				appName = appInfo.getName().toString();
				//给出云编码和名称
				cloudnumber = appInfo.getCloudNum();
				cloudname = clouds.get(cloudnumber).getName().toString();
			} catch (Exception e) {
				//获取不到应用编码，试着读页面元数据
				try {
					formMetadata = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
					appId = formMetadata.getBizappNumber();
					AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
					appName = appInfo.getName().toString();
					cloudnumber = appInfo.getCloudNum();
					cloudname = clouds.get(cloudnumber).getName().toString();
				} catch (Exception ex) {
					//如果没有获取到，视为有问题的元数据，继续读其他的
					LOG.info("元数据【" + formNumber + "】存在错误，无法获取所属应用信息。" + ex);
				}
			}

			try {
				// Reuses the form metadata already read by the fallback path instead of reading it
				// a second time.
				formMetadata = (null == formMetadata ? (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form) : formMetadata);
				formName = formMetadata.getName().toString();
				formAp = formMetadata.getRootAp();
			} catch (Exception e) {
				LOG.info("元数据【" + formNumber + "】中存在元数据错误。" + e);
			}

			HashMap<String, String> infomap = new HashMap<>(8);
			infomap.put("appNumber", appId);
			infomap.put("appName", appName);
			infomap.put("formNumber", formNumber);
			infomap.put("formName", formName);
			infomap.put("cloudnumber", cloudnumber);
			infomap.put("cloudname", cloudname);
			List<Map<String, Object>> pluginmap = new ArrayList<>();
			List<Plugin> formPlugins = formAp.getPlugins();
			// Page plugins of the form itself are tagged "A", and only when the list is non-empty.
			if (formPlugins != null && !formPlugins.isEmpty()) {
				Map<String, Object> map = new HashMap<>(2);
				map.put("plugintype", "A");
				map.put("plugins", formPlugins);
				pluginmap.add(map);
			}
			//单据才有一下的
			if (formAp instanceof BillFormAp) {
				if (((BillFormAp) formAp).getListMeta() != null) {
					List<Plugin> listPlugins = ((BillFormAp) formAp).getListMeta().getRootAp()
							.getPlugins();
					Map<String, Object> map = new HashMap<>(2);
					map.put("plugintype", "B");
					map.put("plugins", listPlugins);
					pluginmap.add(map);
				}
				if (((BillFormAp) formAp).getMobMeta() != null) {
					List<Plugin> mobPlugins = ((BillFormAp) formAp).getMobMeta().getRootAp()
							.getPlugins();
					Map<String, Object> map = new HashMap<>(2);
					map.put("plugintype", "C");
					map.put("plugins", mobPlugins);
					pluginmap.add(map);
				}

				if (((BillFormAp) formAp).getMobListMeta() != null) {
					List<Plugin> listmobPlugins = ((BillFormAp) formAp).getMobListMeta().getRootAp()
							.getPlugins();
					Map<String, Object> map = new HashMap<>(2);
					map.put("plugintype", "D");
					map.put("plugins", listmobPlugins);
					pluginmap.add(map);
				}
			}
			// Empty defaults again, so an unreadable entity design yields a form with no
			// operations.
			EntityMetadata entityMetadata = new EntityMetadata();
			MainEntity mainEntity = new MainEntity();
			try {
				entityMetadata = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
				mainEntity = entityMetadata.getRootEntity();
			} catch (Exception e) {
				LOG.info("表单【" + formNumber + "】实体元数据存在错误。" + e);
			}

			List<Map<String, Object>> oppluginmap = new ArrayList<>();
			List<Operation> operations = mainEntity.getOperations();
			//单据增加联查
			if (mainEntity instanceof BillEntity) {
				List<Plugin> cofPlugins = ((BillEntity) mainEntity).getLinkSet().getPlugIns();
				Map<String, Object> cofmap = new HashMap<>(2);
				cofmap.put("plugintype", "H");
				cofmap.put("plugins", cofPlugins);
				pluginmap.add(cofmap);
			}

			List<List<String>> pagePluginInfo = joinPluginInfo(pluginmap, infomap, pluginClass);
			pageInfo.addAll(pagePluginInfo);

			for (Operation operation : operations) {
				List<Plugin> opPlugins = operation.getPlugins();
				// Dynamic validations are wrapped as Plugin objects with type -7 and added to the
				// list obtained from getPlugins, so a validation whose run class matches is
				// reported like a plugin, later shown as type "G".
				operation.getValidations()
						.stream()
						.filter((validation) -> "DynamicValidate".equals(validation.getRuleType()))
						.map((validation) -> (DynamicValidation) validation)
						.forEach((dynamicValidation) -> {
							Plugin plugin = new Plugin();
							plugin.setClassName(dynamicValidation.getRunClass());
							plugin.setEnabled(dynamicValidation.getEnabled());
							plugin.setInherit(dynamicValidation.isInherit());
							plugin.setDescription(dynamicValidation.getDescription() + "");
							plugin.setType(-7);
							opPlugins.add(plugin);
						});
				// Operations with nothing to report are skipped; the map carries the operation key
				// and name that joinPluginInfo adds for type "E".
				if (null != opPlugins && !opPlugins.isEmpty()) {
					Map<String, Object> map = new HashMap<>(4);
					map.put("opNumber", operation.getKey());
					map.put("opName", operation.getName());
					map.put("plugintype", "E");
					map.put("plugins", opPlugins);
					oppluginmap.add(map);
				}
			}

			List<List<String>> opPluginInfo = joinPluginInfo(oppluginmap, infomap, pluginClass);
			operationInfo.addAll(opPluginInfo);
		}

		pluginsInfo.put("page", pageInfo);
		pluginsInfo.put("operation", operationInfo);

		return pluginsInfo;
	}

	/**
	 * Matches on exact class name equality, so forms found only because the LIKE search hit a
	 * longer name produce no row. Example: an enabled, non-inherited validation of type -7 under
	 * an "E" map gives a row ending in "A", "A", "G" and its description.
	 */
	private List<List<String>> joinPluginInfo(List<Map<String, Object>> pluginMap,
			HashMap<String, String> infomap,
			String pluginClass) {
		List<List<String>> result = new ArrayList<>();
		for (Map<String, Object> map : pluginMap) {
			String plugintype = (String) map.get("plugintype");
			if (null != map.get("plugins")) {
				List<Plugin> plugins = (List<Plugin>) map.get("plugins");
				for (Plugin plugin : plugins) {
					// pluginClass is never null here because doSearch returns before calling in
					// with a blank value.
					if (pluginClass.equals(plugin.getClassName())) {
						List<String> plugininfo = new ArrayList<>();
						plugininfo.add(infomap.get("cloudnumber"));
						plugininfo.add(infomap.get("cloudname"));
						plugininfo.add(infomap.get("appNumber"));
						plugininfo.add(infomap.get("appName"));
						plugininfo.add(infomap.get("formNumber"));
						plugininfo.add(infomap.get("formName"));
						if ("E".equals(plugintype)) {
							plugininfo.add(map.get("opNumber").toString());
							plugininfo.add(map.get("opName").toString());
						}
						plugininfo.add(plugin.isEnabled() ? "A" : "B");
						// "A" marks a plugin that is not inherited, "B" one that is.
						plugininfo.add(!plugin.isInherit() ? "A" : "B");
						plugininfo.add(-7 == plugin.getType() ? "G" : plugintype);
						plugininfo.add(plugin.getDescription());

						result.add(plugininfo);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Reads the class name, finds candidate forms by text search, adds extensions, collects
	 * matches and fills both grids; an empty class name, no candidate form or no matching plugin
	 * returns without touching the grids.
	 */
	private void doSearch(IDataModel dataModel, IFormView formView) {
		Object pluginPath = dataModel.getValue("pluginpath1");
		String pluginClass = pluginPath == null ? null : pluginPath.toString();
		if (Objects.isNull(pluginClass) || "".equals(pluginClass.trim())) {
			formView.showTipNotification(ResManager.loadKDString("请选择要操作的单据对象。",
					"GetMetaInfoFromPlugin_11", "bd-mpdm-formplugin", new Object[] {}));
			return;
		}
		String sql = "select fnumber from t_meta_formdesign where fdata like ?";
		SqlParameter[] params = new SqlParameter[1];
		// The % wrappers make LIKE a substring search over the stored design data; the same
		// parameter array serves both the form and entity queries.
		params[0] = new SqlParameter(":fdata", Types.VARCHAR, "%" + pluginClass + "%");
		Set<String> formNumbers = (Set<String>) DB.query(DBRoute.meta, sql, params, resultSet -> {
			Set<String> numbers = new HashSet<>(10);
			while (resultSet.next()) {
				numbers.add(resultSet.getString("fnumber"));
			}
			return numbers;
		});
		String opsql = "select fnumber from t_meta_entitydesign where fdata like ?";
		Set<String> opformNumbers = (Set<String>) DB.query(DBRoute.meta, opsql, params, resultSet -> {
			Set<String> numbers = new HashSet<>(10);
			while (resultSet.next()) {
				numbers.add(resultSet.getString("fnumber"));
			}
			return numbers;
		});

		// Union of both result sets, so a form found in both tables is processed once.
		Set<String> fnumbers = new HashSet<>();
		fnumbers.addAll(formNumbers);
		fnumbers.addAll(opformNumbers);
		if (fnumbers.size() == 0) {
			return;
		}

		//获取所有扩展单据
		fnumbers.addAll(appendExtend(fnumbers));

		Map<String, List<List<String>>> dataMap = getPluginInfoFromNumber(fnumbers, pluginClass);
		// When nothing matched, both grids stay as click left them: empty.
		if (dataMap.get("page").size() == 0 && dataMap.get("operation").size() == 0) {
			return;
		}
		populateEntryEntity(dataMap.get("page"), relatedForms, ENTRYENTITY_TAG1);
		populateEntryEntity(dataMap.get("operation"), relatedOperates, ENTRYENTITY_TAG2);
	}

	private Set<String> appendExtend(Set<String> fnumbers) {
		Set<String> extendf = new HashSet<>(4);
		QFilter qFilter = new QFilter("parentid.number", "in", fnumbers.toArray());
		DynamicObjectCollection exforms = QueryServiceHelper.query("bos_formmeta", "number", new QFilter[] { qFilter });
		for (DynamicObject ef : exforms) {
			String exfnumber = ef.getString("number");
			extendf.add(exfnumber);
		}
		return extendf;
	}

	/**
	 * Handles links in both grids; the form number is read from the row's class column because the
	 * positional mapping puts the form number there.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		String fieldName = event.getFieldName();
		EntryGrid entrysource = (EntryGrid) event.getSource();
		String entryKey = entrysource.getEntryKey();

		DynamicObjectCollection entrys = this.getModel().getEntryEntity(entryKey);
		DynamicObject selectRow = (DynamicObject) entrys.get(event.getRowIndex());
		// Picks the column by grid, since the page and operation grids use different keys for the
		// same position.
		String formNumber = "formpluginentity".equals(entryKey) ? selectRow.getString("formpluginclass") :
				selectRow.getString("operatepluginclass");
		IFormView view = this.getView();

		// Only the class columns open the designer; links in other columns are ignored.
		if ("formpluginclass".equals(fieldName) || "operatepluginclass".equals(fieldName)) {
			gotoFormDesigner(view, formNumber);
		}
	}

	/**
	 * Checks designer page permission first, then looks up the form's business app through the
	 * unit-to-form relation, and opens the form designer in a new window with the form id, number,
	 * app id and model type.
	 */
	private void gotoFormDesigner(IFormView view, String formNumber) {
		boolean isPermission = AppUtils.checkPagePermission("bos_devportal_bizpagelist", "4715a0df000000ac");
		if (!isPermission) {
			view.showMessage(ResManager.loadKDString("没有权限，请查验权限后再试。",
					"GetMetaInfoFromPlugin_21", "bd-mpdm-formplugin",
					new Object[] {}));
			return;
		}
		String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
		QFilter qFormId = new QFilter("form", "=", formId);
		DynamicObject formappInfo =
				QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp,bizunit", new QFilter[] { qFormId });
		// No relation row means no app to open the designer under, so the user is told there is
		// nothing to jump to.
		if (StringUtils.isBlank(formappInfo)) {
			view.showMessage(ResManager.loadKDString("页面无跳转内容。",
					"GetMetaInfoFromPlugin_31", "bd-mpdm-formplugin",
					new Object[] {}));
			return;
		}
		String appId = formappInfo.getString("bizapp");
		DynamicObject formInfo = BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_formmeta");
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("ide_formdesigner");
		formShowParameter.setCustomParam("id", formId);
		formShowParameter.setCustomParam("number", formNumber);
		formShowParameter.setCustomParam("bizappid", appId);
		formShowParameter.setClientParam("modeltype", formInfo.get("modeltype"));
		formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
		view.showForm(formShowParameter);
	}

	/**
	 * LinkedHashMap keeps the form grid ahead of the operation grid, and each grid key maps to the
	 * field keys used for its rows.
	 */
	protected Map<String, String[]> getExportInfo() {
		Map<String, String[]> map = Maps.newLinkedHashMap();
		map.put(ENTRYENTITY_TAG1, relatedForms);
		map.put(ENTRYENTITY_TAG2, relatedOperates);

		return map;
	}
}
