// Stand-in for the platform's kd.bos.formula.platform.api.InvokeFunctionException: a formula function got wrong arguments
// (the code says how: 1 too many, 2 none, 3 wrong type).
package kd.bos.formula.platform.api;

public class InvokeFunctionException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String funcName;
    private final int code;

    public InvokeFunctionException(String funcName, int code) {
        super("function " + funcName + " has wrong arguments (code " + code + ")");
        this.funcName = funcName;
        this.code = code;
    }

    public String getFuncName() {
        return funcName;
    }

    public int getCode() {
        return code;
    }
}
