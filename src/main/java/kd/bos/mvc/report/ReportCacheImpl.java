/*
 * Implements IReportCache as plain string entries in one distributed cache. Every page value is
 * written by putPage and read by getPage, which build its key with pageKey, while result-limit
 * schemes use limitKey and are put without a timeout. Objects pass through serialize and
 * deserialize, progress and the large-data flag are stored as their text, and the tree model goes
 * through SerializationUtils. The getters other than the tree model one return null, 0 or false
 * when their key is absent.
 */
package kd.bos.mvc.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportException;
import kd.bos.entity.report.ReportMessage;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportResultLimit;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.entity.report.TreeModel;

/**
 * The report page state in Redis, under the region "report": each value of a page under
 * "&lt;account&gt;.&lt;pageId&gt;.&lt;name&gt;" with the page-cache timeout, result-limit schemes
 * under "&lt;account&gt;.resultlimit.&lt;form&gt;.&lt;scheme&gt;". Serializable values are kept as
 * Base64 of their Java serialization, the tree model as JSON. Nothing lives in the instance.
 */
public class ReportCacheImpl implements IReportCache {
    /**
     * Static, so every instance reads and writes the same entries and a new instance still sees a
     * page's earlier state.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("report", new DistributeCacheHAPolicy(true, true));

    /**
     * For account A, page p1 and registry r1, the task parameters live under "A.p1.taskparam.r1";
     * putting the registry into the name keeps several registries of one page apart.
     */
    private static String pageKey(String pageId, String name) {
        return CacheKeyUtil.getAcctId() + '.' + pageId + '.' + name;
    }

    private void putPage(String pageId, String name, String value) {
        // Each write passes the page-cache timeout, so rewriting a value restarts its lifetime.
        CACHE.put(pageKey(pageId, name), value, CacheKeyUtil.getPageCacheKeyTimeout());
    }

    private String getPage(String pageId, String name) {
        return CACHE.get(pageKey(pageId, name));
    }

