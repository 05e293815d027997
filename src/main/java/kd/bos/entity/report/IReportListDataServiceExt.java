/*
 * Serializable hook run after report data is fetched; only afterQuery must be implemented, and
 * getDynamicColumns defaults to doing nothing.
 */
package kd.bos.entity.report;

import java.io.Serializable;

import kd.bos.event.AfterQueryEvent;
import kd.sdk.annotation.SdkPublic;

/**
 * 报表获取数据后置处理扩展
 */
@SdkPublic
public interface IReportListDataServiceExt extends Serializable {

    void afterQuery(AfterQueryEvent afterQueryEvent);

    /**
     * 取数后，获取动态报表列
     */
	default void getDynamicColumns(final DynamicReportColumnEvent event) {
		
	}
}
