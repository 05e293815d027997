package kd.bos.entity.report;

/**
 * A leaf column of a report.
 */
public class ReportColumn extends AbstractReportColumn {
    private static final long serialVersionUID = 1L;
}
