/*
 * Checks the result over a single cached set and holds the cache and ids helpers that the batch
 * tests share. cache builds rows of rowid, pid and a group flag and puts them in the Algo cache,
 * and ids lists each row's ROWID in order. The tests cover flat paging, children of a tree row,
 * and serialized row sets. They also cover a second-pass result that replaces the first for reads
 * unless a thread option turns it off, which sets are freed on replace, cover and close, and
 * column groups.
 */
package kd.bos.entity.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;

class ReportTaskResultTest {
    /**
     * The row sets answer to ROWID and PID in upper case though the fields are declared in lower
     * case.
     */
    static final RowMeta META = new RowMeta(new Field("rowid"), new Field("pid"), new Field("isgroupnode"));

    /** Caches rows given as "rowid:pid" (a trailing "+" marks a group row) and gives the set's id. */
    static String cache(String... rows) {
        List<Row> list = new ArrayList<>();
        for (String row : rows) {
            // The "+" is stripped before splitting so it does not end up in the pid; "c1:r1+"
            // gives rowid c1, pid r1 and a group flag of true.
            String[] parts = row.replace("+", "").split(":");
            list.add(new Row(META, parts[0], parts[1], row.endsWith("+")));
        }
        return Algo.putCacheDataSet(META, list);
    }

    static List<String> ids(ReportRowSet rowSet) {
        List<String> ids = new ArrayList<>();
        while (rowSet.next()) {
            ids.add((String) rowSet.getObject("ROWID"));
        }
        return ids;
    }

    @Test
    void pagesSlicesAndTreeChildren() {
        // Tree order: root r1 holds c1 (which holds g1) and c2, and root r2 holds c3.
        ReportTaskResult result = new ReportTaskResult(
                cache("r1:0+", "c1:r1+", "g1:c1", "c2:r1", "r2:0+", "c3:r2"), new ArrayList<>());
        assertEquals(6, result.getRowCount());
        assertEquals(Arrays.asList("c1", "g1"), ids(result.getData(1, 2)));
        assertEquals(Collections.singletonList("c3"), ids(result.getData(5, 10)));
        // A start past the end or a zero limit gives an empty set, not null.
        assertEquals(0, result.getData(9, 10).size());
        assertEquals(0, result.getData(0, 0).size());
        assertTrue(result.getData(0, 1).containsColumn("PID"));
        // children of r1: its grandchild g1 is skipped, the scan stops at the next root
        assertEquals(Arrays.asList("c1", "c2"), ids(result.getData(0, 10, "r1")));
        // start and limit count among the children, so start 1 skips c1.
        assertEquals(Collections.singletonList("c2"), ids(result.getData(1, 1, "r1")));
        // window scroll: the scan starts at row 3 and start is ignored
        assertEquals(Collections.singletonList("c2"), ids(result.getData(5, 10, "r1", 3)));
        assertEquals(Collections.singletonList("c3"), ids(result.getData(0, 10, "r2")));
    }

    @Test
    void rowSetReadBackStartsAtItsFirstRow() throws Exception {
        ReportTaskResult result = new ReportTaskResult(cache("a:0+", "b:a", "c:a"), new ArrayList<>());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(result.getData(0, 10));
            out.writeObject(result.getData(0, 10, "a"));
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            // Read back, each set lists from its first row: every row for the flat page, only the
            // children for the tree one.
            assertEquals(Arrays.asList("a", "b", "c"), ids((ReportRowSet) in.readObject()));
            assertEquals(Arrays.asList("b", "c"), ids((ReportRowSet) in.readObject()));
        }
    }

    @Test
    void secondPassResultIsReadPerThreadAndReleased() {
        String first = cache("a:0", "b:0", "c:0");
        ReportTaskResult result = new ReportTaskResult(first, new ArrayList<>());
        String second = cache("b:0");
        // The second pass is given a row count of 1, which getRowCount then reports.
        result.setFilter2ndResult(second, 1, Collections.singletonMap("sum", 2));
        assertEquals(1, result.getRowCount());
        assertEquals(second, result.getResultId());
        assertEquals(Collections.singletonList("b"), ids(result.getData(0, 10)));
        // The option is held per thread; with it off, reads go back to the first pass, which the
        // second one did not free.
        ReportResultReadOption.setRead2ndFilterData(false);
        try {
            assertEquals(3, result.getRowCount());
            assertEquals(first, result.getResultId());
            assertEquals(Arrays.asList("a", "b", "c"), ids(result.getData(0, 10)));
        } finally {
            // Restored in finally so later tests on this thread read the second pass again.
            ReportResultReadOption.setRead2ndFilterData(true);
        }
        // a new second pass frees the old one and keeps the first pass
        String third = cache("c:0");
        // Replacing the second pass removes the old second set but leaves the first.
        result.setFilter2ndResult(third, 1, null);
        assertThrows(AlgoException.class, () -> Algo.getCacheDataSet(second));
        Algo.getCacheDataSet(first);

        Algo.removeCacheDataSet(third);
        // With its cached set gone, a read fails with KDBizException and a fixed message rather
        // than the cache's AlgoException.
        KDBizException e = assertThrows(KDBizException.class, () -> result.getData(0, 10));
        assertEquals("界面访问超时，请重新查询或刷新。", e.getMessage());
    }

    @Test
    void coverAndCloseReleaseTheSetsNoLongerNeeded() {
        String shared = cache("a:0");
        String oldSecond = cache("a:0");
        ReportTaskResult old = new ReportTaskResult(shared, new ArrayList<>());
        old.setFilter2ndResult(oldSecond, 1, null);
        ReportTaskResult fresh = new ReportTaskResult(shared, new ArrayList<>());
        // Covering frees the old result's second-pass set but not the first set, which both
        // results share.
        fresh.coverCacheResult(old);
        Algo.getCacheDataSet(shared);
        assertThrows(AlgoException.class, () -> Algo.getCacheDataSet(oldSecond));

        String newSecond = cache("a:0");
        fresh.setFilter2ndResult(newSecond, 1, null);
        // close frees the first set and the second-pass set alike.
        fresh.close();
        assertThrows(AlgoException.class, () -> Algo.getCacheDataSet(shared));
        assertThrows(AlgoException.class, () -> Algo.getCacheDataSet(newSecond));
    }

    @Test
    void columnListFlattensGroups() {
        ReportColumn a = new ReportColumn();
        ReportColumn b = new ReportColumn();
        ReportColumn c = new ReportColumn();
        ReportColumnGroup inner = new ReportColumnGroup();
        inner.getChildren().add(c);
        ReportColumnGroup outer = new ReportColumnGroup();
        outer.getChildren().addAll(Arrays.asList(b, inner));
        ReportTaskResult result = new ReportTaskResult(cache("a:0"), Arrays.asList(a, outer));
        // Groups are expanded depth first in place and are not listed themselves: a, then b and
        // inner's c from outer.
        assertEquals(Arrays.asList(a, b, c), result.getReportColumnList());
    }
}
