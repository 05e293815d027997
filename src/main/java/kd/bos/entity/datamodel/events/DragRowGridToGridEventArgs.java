package kd.bos.entity.datamodel.events;

/**
 * Rows were dragged from one entry grid onto another: where they came from, where they were
 * dropped and in which direction.
 */
public class DragRowGridToGridEventArgs {
    private final FromDragRowInfo fromInfo;
    private final ToDragRowInfo toInfo;
    private final String direct;

    public DragRowGridToGridEventArgs(FromDragRowInfo fromInfo, ToDragRowInfo toInfo, String direct) {
        this.fromInfo = fromInfo;
        this.toInfo = toInfo;
        this.direct = direct;
    }

    public FromDragRowInfo getFromInfo() {
        return fromInfo;
    }

    public ToDragRowInfo getToInfo() {
        return toInfo;
    }

    public String getDirect() {
        return direct;
    }

    /**
     * The grid the rows were dragged from and the rows dragged.
     */
    public static class FromDragRowInfo {
        private final String entryKey;
        private final int[] rowIndexs;

        public FromDragRowInfo(String entryKey, int[] rowIndexs) {
            this.entryKey = entryKey;
            this.rowIndexs = rowIndexs;
        }

        public String getEntryKey() {
            return entryKey;
        }

        public int[] getRowIndexs() {
            return rowIndexs;
        }
    }

    /**
     * The grid the rows were dropped on and the row they were dropped at.
     */
    public static class ToDragRowInfo {
        private final String entryKey;
        private final int rowIndex;

        public ToDragRowInfo(String entryKey, int rowIndex) {
            this.entryKey = entryKey;
            this.rowIndex = rowIndex;
        }

        public String getEntryKey() {
            return entryKey;
        }

        public int getRowIndex() {
            return rowIndex;
        }
    }
}
