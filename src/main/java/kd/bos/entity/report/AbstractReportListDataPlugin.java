/*
 * Base class for report query plugins where only query must be implemented. Batch query, export
 * and sheet export return null, and getColumns returns its input unchanged. It also holds the
 * query parameter, the selected tree object, the progress recorder and the message for subclasses
 * to read.
 */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name="报表-查询取数插件")
public abstract class AbstractReportListDataPlugin implements IReportListDataPlugin {

	private IProgressRecorder progerssRecorder;

	private ReportQueryParam queryParam;

	private Object selectedObj;

	private ReportMessage message;

	@Override
	public DataSet queryBatchBy(ReportQueryParam queryParam) {
		return null;
	}

	@Override
	public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		return columns;
	}
	
	
	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	public Object getSelectedObj() {
		return selectedObj;
	}

	/**
	 * Forwards the percentage to the progress recorder field, which must already be set before
	 * this is called.
	 */
	public void setProgress(int percent) {
		this.progerssRecorder.setProgress(percent);
	}
	
	@Override
	public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
		return null;
	}

	@Override
	public List<ReportExportDataResult> exportWithSheet(ReportQueryParam queryParam, Object selectedObj) {
		return null;
	}
	
	@Override
	public void getDynamicColumns(DynamicReportColumnEvent event) {

	}

	public ReportMessage getMessage() {
		return message;
	}

	public void setMessage(ReportMessage message) {
		this.message = message;
	}
}
