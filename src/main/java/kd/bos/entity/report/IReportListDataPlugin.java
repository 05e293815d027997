/*
 * Plugin contract for supplying report data; every method has a default, so an implementation
 * overrides only what it uses.
 */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IReportListDataPlugin {

	/**
	 * 负责分批查询
	 * 
	 * @see kd.bos.entity.report.ReportQueryParam
	 */
	default DataSet queryBatchBy(ReportQueryParam queryParam) {
		// Query, batch query, export and sheet export all default to null, so callers must treat
		// null as no data; getColumns defaults to returning its input unchanged.
		return null;
	}
	
	/**
	 * 返回报表数据, 该数据和Columns属性一致
	 * 
	 * @param queryParam
	 *            参数
	 * @param selectedObj
	 *            树模型选中对象
	 */
	default DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
		return null;
	}
	
	/**
	 * 重新设置列(主要用于客户端报表)，实现动态列
	 */
	default List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		return columns;
	}
	
	/**
	 * 导出
	 */
	default DataSet export(ReportQueryParam queryParam, Object selectedObj) {
		return null;
	}
	
	/**
	 * 导出
	 */
	default List<ReportExportDataResult> exportWithSheet(ReportQueryParam queryParam, Object selectedObj){
		return null;
	}

	/**
	 * 获取动态报表列
	 */
	default void getDynamicColumns(final DynamicReportColumnEvent event) {
		
	}
}
