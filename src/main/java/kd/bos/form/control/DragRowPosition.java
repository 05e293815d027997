package kd.bos.form.control;

/**
 * Where a dragged or moved row lands relative to the target row: above it, below it, or (in a
 * tree entry) inside it as a child. The value is the text the move APIs take as their direction.
 */
public enum DragRowPosition {
    TOP("top"),
    BOTTOM("bottom"),
    INTO("into");

    private final String value;

    DragRowPosition(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