    /**
     * Null stays null. The cache holds strings, hence the Base64 of the serialized bytes; a value
     * holding a non-serializable object fails with an IOException, which is rethrown unchecked.
     */
    private static String serialize(Serializable value) {
        if (value == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * A missing key gives null. clazz.cast throws ClassCastException when the key holds an object
     * of another class, and text that is not Base64 makes the decoder throw
     * IllegalArgumentException before the stream opens.
     */
    private static <T> T deserialize(String text, Class<T> clazz) {
        if (text == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return clazz.cast(in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setReportTaskParam(String pageId, String registry, ReportTaskParam taskParam) {
        putPage(pageId, "taskparam." + registry, serialize(taskParam));
    }

    @Override
    public ReportTaskParam getReportTaskParam(String pageId, String registry) {
        return deserialize(getPage(pageId, "taskparam." + registry), ReportTaskParam.class);
    }

    @Override
    public void setReportQueryParam(String pageId, ReportQueryParam param) {
        putPage(pageId, "queryparam", serialize(param));
    }

    @Override
    public ReportQueryParam getReportQueryParam(String pageId) {
        return deserialize(getPage(pageId, "queryparam"), ReportQueryParam.class);
    }

    @Override
    public Object getOtherQueryParam(ReportTaskParam taskParam, String key) {
        // Reads the custom parameters carried by the given task parameter, not the cache; a null
        // parameter, a null map or a missing key gives null.
        Map<String, Object> params = taskParam == null ? null : taskParam.getCustomParam();
        return params == null ? null : params.get(key);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void setReportTaskResult(String pageId, String registry, ReportTaskResult result) {
        putPage(pageId, "taskresult." + registry, serialize(result));
    }

    @SuppressWarnings("rawtypes")
    @Override
    public ReportTaskResult getReportTaskResult(String pageId, String registry) {
        return deserialize(getPage(pageId, "taskresult." + registry), ReportTaskResult.class);
    }

    @Override
    public void setReportTreeModel(String pageId, TreeModel treeModel) {
        putPage(pageId, "treemodel", SerializationUtils.toJsonString(treeModel));
    }

    @Override
    public TreeModel getReportTreeModel(String pageId) {
        return SerializationUtils.fromJsonString(getPage(pageId, "treemodel"), TreeModel.class);
    }

    @Override
    public void setProgress(String pageId, int progress) {
        putPage(pageId, "progress", String.valueOf(progress));
    }

    @Override
    public int getProgress(String pageId) {
        String progress = getPage(pageId, "progress");
        // A page with no stored progress reports 0.
        return progress == null ? 0 : Integer.parseInt(progress);
    }

    @Override
    public void setProgressType(String pageId, String progressType) {
        putPage(pageId, "progresstype", progressType);
    }

    @Override
    public String getProgressType(String pageId) {
        return getPage(pageId, "progresstype");
    }

    @Override
    public void setDownloadUrl(String pageId, String url) {
        putPage(pageId, "downloadurl", url);
    }

    @Override
    public String getDownloadUrl(String pageId) {
        return getPage(pageId, "downloadurl");
    }

    /**
     * Closes the registry's stored result, so its cached data sets are freed, then removes its
     * task parameters and result.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void clear(String pageId, String registry) {
        // The result is read before its keys are removed, so close runs on the copy deserialized
        // from the cache. The page's query parameter, progress and other values stay.
        ReportTaskResult result = getReportTaskResult(pageId, registry);
        if (result != null) {
            result.close();
        }
        CACHE.remove(pageKey(pageId, "taskparam." + registry));
        CACHE.remove(pageKey(pageId, "taskresult." + registry));
    }

    @Override
    public void clearReportQueryParam(String pageId) {
        // Only the query parameter goes; task entries are removed per registry by clear.
        CACHE.remove(pageKey(pageId, "queryparam"));
    }

    @Override
    public void setException(String pageId, ReportException reportException) {
        putPage(pageId, "exception", serialize(reportException));
    }

    @Override
    public ReportException getException(String pageId) {
        return deserialize(getPage(pageId, "exception"), ReportException.class);
    }

    @Deprecated
    @Override
    public void setExceptionMsg(String pageId, String exceptionMsg) {
        // Kept apart from the pop-up exception; getExcptionMsg reads this same key, and
        // clearExceptionMsg removes both.
        putPage(pageId, "exceptionmsg", exceptionMsg);
    }

    @Override
    public String getExcptionMsg(String pageId) {
        return getPage(pageId, "exceptionmsg");
    }

    /**
     * Removes the page's exception message and its pop-up exception.
     */
    @Override
    public void clearExceptionMsg(String pageId) {
        CACHE.remove(pageKey(pageId, "exceptionmsg"));
        CACHE.remove(pageKey(pageId, "exception"));
    }

    @Override
    public boolean isLargeData(String pageId) {
        // Boolean.parseBoolean gives false for an absent key or for any text but "true", so a page
        // never marked counts as not large.
        return Boolean.parseBoolean(getPage(pageId, "largedata"));
    }

    @Override
    public void setLargeData(String pageId, boolean largeData) {
        putPage(pageId, "largedata", String.valueOf(largeData));
    }

    @Override
    public void setReportResultLimit(String dynamicForm, String reportResultLimit, ReportResultLimit resultLimit) {
        // The key has no page id and no timeout is passed, so one scheme is shared by every page
        // of the form within the account.
        CACHE.put(limitKey(dynamicForm, reportResultLimit), serialize(resultLimit));
    }

    @Override
    public ReportResultLimit getReportResultLimit(String dynamicForm, String reportResultLimit) {
        return deserialize(CACHE.get(limitKey(dynamicForm, reportResultLimit)), ReportResultLimit.class);
    }

    /**
     * Form F and scheme S under account A give "A.resultlimit.F.S".
     */
    private static String limitKey(String dynamicForm, String scheme) {
        return CacheKeyUtil.getAcctId() + ".resultlimit." + dynamicForm + '.' + scheme;
    }

    @Override
    public void setMessage(String pageId, ReportMessage message) {
        putPage(pageId, "message", serialize(message));
    }

    @Override
    public ReportMessage getMessage(String pageId) {
        return deserialize(getPage(pageId, "message"), ReportMessage.class);
    }
}
