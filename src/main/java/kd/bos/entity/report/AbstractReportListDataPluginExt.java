/*
 * Empty base for post-query extensions: afterQuery and getDynamicColumns do nothing, so subclasses
 * override only the hook they need.
 */
package kd.bos.entity.report;

import kd.bos.event.AfterQueryEvent;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

/**
 * AbstractReportListDataPluginExt 后置插件用
 */
@SdkPublic
@KSObject
public abstract class AbstractReportListDataPluginExt implements IReportListDataServiceExt {

	@Override
	@KSMethod
	public void afterQuery(AfterQueryEvent afterQueryEvent) {
	}
	
	@Override
	public void getDynamicColumns(DynamicReportColumnEvent event) {
	}
}
