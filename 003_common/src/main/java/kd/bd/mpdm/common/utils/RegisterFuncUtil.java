/*
 * Registers a formula function set with the formula engine once per class.
 */
package kd.bd.mpdm.common.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.formula.platform.engine.FormulaEngine;

/**
 * 向公式引擎注册自定义公式函数，同一类函数只注册一次
 */
public class RegisterFuncUtil {

    private static final Set<Class<?>> REGISTERED = ConcurrentHashMap.newKeySet();

    public static void registerFunc(MPDMCustFormulaFuntions funcs) {
        // add returns false for a class that is already present, so repeated or concurrent calls
        // register each class only once.
        if (REGISTERED.add(funcs.getClass())) {
            FormulaEngine.registerFunctions(funcs);
        }
    }
}
