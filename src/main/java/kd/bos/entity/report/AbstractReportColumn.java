package kd.bos.entity.report;

import java.io.Serializable;

/**
 * A column of a report: a leaf column or a group of columns.
 */
public abstract class AbstractReportColumn implements Serializable {
    private static final long serialVersionUID = 1L;
}
