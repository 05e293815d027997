package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.ITreeEntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.utils.ObjectCheckUtil;

/**
 * Tracks the changed state of a form data model's data: the dirty and business-change flags of
 * the root object and of all its entry rows (and the rows' own collections, recursively), rows
 * removed from its entries, and a flag the caller can raise. It also removes the entry rows that
 * hold no data.
 */
public class DirtyManager {
    private AbstractFormDataModel model;
    private boolean bizChanged;

    public DirtyManager(AbstractFormDataModel model) {
        this.model = model;
    }

    /**
     * True when the caller raised the flag, when rows were removed from the entries, or when any
     * object of the data changed a value for the business.
     */
    public boolean isBizChanged() {
        if (bizChanged) {
            return true;
        }
        DynamicObject root = getRoot();
        if (root == null) {
            return false;
        }
        return Boolean.TRUE.equals(root.getDataEntityState().getRemovedItems())
                || anyMatch(root, obj -> obj.getDataEntityState().isBizChanged());
    }

    /**
     * Raises or lowers the flag; lowering it also clears the business-change flags of every object
     * of the data (their dirty flags stay, as the values still have to be stored).
     */
    public void setBizChanged(boolean value) {
        bizChanged = value;
        if (!value) {
            DynamicObject root = getRoot();
            if (root != null) {
                forEach(root, obj -> obj.getDataEntityState().setBizChangeFlags(new byte[0]));
            }
        }
    }

    /**
     * The changed properties, each named once as "type.property", separated by ", "; empty when
     * nothing changed.
     */
    public String getChangeDesc() {
        Set<String> names = new LinkedHashSet<>();
        DynamicObject root = getRoot();
        if (root != null) {
            forEach(root, obj -> {
                BitSet flags = BitSet.valueOf(obj.getDataEntityState().getBizChangeFlags());
                IDataEntityType type = obj.getDataEntityType();
                for (IDataEntityProperty property : type.getProperties()) {
                    if (flags.get(property.getOrdinal())) {
                        names.add(type.getName() + "." + property.getName());
                    }
                }
            });
        }
        return String.join(", ", names);
    }

    /**
     * Clears the dirty and business-change flags of every object of the data.
     */
    public void clearDirty() {
        DynamicObject root = getRoot();
        if (root != null) {
            clearDirty(root);
        }
    }

    /**
     * Clears the dirty and business-change flags of the row and of its rows below.
     */
    public void clearDirty(DynamicObject row) {
        forEach(row, obj -> obj.getDataEntityState().setDirty(false));
    }

    /**
     * True when any object of the data has a dirty property.
     */
    public boolean isDirty() {
        DynamicObject root = getRoot();
        return root != null && anyMatch(root, obj -> obj.getDataEntityState().isDirty());
    }

    /**
     * Removes the entry rows that hold no data and that were not changed since they were created
     * or cleared.
     */
    public void clearNoDataRow() {
        clearNoDataRow(false);
    }

    /**
     * Removes the entry rows and sub-entry rows that hold no data; with force, also those that
     * were changed. A row holds data when one of its fields (other than the system fields) holds
     * a value that is neither empty nor the field's default value, or when it keeps sub-entry
     * rows; a tree row is also kept for a kept child row. Entry rows are deleted through the
     * model's repository, sub-entry rows from their collection, whose seq is then renumbered.
     */
    public void clearNoDataRow(boolean force) {
        DynamicObject root = getRoot();
        if (root == null) {
            return;
        }
        for (ICollectionProperty property : root.getDataEntityType().getProperties().getCollectionProperties(false)) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) property.getValueFast(root);
            List<DynamicObject> noDataRows = findNoDataRows(root, rows, force);
            if (noDataRows.isEmpty()) {
                continue;
            }
            int[] indexes = new int[noDataRows.size()];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = rows.getStartRowIndex() + rows.indexOf(noDataRows.get(i));
            }
            model.getRepository().deleteEntryRows(property.getName(), indexes);
        }
    }

    /**
     * Drops the model; the manager is not used afterwards.
     */
    public void release() {
        model = null;
        bizChanged = false;
    }

    /**
     * The whole data, with the entry rows of a page kept in a cache.
     */
    private DynamicObject getRoot() {
        return model.getDataEntity(true);
    }

    /**
     * The rows of the collection that hold no data, in their order, once the rows below each row
     * were cleared the same way.
     */
    private List<DynamicObject> findNoDataRows(DynamicObject root, DynamicObjectCollection rows, boolean force) {
        List<DynamicObject> noDataRows = new ArrayList<>();
        if (rows == null) {
            return noDataRows;
        }
        // Walked backwards, so that the children of a tree row, which follow it, are decided first.
        Set<String> keptParentIds = new HashSet<>();
        for (int i = rows.size() - 1; i >= 0; i--) {
            DynamicObject row = rows.get(i);
            clearSubEntryRows(root, row, force);
            IDataEntityProperty pidProperty = row.getDataEntityType() instanceof ITreeEntryType
                    ? ((ITreeEntryType) row.getDataEntityType()).getPidProperty() : null;
            boolean keep = holdsData(row) || (!force && row.getDataEntityState().isBizChanged())
                    || (pidProperty != null && keptParentIds.contains(String.valueOf(row.getPkValue())));
            if (keep) {
                if (pidProperty != null) {
                    keptParentIds.add(String.valueOf(pidProperty.getValueFast(row)));
                }
            } else {
                noDataRows.add(0, row);
            }
        }
        return noDataRows;
    }

    private void clearSubEntryRows(DynamicObject root, DynamicObject row, boolean force) {
        for (ICollectionProperty property : row.getDataEntityType().getProperties().getCollectionProperties(false)) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            DynamicObjectCollection subRows = (DynamicObjectCollection) property.getValueFast(row);
            List<DynamicObject> noDataRows = findNoDataRows(root, subRows, force);
            if (noDataRows.isEmpty()) {
                continue;
            }
            subRows.removeAll(noDataRows);
            IDataEntityProperty seq = property.getItemType().getProperties().get(AbstractFormDataModel.SEQ_FIELD_NAME);
            if (seq != null) {
                for (int i = 0; i < subRows.size(); i++) {
                    seq.setValueFast(subRows.get(i), subRows.getStartRowIndex() + i + 1);
                }
            }
            root.getDataEntityState().setRemovedItems(true);
        }
    }

    private boolean holdsData(DynamicObject row) {
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            Object value = property.getValueFast(row);
            if (property instanceof EntryProp) {
                if (value instanceof DynamicObjectCollection && !((DynamicObjectCollection) value).isEmpty()) {
                    return true;
                }
            } else if (property instanceof IFieldHandle && !((IFieldHandle) property).isSysField()) {
                boolean empty = ObjectCheckUtil.isDefaultValue(value);
                boolean isDefault = property instanceof FieldProp
                        && Objects.equals(value, ((FieldProp) property).getDefaultValue());
                if (!empty && !isDefault) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the action on the object and on every row of its collections, recursively.
     */
    private static void forEach(DynamicObject obj, Consumer<DynamicObject> action) {
        anyMatch(obj, row -> {
            action.accept(row);
            return false;
        });
    }

    /**
     * True when the test holds for the object or for a row of its collections, recursively; the
     * walk stops at the first one.
     */
    private static boolean anyMatch(DynamicObject obj, Predicate<DynamicObject> test) {
        if (test.test(obj)) {
            return true;
        }
        for (ICollectionProperty property : obj.getDataEntityType().getProperties().getCollectionProperties(false)) {
            Object rows = property.getValueFast(obj);
            if (rows instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    if (anyMatch(row, test)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
