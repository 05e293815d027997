package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A value is about to be filled down the following entry rows: the predicate decides, cell by
 * cell, whether a row gets the value, and a listener may replace it.
 */
public class BeforeBatchFillEntryArgs {
    private RowItemPredicate predicate;

    public BeforeBatchFillEntryArgs() {
    }

    public RowItemPredicate getPredicate() {
        return predicate;
    }

    public void setPredicate(RowItemPredicate predicate) {
        this.predicate = predicate;
    }

    /**
     * The cell of the property in the row that would get the value.
     */
    public static RowItem build(IDataEntityProperty property, Object value, int row) {
        return new RowItem(property, value, row);
    }

    /**
     * One cell to fill: the property, the value and the row index.
     */
    public static class RowItem {
        private final IDataEntityProperty property;
        private final Object value;
        private final int row;

        private RowItem(IDataEntityProperty property, Object value, int row) {
            this.property = property;
            this.value = value;
            this.row = row;
        }

        public IDataEntityProperty getProperty() {
            return property;
        }

        public Object getValue() {
            return value;
        }

        public int getRow() {
            return row;
        }
    }

    /**
     * Whether a cell gets the value.
     */
    @FunctionalInterface
    public interface RowItemPredicate {
        boolean satisfy(RowItem rowItem);
    }
}
