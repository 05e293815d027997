package kd.bos.entity.report;

/**
 * One sheet of a report export.
 */
public class ReportExportDataResult {
}
