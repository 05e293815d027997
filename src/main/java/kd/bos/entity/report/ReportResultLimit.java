/*
 * Checks a row count against a configured maximum and remembers whether any check has gone over
 * it.
 */
package kd.bos.entity.report;

import java.io.Serializable;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 报表数据限制对象
 * <pre>
 * 用于限制报表查询的数据量，若行数超过指定限制量，则记录为超限。 <br>
 * </pre>
 */
@ScriptDeprecated
@SdkPublic
public class ReportResultLimit implements Serializable {

    private static final long serialVersionUID = -7574206391861779804L;

    /**
     * 允许的最大行数，0 表示不限制。 <br>
     */
    private int limitCount;
    /**
     * Sticky: set by the first failing check and never reset, and the no-argument getter only
     * reports this flag without checking anything.
     */
    private boolean exceedLimitCount = false;

    public ReportResultLimit() {
        super();
    }

    public ReportResultLimit(int limitCount) {
        super();
        this.limitCount = limitCount;
    }

    public int getLimitCount() {
        return limitCount;
    }

    public boolean isExceedLimitCount(int rowCount) {
        // A limit of 0, the default from the no-argument constructor, disables the check. Example:
        // with limit 1000, 1000 rows pass, while 1001 rows set the flag.
        if (limitCount != 0 && rowCount > limitCount) {
            exceedLimitCount = true;
            return true;
        } else {
            return false;
        }

    }

    public boolean isExceedLimitCount() {
        return exceedLimitCount;
    }

}
