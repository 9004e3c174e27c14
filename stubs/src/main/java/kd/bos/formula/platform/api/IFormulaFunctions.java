// Stand-in for the platform's kd.bos.formula.platform.api.IFormulaFunctions: a set of custom functions for formulas.
package kd.bos.formula.platform.api;

import java.util.List;

import kd.bos.kscript.KScriptException;

public interface IFormulaFunctions {
    String[] getAllFuncNames();

    String getFuncCategory(String funcName);

    String getFuncCaption(String funcName);

    String getFuncFormula(String funcName);

    String getFuncDesc(String funcName);

    String getParaFormId(String funcName);

    boolean existFunction(String funcName);

    Object evalFunction(String funcName, List paramList) throws KScriptException;
}
