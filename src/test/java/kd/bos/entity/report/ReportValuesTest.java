/*
 * Checks three value types: the total row estimate of batch load info, the sticky over-limit flag
 * of a result limit, and the fallback of preserving columns to the new columns.
 */
package kd.bos.entity.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ReportValuesTest {

    @Test
    void batchLoadInfoEstimatesTheTotal() {
        ReportBatchLoadInfo info = new ReportBatchLoadInfo();
        info.setBatchCount(4);
        assertEquals(0, info.getEstimateTotalRowCount());
        info.getBatchIndex2RowCounts().put(0, 100);
        // One batch of 100 rows among four is projected to 100 × 4 = 400.
        assertEquals(400, info.getEstimateTotalRowCount());
        info.getBatchIndex2RowCounts().put(1, 50);
        // The average of the loaded batches is projected: (100 + 50) / 2 × 4 = 300.
        assertEquals(300, info.getEstimateTotalRowCount());
        info.getNoDataBatchIndexs().addAll(Arrays.asList(2, 3));
        assertTrue(info.isAllBatchLoaded());
        // Once every batch is loaded or known to be empty, the estimate is the exact sum 100 + 50
        // = 150.
        assertEquals(150, info.getEstimateTotalRowCount());
    }

    @Test
    void resultLimitIsStickyAndZeroIsUnlimited() {
        assertFalse(new ReportResultLimit(0).isExceedLimitCount(1000000));
        ReportResultLimit limit = new ReportResultLimit(10);
        assertFalse(limit.isExceedLimitCount(10));
        assertFalse(limit.isExceedLimitCount());
        assertTrue(limit.isExceedLimitCount(11));
        // Once a count has passed the limit, the no-argument check stays true even after a smaller
        // count.
        assertFalse(limit.isExceedLimitCount(5));
        assertTrue(limit.isExceedLimitCount());
    }

    @Test
    void preservingColumnsDefaultToACopyOfTheNewColumns() {
        DynamicReportColumnEvent event = new DynamicReportColumnEvent();
        ReportColumn column = new ReportColumn();
        event.getColumns().add(column);
        event.getPreservingColumns().clear();
        // An emptied preserving list falls back to the event's columns.
        assertEquals(Collections.singletonList(column), event.getPreservingColumns());
        ReportColumnGroup group = new ReportColumnGroup();
        event.setPreservingColumns(Collections.singletonList(group));
        assertEquals(Collections.singletonList(group), event.getPreservingColumns());
    }
}
