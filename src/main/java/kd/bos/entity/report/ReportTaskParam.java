package kd.bos.entity.report;

import java.io.Serializable;

/**
 * The parameters of a report task.
 */
public class ReportTaskParam implements Serializable {
    private static final long serialVersionUID = 1L;
}
