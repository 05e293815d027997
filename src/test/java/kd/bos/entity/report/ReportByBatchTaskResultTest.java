/*
 * Checks paged reads over a report result split into batches that are loaded on demand. The fetch
 * helper plays the caller: it asks needFetchMore for the next batch index and adds a 100-row batch
 * for it until the answer is no longer positive. Row ids name their batch and row, so "b1_50" is
 * row 50 of batch 1, and each asserted id shows which batch served a page. The tests follow which
 * batches get loaded and which are dropped from the cache once the cached rows pass the cap. They
 * also check empty batches and the tree variant.
 */
package kd.bos.entity.report;

import static kd.bos.entity.report.ReportTaskResultTest.cache;
import static kd.bos.entity.report.ReportTaskResultTest.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;

class ReportByBatchTaskResultTest {

    /**
     * Caches rows with ids "b<index>_<i>" under parent "0", none of them a group; batch(2, 3)
     * gives b2_0, b2_1 and b2_2.
     */
    private static String batch(int index, int rows) {
        String[] list = new String[rows];
        for (int i = 0; i < rows; i++) {
            list[i] = "b" + index + "_" + i + ":0";
        }
        return cache(list);
    }

    /**
     * batchCount is the number of batches, maxRowCountCached the cap on cached rows, and total
     * becomes the count that getTotalCount reports.
     */
    private static ReportBatchQueryInfo info(int batchCount, int maxRowCountCached, int total) {
        ReportBatchQueryInfo info = new ReportBatchQueryInfo();
        info.setBatchCount(batchCount);
        info.setMaxRowCountCached(maxRowCountCached);
        info.setBatchBy(new ReportBatchQueryInfo.BatchBy(total));
        return info;
    }

    /** The caller's loop: fetch every batch the page needs. Gives the batches fetched. */
    private static List<Integer> fetch(ReportByBatchTaskResult result, int start, int limit) {
        List<Integer> fetched = new ArrayList<>();
        int k;
        // A positive answer is the batch to load; every batch added holds 100 rows whatever its
        // index.
        while ((k = result.needFetchMore(start, limit)) > 0) {
            fetched.add(k);
            result.addBatchData(start, limit, k, batch(k, 100));
        }
        return fetched;
    }

    @Test
    void loadsBatchesReleasesAFarOneAndFetchesItAgain() {
        String first = batch(0, 100);
        ReportByBatchTaskResult result = new ReportByBatchTaskResult("page", first, new ArrayList<>(), info(4, 250, 400));
        // Rows 0 to 49 lie in batch 0, which the constructor already holds.
        assertEquals(new ArrayList<Integer>(), fetch(result, 0, 50));
        assertEquals(Arrays.asList("b0_0", "b0_1"), ids(result.getData(0, 2)));
        // Rows 150 to 199 belong to batch 1, which is not loaded yet, so no row set is given.
        assertNull(result.getData(150, 50));

        // The page needs batch 1, and loading goes on into batch 2 as well, bringing the row count
        // to 300.
        assertEquals(Arrays.asList(1, 2), fetch(result, 150, 50));
        List<String> page = ids(result.getData(150, 50));
        assertEquals(50, page.size());
        assertEquals("b1_50", page.get(0));
        // a page starting at a batch boundary continues into the next batch
        assertEquals(Arrays.asList("b1_0", "b1_1"), ids(result.getData(100, 2)));
        assertEquals(300, result.getRowCount());

        String released = result.getBatchLoadInfo().getBatchIndex2CachedDataSetIds().get(1);
        // The page 250 to 349 spans batches 2 and 3; loading batch 3 drops batch 1, which this
        // page does not use, and removes its cached set.
        assertEquals(Arrays.asList(3), fetch(result, 250, 100));
        assertFalse(result.getBatchLoadInfo().getBatchIndex2CachedDataSetIds().containsKey(1));
        assertThrows(AlgoException.class, () -> Algo.getCacheDataSet(released));
        assertEquals(-1, result.needFetchMore(390, 20));
        // Stays 400 though batch 1 was dropped, so the row count covers every batch loaded so far
        // rather than only the cached ones.
        assertEquals(400, result.getRowCount());
        assertEquals(400, result.getTotalCount());

        // Row 120 is row 20 of batch 1, so batch 1 is loaded again.
        assertEquals(Arrays.asList(1), fetch(result, 120, 10));
        assertEquals("b1_20", ids(result.getData(120, 10)).get(0));
        // that released the last batch, which the last page asks for again
        assertFalse(result.getBatchLoadInfo().getBatchIndex2CachedDataSetIds().containsKey(3));
        assertEquals(Arrays.asList(3), fetch(result, 350, 50));
        // Row 350 is row 50 of batch 3.
        assertEquals("b3_50", ids(result.getData(350, 50)).get(0));

        // After close no page is served and the first batch's set is gone from the cache.
        result.close();
        assertNull(result.getData(0, 10));
        assertThrows(AlgoException.class, () -> Algo.getCacheDataSet(first));
    }

