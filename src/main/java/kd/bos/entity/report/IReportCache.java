/*
 * Contract for per-page report state, keyed by the report form's page id. Task parameters, task
 * results and clearing are also keyed by a registry key. It stores query and task parameters, task
 * results, the tree model, progress and progress type, the download URL, exception details and a
 * large-data flag. It also stores result-limit schemes keyed by form and scheme name. Only the two
 * message methods have defaults, so implementers need not support them.
 */
package kd.bos.entity.report;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 报表缓存通用定义
 */
@SdkPublic
public interface IReportCache {

    /**
     * 报表查询的必要参数，包含：过滤字段单据实体，groupby,orderby,过滤字段值
     *
     * @param pageId   报表动态表单Id
     * @param registry 参数注册对象
     */
    @SdkInternal
    void setReportTaskParam(String pageId, String registry, ReportTaskParam taskParam);

    /**
     * 查询
     *
     * @param pageId   报表动态表单Id
     * @param registry 参数注册对象
     */
    ReportTaskParam getReportTaskParam(String pageId, String registry);

    /**
     * 设置查询参数
     */
    void setReportQueryParam(String pageId, ReportQueryParam param);

    /**
     * 获取查询参数
     *
     * @return ReportQueryParam
     */
    ReportQueryParam getReportQueryParam(String pageId);

    /**
     * 获取其他查询参数
     *
     * @param taskParam 报表任务参数
     * @param key       其他查询参数key
     */
    Object getOtherQueryParam(ReportTaskParam taskParam, String key);

    /**
     * 设置报表任务结果
     */
    @SuppressWarnings("rawtypes")
    @SdkInternal
    void setReportTaskResult(String pageId, String registry, ReportTaskResult result);

    /**
     * 获取Result结果
     */
    @SuppressWarnings("rawtypes")
    ReportTaskResult getReportTaskResult(String pageId, String registry);

    /**
     * 设置树模型
     */
    void setReportTreeModel(String pageId, TreeModel treeModel);

    /**
     * 获取树模型
     */
    TreeModel getReportTreeModel(String pageId);

    /**
     * 设置进度
     */
    void setProgress(String pageId, int progress);

    /**
     * 获取进度
     */
    int getProgress(String pageId);

    /**
     * 设置进度类型
     */
    void setProgressType(String pageId, String progressType);

    /**
     * 获取进度类型
     */
    String getProgressType(String pageId);

    /**
     * 设置下载地址
     */
    void setDownloadUrl(String pageId, String url);

    /**
     * 获取下载地址
     */
    String getDownloadUrl(String pageId);

    /**
     * 报表查询缓存清理（按分录标识清理）
     */
    @SdkInternal
    void clear(String pageId, String registry);

    /**
     * 报表查询缓存清理
     */
    @SdkInternal
    void clearReportQueryParam(String pageId);

    /**
     * 设置报表任务异常信息
     *
     * @param pageId         报表动态表单Id
     * @param reportException 任务异常信息
     */
    void setException(String pageId, ReportException reportException);

    /**
     * 获取报表任务异常信息
     *
     * @param pageId 报表动态表单Id
     * @return 报表任务异常信息
     */
    ReportException getException(String pageId);

    /**
     * 设置异常信息
     */
    @Deprecated
    void setExceptionMsg(String pageId, String exceptionMsg);

    /**
     * 获取异常信息
     */
    @SdkInternal
    String getExcptionMsg(String pageId);

    /**
     * 清空异常信息
     */
    void clearExceptionMsg(String pageId);

    /**
     * 是否大数据
     */
    @SdkInternal
    boolean isLargeData(String pageId);

    /**
     * 设置是否大数据
     */
    @SdkInternal
    void setLargeData(String pageId, boolean largeData);

    /**
     * 设置报表结果权限方案
     */
    @SdkInternal
    void setReportResultLimit(String dynamicForm, String reportResultLimit, ReportResultLimit resultLimit);

    /**
     * 获取报表结果权限方案
     */
    @SdkInternal
    ReportResultLimit getReportResultLimit(String dynamicForm, String reportResultLimit);

    /**
     * 设置报表需要的额外信息。比如方案名称，报表任务状态等。
     */
    @SdkInternal
    default public void setMessage(String pageId, ReportMessage message){

    }

    /**
     * 获取报表需要的额外信息。比如方案名称，报表任务状态等。
     */
    @SdkInternal
    default public ReportMessage getMessage(String pageId){
        // By default no message is kept: setMessage discards its argument and this returns null,
        // so callers must handle a null message unless both methods are overridden.
        return null;
    }
}
