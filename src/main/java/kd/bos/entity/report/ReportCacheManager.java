/*
 * Lazily creates one shared manager under a class-level lock. getCache instantiates the cache
 * implementation by reflection on every call, so each call returns a new IReportCache; any loading
 * or construction failure is rethrown as a KDException with systemError.
 */
package kd.bos.entity.report;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.sdk.annotation.SdkPublic;

/**
 * 报表缓存管理
  */
@SdkPublic
public class ReportCacheManager {

    private static ReportCacheManager manager;

    private ReportCacheManager() {

    }

    public synchronized static ReportCacheManager getInstance() {
        if (manager == null) {
            manager = new ReportCacheManager();
        }
        return manager;
    }

    public IReportCache getCache() {
        try {
            return (IReportCache) Class.forName("kd.bos.mvc.report.ReportCacheImpl").newInstance();
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }
}
