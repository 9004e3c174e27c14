// Stand-in for the platform's kd.bos.kscript.runtime.Interpreter: a reusable formula interpreter; FormulaEngine does the work.
package kd.bos.kscript.runtime;

public class Interpreter {
}
