package kd.bos.context;

/**
 * The operation the current thread runs; null when none is set.
 */
public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();
    private String opMethod;

    public static OperationContext get() {
        return CURRENT.get();
    }

    public static void set(OperationContext context) {
        CURRENT.set(context);
    }

    public String getOpMethod() {
        return opMethod;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }
}
