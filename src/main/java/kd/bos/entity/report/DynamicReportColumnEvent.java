/*
 * Carries a report form id and two column lists between the framework and plugins. The columns
 * list holds new dynamic columns, while preservingColumns, when filled, is the full list of
 * columns to keep.
 */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.util.CollectionUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 动态报表列事件
 */
@SdkPublic
public class DynamicReportColumnEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String rptFormId;
	
	private List<ReportColumn> columns = new ArrayList<>(10);
	
	private List<AbstractReportColumn> preservingColumns = new ArrayList<>(10);
	
	/**
	 * 获取当前表单Id
	 */
	public String getRptFormId() {
		return rptFormId;
	}
	
	public void setRptFormId(String rptFormId) {
		this.rptFormId = rptFormId;
	}
	
	/**
	 * 获取可新增的动态报表列
	 */
	public List<ReportColumn> getColumns() {
		return columns;
	}
	
	/**
	 * 设置新增的动态报表
	 * 
	 * 注：该 columns 只是用于新增动态列，新增列的部分属性可能会被框架覆盖。
	 * 如需增删改所有动态列，请通过 setPreservingColumns() 进行设置。
	 */
	public void setColumns(List<ReportColumn> columns) {
		this.columns = columns;
	}

	/**
	 * 获取保留的动态列列表
	 * 
	 * 如需增删改列，请通过 setPreservingColumns() 进行设置。
	 * 
	 * 获取顺序优先判断中间变量 preservingColumns 是否存在，若为空，则返回 columns 的副本。
	 */
	public List<AbstractReportColumn> getPreservingColumns() {
		// When nothing is preserved, each call returns a fresh copy of columns. Edits to such a
		// copy are seen by later calls only after the list is passed back through
		// setPreservingColumns.
		if (CollectionUtils.isEmpty(preservingColumns)) {
			return new ArrayList<>(columns);
		}
		return preservingColumns;
	}

	/**
	 * 设置保留列表
	 */
	public void setPreservingColumns(List<AbstractReportColumn> preservingColumns) {
		this.preservingColumns = preservingColumns;
	}
	
}
