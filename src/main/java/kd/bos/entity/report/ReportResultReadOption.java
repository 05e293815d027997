/*
 * Holds a per-thread switch that tells result readers whether to read the final filtered result
 * set or the first one.
 */
package kd.bos.entity.report;

/**
 * ThreadLocal的control，外围call控制线程来读取条件
 *
 */
public class ReportResultReadOption {

    /**
     * A value set stays on the thread until it is set again, so later code on the same thread sees
     * it.
     */
    private static ThreadLocal<Boolean> read2ndFilterData = new ThreadLocal<>();

    private ReportResultReadOption() {
        super();
    }

    /**
     * 是否读取最终筛选后的结果集，而不是第一次。未设置时为 true。
     */
    public static boolean isRead2ndFilterData() {
        Boolean op = read2ndFilterData.get();
        if (op == null) {
            return true;
        } else {
            return op.booleanValue();
        }
    }

    public static void setRead2ndFilterData(boolean val) {
        read2ndFilterData.set(val);
    }
}