    @Test
    void emptyBatchIsRecordedAndNotAskedAgain() {
        ReportByBatchTaskResult result = new ReportByBatchTaskResult("page", batch(0, 10), new ArrayList<>(), info(3, 100, 10));
        assertEquals(1, result.needFetchMore(0, 20));
        assertEquals(Boolean.TRUE, result.addBatchData(0, 20, 1, "").item2);
        assertEquals(2, result.needFetchMore(0, 20));
        assertEquals(0, (int) result.addBatchData(0, 20, 2, cache()).item1);
        assertEquals(-1, result.needFetchMore(0, 20));
        assertEquals(10, ids(result.getData(0, 20)).size());
    }

    @Test
    void emptyLastBatchesAreNotReleasedInPlaceOfARealOne() {
        ReportByBatchTaskResult result = new ReportByBatchTaskResult("page", batch(0, 100), new ArrayList<>(), info(5, 250, 300));
        assertEquals(Arrays.asList(1, 2), fetch(result, 250, 20));
        assertFalse(result.getBatchLoadInfo().getBatchIndex2CachedDataSetIds().containsKey(1));
        assertEquals(3, result.needFetchMore(290, 20));
        result.addBatchData(290, 20, 3, cache());
        assertEquals(4, result.needFetchMore(290, 20));
        result.addBatchData(290, 20, 4, cache());
        assertEquals(-1, result.needFetchMore(290, 20));

        // paging back reloads batch 1 and releases batch 2, which the last page then asks for again
        assertEquals(Arrays.asList(1), fetch(result, 120, 10));
        assertFalse(result.getBatchLoadInfo().getBatchIndex2CachedDataSetIds().containsKey(2));
        assertEquals(Arrays.asList(2), fetch(result, 290, 20));
        List<String> page = ids(result.getData(290, 20));
        assertEquals(10, page.size());
        assertEquals("b2_90", page.get(0));
        assertEquals(300, result.getRowCount());
    }

    @Test
    void treeResultPagesRootsAcrossBatchesAndExpandsAGroup() {
        String first = cache("r0_0:0+", "c00:r0_0", "r0_1:0", "r0_2:0");
        ReportTreeBatchLoadInfo loadInfo = new ReportTreeBatchLoadInfo();
        ReportTreeByBatchTaskResult result = new ReportTreeByBatchTaskResult("page", first, new ArrayList<>(), info(2, 100, 7), loadInfo);
        result.getBatchLoadInfo().getBatchIndex2RootRowCount().put(0, 3);
        assertEquals(1, result.needFetchMore(0, 5, "0", null));
        ReportBatchQueryResult second = new ReportBatchQueryResult(cache("r1_0:0", "r1_1:0+", "c11:r1_1"));
        second.setRootCounts(2);
        result.addBatchData(0, 5, 1, "0", null, second);
        assertEquals(0, result.needFetchMore(0, 5, "0", null));

        assertEquals(Arrays.asList("r0_0", "r0_1", "r0_2", "r1_0", "r1_1"), ids(result.getData(0, 5, "0")));
        assertEquals(Arrays.asList("r0_2", "r1_0"), ids(result.getData(2, 2, "0")));
        assertEquals(0, result.needFetchMore(0, 10, "r1_1", null));
        assertEquals(Arrays.asList("c11"), ids(result.getData(0, 10, "r1_1")));
        assertEquals(Arrays.asList("c00"), ids(result.getData(0, 10, "r0_0")));

        result.close();
        assertEquals(0, loadInfo.getBatchIndex2RootRowCount().size());
    }
}
