/*
 * Checks the report cache handed out by ReportCacheManager. Page state written through one cache
 * instance is read back through another, so the instances share storage. clear drops one
 * registry's param and result and frees its cached set, while the other registry and the page's
 * query param stay. Each test uses a random page id so runs sharing the cache don't see each
 * other's entries.
 */
package kd.bos.mvc.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportByBatchTaskResult;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportException;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportResultLimit;
import kd.bos.entity.report.ReportRowSet;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.entity.report.TreeModel;
import kd.bos.entity.tree.TreeNode;

class ReportCacheImplTest {
    private static final RowMeta META = new RowMeta(new Field("name"));

    /**
     * Caches one-column rows holding the given names and gives the set's id.
     */
    private static String rows(String... names) {
        List<Row> rows = new ArrayList<>();
        for (String name : names) {
            rows.add(new Row(META, name));
        }
        return Algo.putCacheDataSet(META, rows);
    }

    private static IReportCache cache() {
        return ReportCacheManager.getInstance().getCache();
    }

    @Test
    void pageStateIsReadBackThroughAnotherInstance() {
        String page = "page" + UUID.randomUUID();
        IReportCache writer = cache();
        writer.setReportQueryParam(page, new ReportQueryParam());
        ReportTaskParam taskParam = new ReportTaskParam();
        taskParam.getCustomParam().put("org", 100L);
        // A custom param, read back below through getOtherQueryParam.
        writer.setReportTaskParam(page, "list", taskParam);
        writer.setReportTaskResult(page, "list", new ReportTaskResult(rows("a", "b", "c"), new ArrayList<>()));
        ReportBatchQueryInfo info = new ReportBatchQueryInfo();
        info.setBatchCount(2);
        info.setBatchBy(new ReportBatchQueryInfo.BatchBy(4));
        // A batch result with a total count of 4, which must come back as the same subclass.
        writer.setReportTaskResult(page, "batch", new ReportByBatchTaskResult(page, rows("x", "y"), new ArrayList<>(), info));
        writer.setReportTreeModel(page, new TreeModel(Arrays.asList(new TreeNode("0", "n1", "root"))));
        writer.setProgress(page, 40);
        writer.setProgressType(page, "export");
        writer.setDownloadUrl(page, "http://files/report.xlsx");
        writer.setException(page, new ReportException(ReportException.ShowType.SHOW_ERROR_MESSAGE, "failed"));
        writer.setExceptionMsg(page, "failed");
        writer.setLargeData(page, true);
        // Result limits are keyed by form and scheme rather than by page.
        writer.setReportResultLimit("testform", "scheme", new ReportResultLimit(500));

        // A second instance from the manager, so the checks below go through shared storage rather
        // than one object's fields.
        IReportCache reader = cache();
        assertNotNull(reader.getReportQueryParam(page));
        assertEquals(100L, reader.getOtherQueryParam(reader.getReportTaskParam(page, "list"), "org"));
        ReportTaskResult result = reader.getReportTaskResult(page, "list");
        assertEquals(3, result.getRowCount());
        // The result read back still pages its cached set: row 1 is "b".
        ReportRowSet rowSet = result.getData(1, 1);
        assertTrue(rowSet.next());
        assertEquals("b", rowSet.getObject("name"));
        ReportByBatchTaskResult batch = (ReportByBatchTaskResult) reader.getReportTaskResult(page, "batch");
        assertEquals(4, batch.getTotalCount());
        TreeNode node = reader.getReportTreeModel(page).getNodes().get(0);
        assertEquals("n1", node.getId());
        assertEquals("0", node.getParentid());
        assertEquals(40, reader.getProgress(page));
        assertEquals("export", reader.getProgressType(page));
        assertEquals("http://files/report.xlsx", reader.getDownloadUrl(page));
        assertEquals("failed", reader.getException(page).getContent());
        // The getter is named getExcptionMsg, unlike the setter.
        assertEquals("failed", reader.getExcptionMsg(page));
        assertTrue(reader.isLargeData(page));
        assertEquals(500, reader.getReportResultLimit("testform", "scheme").getLimitCount());
        // Another scheme of the same form has no limit.
        assertNull(reader.getReportResultLimit("testform", "other"));

        // Clearing the message also drops the stored exception, as the fresh instances below show.
        reader.clearExceptionMsg(page);
        assertNull(cache().getExcptionMsg(page));
        assertNull(cache().getException(page));
        String other = "page" + UUID.randomUUID();
        // An unknown page gives 0, false and null as defaults.
        assertEquals(0, reader.getProgress(other));
        assertFalse(reader.isLargeData(other));
        assertNull(reader.getReportTreeModel(other));
    }

    @Test
    void clearDropsThatRegistryOnly() {
        String page = "page" + UUID.randomUUID();
        IReportCache cache = cache();
        String first = rows("a");
        cache.setReportTaskParam(page, "first", new ReportTaskParam());
        cache.setReportTaskResult(page, "first", new ReportTaskResult(first, new ArrayList<>()));
        cache.setReportTaskParam(page, "second", new ReportTaskParam());
        cache.setReportTaskResult(page, "second", new ReportTaskResult(rows("b"), new ArrayList<>()));
        cache.setReportQueryParam(page, new ReportQueryParam());

        // Cleared through a fresh instance, and only for the "first" registry.
        cache().clear(page, "first");
        assertNull(cache.getReportTaskParam(page, "first"));
        assertNull(cache.getReportTaskResult(page, "first"));
        // Clearing also frees the cached set behind the cleared result.
        assertThrows(AlgoException.class, () -> Algo.getCacheDataSet(first));
        assertNotNull(cache.getReportTaskParam(page, "second"));
        // The other registry's result still reads its one row.
        assertEquals(1, cache.getReportTaskResult(page, "second").getData(0, 10).size());
        assertNotNull(cache.getReportQueryParam(page));
        // clear kept the query param, which has a clear of its own.
        cache().clearReportQueryParam(page);
        assertNull(cache.getReportQueryParam(page));
    }
}
