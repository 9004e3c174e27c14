/*
 * Compares the bills of materials of two products, a "pb" side and a "pa" side, in one entry grid.
 * beforeBindData seeds the header from the caller's custom parameters. The query button checks the
 * input and calls fillEntry, which expands each side's BOM through CreateStockByBomUtils and a
 * distributed cache. It keys the child rows by material and level and merges matching keys into
 * one grid row. Standard quantities are the header qty times numerator over denominator, rounded
 * to the unit's precision. The OK button sends the selected rows back to the parent view and
 * closes the form.
 */
package kd.bd.mpdm.formplugin.bomcompare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class BomCompareEdit extends AbstractFormPlugin {

    public static final String BTNQUERY = "btnquery";
    public static final String BTNCANCEL = "btncancel";
    public static final String BTNOK = "btnok";
    /**
     * Column keys of the grid rows built in fillEntry; both addRow calls pass values in exactly
     * this order, so adding or moving a column means changing those arrays at the same position.
     */
    private static String[] strName={"entrymaterial","entrylevel","entrymaterialid",
            "baseunit","pbqtynumerator","pbqtydenominator","pbstandqty",
            "paqtynumerator","paqtydenominator","pastandqty",
            "picksqty","advicerejectedqty","planrejectedqty"};

    /**
     * Hooks the three buttons so click receives them; the keys match the BTN constants.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnquery");
        this.addClickListeners("btncancel");
        this.addClickListeners("btnok");
    }

    /**
     * Every custom parameter is optional and is read through toString, so string or numeric values
     * both work, while a non-numeric text makes parseLong or the BigDecimal constructor throw.
     */
    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IDataModel model = this.getModel();
        if (customParams.containsKey("pbmftmaterial")) {
            model.setValue("pbmftmaterial", Long.parseLong(customParams.get("pbmftmaterial").toString()));
        }

        if (customParams.containsKey("pamftmaterial")) {
            model.setValue("pamftmaterial", Long.parseLong(customParams.get("pamftmaterial").toString()));
        }

        if (customParams.containsKey("pbbom")) {
            model.setValue("pbbom", Long.parseLong(customParams.get("pbbom").toString()));
        }

        if (customParams.containsKey("pabom")) {
            model.setValue("pabom", Long.parseLong(customParams.get("pabom").toString()));
        }

        if (customParams.containsKey("qty")) {
            model.setValue("qty", new BigDecimal(customParams.get("qty").toString()));
        }
        // Default expansion configuration id, replaced only when the caller passes a non-blank
        // bomexpandconfig parameter.
        Long bomexpandconfigId = 1637711947497568256L;
        if (customParams.containsKey("bomexpandconfig") && StringUtils.isNotBlank(customParams.get("bomexpandconfig"))) {
            bomexpandconfigId = Long.parseLong(customParams.get("bomexpandconfig").toString());
        }
        model.setValue("bomexpandconfig", bomexpandconfigId);
        // The current time becomes the BOM search date that genConditionStr sends with each
        // expansion request.
        model.setValue("expendbomtime", new Date());

        // The level field starts hidden; changeCompareway shows it only when the compare way
        // becomes "B".
        this.getView().setVisible(false,"level");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control =(Control) evt.getSource();

        if (BTNQUERY.equals(control.getKey())) {
            // Concatenating with an empty string turns a null value into the text "null", so the
            // comparisons below cannot throw.
            String compareway=getModel().getValue("compareway")+"";
            // Under compare way "B" the level sets how many BOM levels are expanded, so zero is
            // rejected before any query runs.
            if ("B".equalsIgnoreCase(compareway) && "0".equalsIgnoreCase(getModel().getValue("level")+"")){
                this.getView().showErrorNotification(ResManager.loadKDString("请输入层级。", "BomCompareEdit_1", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            if (getModel().getValue("pbmftmaterial") == null || getModel().getValue("pamftmaterial") == null){
                this.getView().showErrorNotification(ResManager.loadKDString("请输入产品物料。", "BomCompareEdit_2", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            // Runs only after both product materials are present, because genConditionStr reads
            // each material's masterid.
            fillEntry();

        }  else if (StringUtils.equals(BTNOK, control.getKey())) {
            // 子单据页面确定按钮
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            // Indexes of the selected grid rows; an empty selection still returns an empty map to
            // the parent and closes the form.
            int[] selects = entryGrid.getSelectRows();
            // Keyed by the row's seq text, so each selected row appears once and the parent
            // receives the row objects themselves.
            HashMap<String, Object> hashMap = new HashMap();
            if (selects.length > 0) {
                for (int i = 0; i < selects.length; ++i) {
                    DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", entryGrid.getSelectRows()[i]);
                    if (null != entry) {
                        String entryseq = entry.getString("seq");
                        hashMap.put(entryseq, entry);
                    }
                }
            }
            // Data is handed to the parent before close so the parent's close callback can read
            // it.
            this.getView().returnDataToParent(hashMap);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if ("compareway".equalsIgnoreCase(propertyName)) {
            // Only the first change in the set is handled, which fits a single header field.
            ChangeData cd = e.getChangeSet()[0];
            changeCompareway(cd);

        }
    }

    /**
     * 比较方式
     */
    private void changeCompareway(ChangeData cd) {
        Object newValue = cd.getNewValue();
        // Switching to "A" resets the level to zero, so a stale level from way "B" is never sent
        // as levelCount.
        if ("A".equalsIgnoreCase(newValue.toString())) {
            this.getModel().setValue("level", 0);
        }
        this.getView().setVisible("B".equalsIgnoreCase(newValue.toString()),"level");
    }

    /**
     * Rebuilds the whole grid from the two expansions: pb rows first in expansion order, then the
     * pa rows that had no pb counterpart.
     */
    private void fillEntry(){
        JSONArray pbResArray=getResArray("pbmftmaterial","pbbom");
        JSONArray paResArray=getResArray("pamftmaterial","pabom");
        //<物料+BOM层级,行数据>
        LinkedHashMap<String,Map<String,Object>> pbResultMaps=getPbResultMap(pbResArray);
        LinkedHashMap<String,Map<String,Object>> paResultMaps=getPbResultMap(paResArray);
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // beginInit and endInit wrap the bulk load so rows are created without per-field change
        // events; updateView then refreshes the grid display.
        model.beginInit();
        // Old rows are removed so a repeated query replaces the grid instead of appending to it.
        model.deleteEntryData("entryentity");
        TableValueSetter vs = new TableValueSetter(new String[0]);
        for (String fieldName:strName){
            vs.addField(fieldName, new Object[0]);
        }
        BigDecimal qty = (BigDecimal) this.getModel().getValue("qty");
        //领料数量
        String picksqtyMapStr = getView().getFormShowParameter().getCustomParams().get("picksqty").toString();
        Map<Long, BigDecimal> materialidAndPicksqty = new HashMap<>();
        if(StringUtils.isNotEmpty(picksqtyMapStr)){
            materialidAndPicksqty = (Map<Long, BigDecimal>) SerializationUtils.deSerializeFromBase64(picksqtyMapStr);
        }

        // Precisions for the units of both sides are merged into one lookup so either loop can
        // find its unit.
        Map<Object, Integer> unitIdAndPrecision = getUnitIdAndPrecision(pbResultMaps);
        unitIdAndPrecision.putAll(getUnitIdAndPrecision(paResultMaps));

        for (Map.Entry<String,Map<String,Object>> entry:pbResultMaps.entrySet()){

            String key=entry.getKey();
            Map<String,Object> values= entry.getValue();
            // Removing the matched key leaves paResultMaps holding only keys that the pb side
            // lacks, which the second loop turns into extra rows.
            Map<String,Object> pavalues=paResultMaps.remove(key);

            Object entrymaterial = values.get("entrymaterialInfo");
            Object entrymaterialId = values.get("entrymaterialId");
            Object level = Integer.parseInt(values.get("level").toString());
            Object entryunit = values.get("entryunit");
            // Four decimal places are used when the unit was not found in the measure unit query.
            int precision = 4;
            if(unitIdAndPrecision.containsKey(entryunit)){
                precision = unitIdAndPrecision.get(entryunit);
            }
            BigDecimal entryqtynumerator=(BigDecimal)values.get("entryqtynumerator");
            BigDecimal entryqtydenominator=(BigDecimal)values.get("entryqtydenominator");

            // For example qty 10, numerator 3, denominator 7 and precision 2 give 30 / 7 = 4.2857,
            // rounded half-up to 4.29.
            BigDecimal pbstandqty = qty.multiply(entryqtynumerator).divide(entryqtydenominator,precision, RoundingMode.HALF_UP);
            // With no pa row for this key, the pa side shows numerator 0, denominator 1 and
            // standard quantity 0, so the row reads as missing on that side.
            BigDecimal paqtynumerator=BigDecimal.ZERO;
            BigDecimal paqtydenominator=BigDecimal.ONE;
            BigDecimal pastandqty = BigDecimal.ZERO;
            if(pavalues!=null) {
                paqtynumerator=(BigDecimal)pavalues.get("entryqtynumerator");
                paqtydenominator=(BigDecimal)pavalues.get("entryqtydenominator");
                pastandqty = qty.multiply(paqtynumerator).divide(paqtydenominator,precision, RoundingMode.HALF_UP);
            }

            BigDecimal picksqty = BigDecimal.ZERO;
            //领料数量
            if(materialidAndPicksqty.get(entrymaterial) != null){
                picksqty = materialidAndPicksqty.get(entrymaterial);
            }

            // Both rejected quantities are always written as zero by this form.
            BigDecimal advicerejectedqty = BigDecimal.ZERO;
            BigDecimal planrejectedqty = BigDecimal.ZERO;


            vs.addRow(new Object[]{entrymaterial,level,entrymaterialId,
                    entryunit,entryqtynumerator,entryqtydenominator,pbstandqty,
                    paqtynumerator,paqtydenominator,pastandqty,
                    picksqty,advicerejectedqty,planrejectedqty});

        }

        // Rows found only on the pa side are mirrored: the pb side gets 0 over 1 with a zero
        // standard quantity.
        if(!paResultMaps.isEmpty()){
            for (Map.Entry<String,Map<String,Object>> entry:paResultMaps.entrySet()){
                Map<String,Object> values= entry.getValue();

                Object entrymaterial = values.get("entrymaterialInfo");
                Object entrymaterialId = values.get("entrymaterialId");
                Object level = Integer.parseInt(values.get("level").toString());
                Object entryunit = values.get("entryunit");
                int precision = 4;
                if(unitIdAndPrecision.containsKey(entryunit)){
                    precision = unitIdAndPrecision.get(entryunit);
                }
                BigDecimal paqtynumerator=(BigDecimal)values.get("entryqtynumerator");
                BigDecimal paqtydenominator=(BigDecimal)values.get("entryqtydenominator");
                // Same rounding rule as the pb side, using this row's unit precision.
                BigDecimal pastandqty = qty.multiply(paqtynumerator).divide(paqtydenominator,precision, RoundingMode.HALF_UP);

                BigDecimal picksqty = BigDecimal.ZERO;
                BigDecimal advicerejectedqty = BigDecimal.ZERO;
                BigDecimal planrejectedqty = BigDecimal.ZERO;

                BigDecimal entryqtynumerator=BigDecimal.ZERO;
                BigDecimal entryqtydenominator=BigDecimal.ONE;
                BigDecimal pbstandqty = BigDecimal.ZERO;

                vs.addRow(new Object[]{entrymaterial,level,entrymaterialId,
                        entryunit,entryqtynumerator,entryqtydenominator,pbstandqty,
                        paqtynumerator,paqtydenominator,pastandqty,
                        picksqty,advicerejectedqty,planrejectedqty});

            }
        }

        // All collected rows are created in one batch, in the order they were added to the setter.
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 获取物料的数量精度
     */
    private Map<Object, Integer> getUnitIdAndPrecision(LinkedHashMap<String, Map<String, Object>> pbResultMaps) {

        // Collects the distinct unit ids of the rows and reads each unit's precision from
        // bd_measureunits in one query; ids not returned are simply absent and callers fall back
        // to four decimals.
        Map<Object, Integer> unitIdAndPrecision = new HashMap<>(pbResultMaps.size());
        Set<Object> unitIds = new HashSet<>(pbResultMaps.size());
        for(Map.Entry entry : pbResultMaps.entrySet()){
            unitIds.add(((Map)entry.getValue()).get("entryunit"));
        }
        DynamicObjectCollection dyns = QueryServiceHelper.query("bd_measureunits", "id,precision", new QFilter("id", "in", unitIds).toArray());
        for(DynamicObject dyn : dyns){
            unitIdAndPrecision.put(dyn.get("id"), dyn.getInt("precision"));
        }
        return unitIdAndPrecision;
    }

    /**
     * Turns expansion rows into a map keyed "materialId-level" that keeps insertion order; a null
     * or empty array gives an empty map, and a repeated key overwrites the earlier values but
     * keeps its first position.
     */
    private LinkedHashMap<String,Map<String,Object>> getPbResultMap(JSONArray resArray){
        LinkedHashMap<String,Map<String,Object>> resultMap=new LinkedHashMap<String,Map<String,Object>>();
        if(resArray!=null && resArray.size()>0) {
            for (int i = 0; i < resArray.size(); i++) {
                JSONObject resJson = (JSONObject) resArray.get(i);

                Long materialId = (Long) resJson.get("entrymaterialId");

                int level = 0;
                try {
                    // When level is missing or not an integer, the depth is taken from the dotted
                    // bomlevel text.
                    level = Integer.parseInt(resJson.get("level").toString());
                }catch (Exception e){
                    String bomlevel=resJson.get("bomlevel").toString();
                    // Example: bomlevel "1.2.3" splits into three parts, giving level 2 and, for
                    // material 1001, the key "1001-2".
                    level = bomlevel.split("\\.").length - 1;
                }

                String key=materialId+"-"+level;

                Map<String,Object> values=new HashMap<String,Object>();
                values.put("entrymaterialInfo",resJson.get("entrymaterialInfo"));
                values.put("entrymaterialId",resJson.get("entrymaterialId"));
                values.put("level",level);
                values.put("entryunit",resJson.get("entryunit"));
                values.put("entryqtynumerator",resJson.get("entryqtynumerator"));
                values.put("entryqtydenominator",resJson.get("entryqtydenominator"));

                resultMap.put(key,values);
            }
        }
        return resultMap;
    }

    /**
     * Asks CreateStockByBomUtils to expand one side's BOM and returns the expanded rows, or null
     * when the reply text contains no "true", which getPbResultMap treats as no rows.
     */
    private JSONArray getResArray(String mftmaterial,String bom){
        String conditionStr=genConditionStr(mftmaterial,bom);
        JSONArray result= JSON.parseArray(CreateStockByBomUtils.getQueryDataResMulType(conditionStr));
        JSONArray resArray=null;
        // The reply does not carry the rows; the first element holds a dataKey under which the
        // expansion was stored in the shared cache, and the rows are read from there.
        if(result.toString().indexOf("true")>=0){
            JSONObject object = (JSONObject) result.get(0);
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
            String res=(String) cache.get(object.getString("dataKey"));
            resArray= JSONArray.parseArray(res);
        }

        return resArray;
    }

    /**
     * Builds the one-element JSON array of expansion parameters for one side from the header
     * fields named by the two arguments.
     */
    private String genConditionStr(String mftmaterial,String bom){
        IDataModel model = this.getModel();
        DynamicObject mftmaterialDym = (DynamicObject) model.getValue(mftmaterial);
        DynamicObject bomDym =  (DynamicObject) model.getValue(bom);
        DynamicObject bomexpandconfig = (DynamicObject) model.getValue("bomexpandconfig");
        BigDecimal qty =  (BigDecimal) model.getValue("qty");
        Date expendbomtime= (Date) model.getValue("expendbomtime");

        JSONObject paramObject = new JSONObject(10);
        // The BOM id is sent only when a BOM is chosen for this side.
        if(bomDym!=null) {
            paramObject.put("bomId", (Long) bomDym.getPkValue());
        }
        // The material's masterid is sent rather than the material itself.
        paramObject.put("materialid", mftmaterialDym.getDynamicObject("masterid").getPkValue());
        paramObject.put("expandConfig", bomexpandconfig.getPkValue());
        paramObject.put("searchDate", expendbomtime);
        paramObject.put("configcode", 0L);
        paramObject.put("org", getUserOrg().getPkValue());
        paramObject.put("num", qty);

        String showtype =(String) model.getValue("compareway");
        // The show type sent is always "A" whatever compare way is chosen; the compare way only
        // changes levelCount below.
        paramObject.put("showtype","A");//默认带出时显示单级子项

        if ("B".equalsIgnoreCase(showtype)) {
            // Under way "B" the entered level sets the expansion depth; otherwise only one level
            // of children is expanded.
            paramObject.put("levelCount", Integer.parseInt(model.getValue("level").toString()));
        } else {
            paramObject.put("levelCount", 1);
        }

        paramObject.put("purexpand", true);
        paramObject.put("model", "model_im");

        JSONArray filterArrayNew = new JSONArray();
        filterArrayNew.add(paramObject);

        return filterArrayNew.toString();
    }

    /**
     * Picks the organization for the expansion request: the parent view's "org" value when that
     * property exists and is set, otherwise the current user's main organization, loaded as
     * bos_org from cache.
     */
    private DynamicObject getUserOrg() {
        // 获取其中一个生产组织返回，没有的话取用户的主业务组织
        Long orgId = 0L;
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            DynamicObject dataEntity = parentView.getModel().getDataEntity();
            if(dataEntity.containsProperty("org")) {
                DynamicObject org = (DynamicObject)parentView.getModel().getValue("org");
                if (org != null) {
                    orgId = org.getLong("id");
                }
            }
        }
        // A zero id, whether from no parent, no org property, an empty org or an org whose id is
        // zero, triggers the fallback to the user's main organization.
        if (orgId == 0L) {
            Long currentUserId = UserServiceHelper.getCurrentUserId();
            orgId = UserServiceHelper.getUserMainOrgId(currentUserId);
        }
        return BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
    }

}
