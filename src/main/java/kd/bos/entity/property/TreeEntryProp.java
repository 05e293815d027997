package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * An entry whose rows form a tree: each row's "pid" is the primary key of its parent row, and a
 * row's descendants follow it. The static helpers work on the rows by index.
 */
public class TreeEntryProp extends EntryProp implements ITreeEntryProp {

    public TreeEntryProp() {
    }

    public TreeEntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    /**
     * Where a new row goes to become the last child of the row at parentIndex: after that row's
     * descendants.
     */
    public static int getTreeEntryInsertPosition(DynamicObjectCollection rows, int parentIndex) {
        return getTreeEntryInsertPosition(rows.toArray(new DynamicObject[0]), parentIndex);
    }

    public static int getTreeEntryInsertPosition(DynamicObject[] rows, int parentIndex) {
        List<Integer> subRows = subRows(rows, parentIndex);
        return subRows.isEmpty() ? parentIndex + 1 : subRows.get(subRows.size() - 1) + 1;
    }

    /**
     * The row's descendants, and the row itself first when includeSelf.
     */
    public static int[] getEntryNextRows(DynamicObjectCollection rows, int row, boolean includeSelf) {
        List<Integer> indexes = new ArrayList<>();
        if (includeSelf) {
            indexes.add(row);
        }
        indexes.addAll(subRows(rows.toArray(new DynamicObject[0]), row));
        return indexes.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * The count of the row and its descendants.
     */
    public static int getEntryNextRowCount(DynamicObjectCollection rows, int row) {
        return subRows(rows.toArray(new DynamicObject[0]), row).size() + 1;
    }

    /**
     * The rows and all their descendants, in ascending order.
     */
    public static int[] getTreeEntrySubRowsByIndexs(DynamicObjectCollection rows, int[] indexes) {
        DynamicObject[] array = rows.toArray(new DynamicObject[0]);
        Set<Integer> all = new TreeSet<>();
        for (int index : indexes) {
            all.add(index);
            all.addAll(subRows(array, index));
        }
        return all.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * False when a row would be deleted while one of its descendants stays.
     */
    public static boolean canDeleteTreeEntryRows(DynamicObjectCollection rows, int[] indexes) {
        Set<Integer> deleted = new HashSet<>();
        for (int index : indexes) {
            deleted.add(index);
        }
        DynamicObject[] array = rows.toArray(new DynamicObject[0]);
        for (int index : indexes) {
            if (!deleted.containsAll(subRows(array, index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The indexes of the descendants of the row, which all follow it.
     */
    private static List<Integer> subRows(DynamicObject[] rows, int index) {
        List<Integer> subRows = new ArrayList<>();
        if (index < 0 || index >= rows.length) {
            return subRows;
        }
        Set<Object> ancestors = new HashSet<>();
        ancestors.add(rows[index].getPkValue());
        for (int i = index + 1; i < rows.length; i++) {
            if (ancestors.contains(rows[i].get("pid"))) {
                ancestors.add(rows[i].getPkValue());
                subRows.add(i);
            }
        }
        return subRows;
    }
}
