// Stand-in for the platform's kd.bos.context.OperationContext: the operation context of this thread (carries nothing here).
package kd.bos.context;

public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = new InheritableThreadLocal<OperationContext>() {
        @Override
        protected OperationContext initialValue() {
            return new OperationContext();
        }
    };

    public static OperationContext get() {
        return CURRENT.get();
    }

    public static void set(OperationContext context) {
        CURRENT.set(context == null ? new OperationContext() : context);
    }
}
