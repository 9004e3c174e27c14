/*
 * Registers three custom formula functions (dealEntry, ceil and floor) and evaluates them for the
 * formula platform through IFormulaFunctions. The constructor fills one ordered map from function
 * name to FuncInfo. Every metadata getter and existFunction read only that map, and they answer
 * null or false for a null or unregistered name. evalFunction sends each call to one private
 * handler per function. Each handler requires exactly one argument, returns null for a null
 * argument and reports argument errors as InvokeFunctionException, which evalFunction wraps as
 * KScriptException.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.formula.platform.api.FuncInfo;
import kd.bos.formula.platform.api.IFormulaFunctions;
import kd.bos.formula.platform.api.InvokeFunctionException;
import kd.bos.kscript.KScriptException;

import org.apache.commons.collections4.CollectionUtils;

public class SFCCustFormulaFuntions implements IFormulaFunctions {
    /**
     * LinkedHashMap keeps insertion order, so getAllFuncNames lists dealEntry, ceil, floor in the
     * order the constructor adds them; the map is written only in the constructor.
     */
    private Map<String, FuncInfo> funcInfos = new LinkedHashMap<>();

    public String[] getAllFuncNames() {
        // Passing a zero-length array makes toArray allocate a new array of the right size, so a
        // caller can change the result without touching the map.
        return (String[]) this.funcInfos.keySet().toArray(new String[0]);
    }

    public SFCCustFormulaFuntions() {
        // Each entry pairs the function name with localized texts loaded by key from the
        // bd-mpdm-common resource, a call template such as dealEntry(a), a four-line description
        // joined with newline characters, and an empty final string; all three functions load
        // their category text with the same key, SFCCustFormulaFuntions_1.
        this.funcInfos.put("dealEntry", new FuncInfo("dealEntry", ResManager.loadKDString("分录处理", "SFCCustFormulaFuntions_0", "bd-mpdm-common", new Object[0]), "dealEntry(a)", ResManager.loadKDString("自定义", "SFCCustFormulaFuntions_1", "bd-mpdm-common", new Object[0]), ResManager.loadKDString("1、函数描述：自定义函数，处理分录取值，如果公式需要引用分录字段则必须使用此函数处理。", "SFCCustFormulaFuntions_7", "bd-mpdm-common", new Object[0]) + "\n" + ResManager.loadKDString("2、参数描述：参数a需要处理的实体分录字段  ；", "SFCCustFormulaFuntions_8", "bd-mpdm-common", new Object[0]) + "\n" + ResManager.loadKDString("3、函数格式：dealEntry(a)", "SFCCustFormulaFuntions_9", "bd-mpdm-common", new Object[0]) + "\n" + ResManager.loadKDString("4、举例：dealEntry(*.entry.qty)，返回qty的值", "SFCCustFormulaFuntions_10", "bd-mpdm-common", new Object[0]), ""));
        this.funcInfos.put("ceil", new FuncInfo("ceil", ResManager.loadKDString("向上取整", "SFCCustFormulaFuntions_3", "bd-mpdm-common", new Object[0]), "ceil(a)", ResManager.loadKDString("自定义", "SFCCustFormulaFuntions_1", "bd-mpdm-common", new Object[0]), ResManager.loadKDString("1、函数描述：自定义函数，向上取整；", "SFCCustFormulaFuntions_11", "bd-mpdm-common", new Object[0]) + "\n" + ResManager.loadKDString("2、参数描述：参数a需要的实体分录字段  ；", "SFCCustFormulaFuntions_12", "bd-mpdm-common", new Object[0]) + "\n" + ResManager.loadKDString("3、函数格式：ceil(a)", "SFCCustFormulaFuntions_13", "bd-mpdm-common", new Object[0]) + "\n" + ResManager.loadKDString("4、举例：ceil(1.4)，返回2", "SFCCustFormulaFuntions_14", "bd-mpdm-common", new Object[0]), ""));
        this.funcInfos.put("floor", new FuncInfo("floor", ResManager.loadKDString("向下取整", "SFCCustFormulaFuntions_5", "bd-mpdm-common", new Object[0]), "floor(a)", ResManager.loadKDString("自定义", "SFCCustFormulaFuntions_1", "bd-mpdm-common", new Object[0]), ResManager.loadKDString("1、函数描述：自定义函数，向下取整；", "SFCCustFormulaFuntions_15", "bd-mpdm-common", new Object[0]) + "\n" + ResManager.loadKDString("2、参数描述：参数a需要的实体分录字段  ；", "SFCCustFormulaFuntions_12", "bd-mpdm-common", new Object[0]) + "\n" + ResManager.loadKDString("3、函数格式：floor(a)", "SFCCustFormulaFuntions_16", "bd-mpdm-common", new Object[0]) + "\n" + ResManager.loadKDString("4、举例：ceil(1.4)，返回1", "SFCCustFormulaFuntions_17", "bd-mpdm-common", new Object[0]), ""));
    }

    public String getFuncCategory(String funcName) {
        // The getters below all share this guard: a null or unknown name returns null instead of
        // calling a method on a missing map entry.
        return funcName != null && this.funcInfos.containsKey(funcName)?((FuncInfo)this.funcInfos.get(funcName)).getFuncCatetory():null;
    }

    public String getFuncCaption(String funcName) {
        return funcName != null && this.funcInfos.containsKey(funcName)?((FuncInfo)this.funcInfos.get(funcName)).getFuncCaption():null;
    }

    public String getFuncFormula(String funcName) {
        return funcName != null && this.funcInfos.containsKey(funcName)?((FuncInfo)this.funcInfos.get(funcName)).getFuncFormula():null;
    }

    public String getFuncDesc(String funcName) {
        return funcName != null && this.funcInfos.containsKey(funcName)?((FuncInfo)this.funcInfos.get(funcName)).getFuncDesc():null;
    }

    public String getParaFormId(String funcName) {
        return funcName != null && this.funcInfos.containsKey(funcName)?((FuncInfo)this.funcInfos.get(funcName)).getParaFormId():null;
    }

    public boolean existFunction(String funcName) {
        return funcName == null?false:this.funcInfos.containsKey(funcName);
    }

    /**
     * The name must equal one of the three literals; any other name falls through and returns null
     * without an error.
     */
    public Object evalFunction(String funcName, List paramList) throws KScriptException {
        if(funcName == null) {
            return null;
        } else {
            try {
                if(StringUtils.equals("dealEntry", funcName)) {
                    return this.doDealEntry(paramList, funcName);
                }

                if(StringUtils.equals("floor", funcName)) {
                    return this.dofloor(paramList, funcName);
                }

                if(StringUtils.equals("ceil", funcName)) {
                    return this.doceil(paramList, funcName);
                }
            } catch (InvokeFunctionException e) {
                // Handler errors are wrapped so callers only see KScriptException; its message is
                // the wrapped exception's toString and the original stays as the cause.
                throw new KScriptException(e.toString(), e);
            }

            return null;
        }
    }

    /**
     * An empty argument list raises code 2 and more than one argument raises code 1; doceil and
     * doDealEntry use the same codes. Every numeric input comes back as a Double: floor(2.7) gives
     * 2.0, floor(-1.5) gives -2.0 and Integer 7 gives 7.0.
     */
    private Object dofloor(List paramList, String funcName) throws InvokeFunctionException {
        if(CollectionUtils.isEmpty(paramList)) {
            throw new InvokeFunctionException(funcName, 2);
        } else if(paramList.size() > 1) {
            throw new InvokeFunctionException(funcName, 1);
        } else if(paramList.get(0) == null) {
            return null;
        } else if(paramList.get(0) instanceof Double) {
            double value = ((Double)paramList.get(0)).doubleValue();
            return Double.valueOf(Math.floor(value));
        } else if(paramList.get(0) instanceof Integer) {
            double value1 = ((Integer)paramList.get(0)).doubleValue();
            return Double.valueOf(Math.floor(value1));
        } else {
            // Any other argument is cast to Number, so Long, BigDecimal and Float all reach
            // Math.floor through doubleValue.
            double value2 = ((Number)paramList.get(0)).doubleValue();
            return Double.valueOf(Math.floor(value2));
        }
    }

    /**
     * Unlike dofloor, this accepts only Integer, Double, BigDecimal and Float, and any other type,
     * Long included, raises code 3. ceil(1.4) gives 2.0, and ceil(-0.4) gives -0.0 because
     * Math.ceil returns negative zero for values above -1 and below 0.
     */
    private Object doceil(List paramList, String funcName) throws InvokeFunctionException {
        if(CollectionUtils.isEmpty(paramList)) {
            throw new InvokeFunctionException(funcName, 2);
        } else if(paramList.size() > 1) {
            throw new InvokeFunctionException(funcName, 1);
        } else if(paramList.get(0) == null) {
            return null;
        } else if(paramList.get(0) instanceof Integer || paramList.get(0) instanceof Double || paramList.get(0) instanceof BigDecimal || paramList.get(0) instanceof Float) {
            double value2;
            if(paramList.get(0) instanceof Double) {
                value2 = ((Double)paramList.get(0)).doubleValue();
                return Double.valueOf(Math.ceil(value2));
            } else if(paramList.get(0) instanceof Integer) {
                value2 = ((Integer)paramList.get(0)).doubleValue();
                return Double.valueOf(Math.ceil(value2));
            } else {
                // BigDecimal and Float arrive here and are converted through doubleValue before
                // rounding.
                value2 = ((Number)paramList.get(0)).doubleValue();
                return Double.valueOf(Math.ceil(value2));
            }
        } else {
            throw new InvokeFunctionException(funcName, 3);
        }
    }

    /**
     * Unwraps an entry field value for use in a formula: a non-empty list yields its first
     * element, so [5, 8] gives 5, and any non-list value is returned unchanged.
     */
    private Object doDealEntry(List paramList, String funcName) throws InvokeFunctionException {
        if(CollectionUtils.isEmpty(paramList)) {
            throw new InvokeFunctionException(funcName, 2);
        } else if(paramList.size() > 1) {
            throw new InvokeFunctionException(funcName, 1);
        } else if(paramList.get(0) == null) {
            return null;
        } else {
            // entry field values arrive as a list; use the first one
            if(paramList.get(0) instanceof List) {
                List list = (ArrayList)paramList.get(0);
                // An empty list is not unwrapped; control falls through and the empty list itself
                // is returned.
                if(list.size() > 0) {
                    return list.get(0);
                }
            }

            return paramList.get(0);
        }
    }
}
