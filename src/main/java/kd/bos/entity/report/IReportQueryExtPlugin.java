/*
 * Single-method hook run after a report query has finished.
 */
package kd.bos.entity.report;

import kd.bos.event.ReportQueryExtEvent;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IReportQueryExtPlugin {

	/**
	 * 报表查询后执行插件
	 */
	void afterQuery(ReportQueryExtEvent event);
}
