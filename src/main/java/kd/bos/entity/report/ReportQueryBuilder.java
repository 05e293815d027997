package kd.bos.entity.report;

import kd.bos.entity.AbstractQueryBuilder;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 动态报表信息查询。
 */
@ScriptDeprecated
@SdkPublic
public class ReportQueryBuilder extends AbstractQueryBuilder {

}
