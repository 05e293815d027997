package kd.bos.entity.report;

import java.io.Serializable;

/**
 * The parameters of a report query.
 */
public class ReportQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;
}
