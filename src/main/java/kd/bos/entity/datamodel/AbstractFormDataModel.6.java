/*
 * Provides the shared base of a form data model: it reads and writes field values on dynamic
 * objects, looks up entry rows and tracks per-entry grid state, handing storage to an
 * IDataModelRepository and dirty tracking to a DirtyManager. Writes go through setValuePrivate or
 * setFieldValueForWebApi, which notify ModelPropertyChangeListener instances on the target object
 * before the value changes. Before the model is initialized, they also push each write onto
 * callManager and pop it afterwards. Reads resolve a property by lower-cased name, then ask the
 * repository for the row that holds it. Most public methods wrap their work in an EntityTracer
 * span that is always closed.
 */
package kd.bos.entity.datamodel;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class AbstractFormDataModel implements IDataModel, IRefrencedataProvider {
    /**
     * Before initialization, setValuePrivate and setFieldValueForWebApi push each cell write here
     * and pop it afterwards; a write goes ahead only when Push returns true.
     */
    private final SetValueCallManager<SetValueCallInfo> callManager;
    /**
     * Supplies getDirty and the no-data-row clean-up; release sets it to null, so those calls need
     * a model that has not been released.
     */
    private DirtyManager dirtyManager;
    /**
     * Per-entry state maps keyed by entry key, created lazily by getEntryState; the current row is
     * stored under "row".
     */
    Map<String, Object> entryStates = new HashMap<>();

    /**
     * Holds the model's root entity; updateCache clears it unless onSetValue is true.
     */
    protected DynamicObject dataEntity;
    /**
     * Storage used by every read and cache call; updateCache clears it together with dataEntity.
     */
    protected IDataModelRepository repository;
    protected String pageId;
    /**
     * When true, updateCache keeps dataEntity and repository instead of clearing them.
     */
    private boolean onSetValue;

    /**
     * Minimal concrete model built by getBasePropEditDataModel; it loads no reference data because
     * fillReferenceData does nothing.
     */
    private static class BasePropEditDataModel extends AbstractFormDataModel {

        public BasePropEditDataModel(MainEntityType dt, DynamicObject dataEntity) {
            super(dt);
        }

        @Override
        public void fillReferenceData(Object[] objects, IDataEntityType dataEntityType) {
        }
    }

    /**
     * Writes one property of one object. Both prop and dataEntity must be non-null, and prop must
     * be a DynamicProperty, because of the cast below.
     */
    protected void setValuePrivate(IDataEntityProperty prop, DynamicObject dataEntity, Object value) {
        if (prop == null) {
            // The tracer records the exception, and the explicit throw that follows makes sure the
            // method always leaves here.
            IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString("prop属性不能为空", "AbstractFormDataModel_9", "bos-entity-core", new Object[0]));
            EntityTracer.throwException(e);
            throw e;
        }
        if (dataEntity == null) {
            IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString("dataEntity属性不能为空", "AbstractFormDataModel_10", "bos-entity-core", new Object[0]));
            EntityTracer.addLocaleTag("prop", prop.getName());
            EntityTracer.throwException(e);
            throw e;
        }
        SetValueCallInfo cellInfo = new SetValueCallInfo(dataEntity, (DynamicProperty) prop);
        // Once initialized, the short-circuit skips Push entirely, so callManager is used only
        // before initialization; before that, a false Push skips the listeners and the write.
        if (isInitialized() || callManager.Push(cellInfo)) {
            // Each listener registered for a single property is wrapped in a proxy. Proxies for
            // other property names are skipped, and the wrapped listener is unwrapped, so only
            // listeners for this prop, or for all properties, are considered.
            PropertyChangeListener[] listenerArr = dataEntity.getPropertyChangeListeners();
            for (PropertyChangeListener listener : listenerArr) {
                PropertyChangeListener inlistener = listener;
                if (inlistener instanceof PropertyChangeListenerProxy) {
                    PropertyChangeListenerProxy propertyChangeListenerProxy = (PropertyChangeListenerProxy) inlistener;
                    if (!prop.getName().equals(propertyChangeListenerProxy.getPropertyName())) {
                        continue;
                    }
                    inlistener = propertyChangeListenerProxy.getListener();
                }
                // Only ModelPropertyChangeListener instances are told, and they get the new value
                // before it is stored.
                if (inlistener instanceof ModelPropertyChangeListener) {
                    ((ModelPropertyChangeListener) inlistener).beforePropertyChange(prop, dataEntity, value);
                }
            }
            // Field handles perform their own write and receive this model; any other property is
            // stored directly with setValueFast.
            if (prop instanceof IFieldHandle) {
                ((IFieldHandle) prop).setFieldValue(this, dataEntity, value);
            } else {
                prop.setValueFast(dataEntity, value);
            }
            // Pops only in the uninitialized case, which is the only case where Push was called
            // above.
            if (!isInitialized()) {
                callManager.Pop();
            }
        }
    }

    /**
     * Writes a value on behalf of the web API, passing checkImportable on to the field handle. The
     * tracing span exists only in realtime mode and is closed in the finally block.
     */
    public void setFieldValueForWebApi(IDataEntityProperty prop, DynamicObject dataEntity, Object value, boolean checkImportable) {
        EntityTraceSpan span = null;
        try {
            if (EntityTracer.isRealtime()) {
                span = EntityTracer.create("datamodel", "setFieldValueForWebApi", new EntityTraceHint(false));
            }
            // Checked before tagging the span, because the tag below reads prop.getName().
            if (prop == null) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString("prop属性不能为空", "AbstractFormDataModel_9", "bos-entity-core", new Object[0]));
                if (span != null) {
                    span.throwException(e);
                }
                throw e;
            }
            if (span != null) {
                span.addTag("prop", prop.getName());
                span.addLocaleTag("dataEntity", dataEntity);
                span.addLocaleTag("value", value);
                span.addLocaleTag("checkImportable", checkImportable);
            }
            if (dataEntity == null) {
                IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString("dataEntity属性不能为空", "AbstractFormDataModel_10", "bos-entity-core", new Object[0]));
                if (span != null) {
                    span.throwException(e);
                }
                throw e;
            }
            // After initialization, the value goes straight to the field handle, with no listener
            // firing and no callManager bookkeeping. Properties that are not IFieldHandle receive
            // no write in either branch.
            if (isInitialized()) {
                if (prop instanceof IFieldHandle) {
                    ((IFieldHandle) prop).setFieldValueForWebApi(this, dataEntity, value, checkImportable);
                }
            } else {
                // Entry rows carry a 1-based "seq", so seq 3 gives rowIndex 2. Header properties
                // use row 0.
                int rowIndex = 0;
                if (prop.getParent() instanceof EntryType) {
                    rowIndex = dataEntity.getInt("seq") - 1;
                }
                // The listener registered for this row and property is removed after the write,
                // whether or not Push allowed it.
                PropertyChangeListener listener = registerPropChangeListener(dataEntity, rowIndex, prop);
                SetValueCallInfo cellInfo = new SetValueCallInfo(dataEntity, (DynamicProperty) prop);
                if (callManager.Push(cellInfo)) {
                    fireBeforePropertyChange(prop, dataEntity, value);
                    if (prop instanceof IFieldHandle) {
                        ((IFieldHandle) prop).setFieldValueForWebApi(this, dataEntity, value, checkImportable);
                    }
                    callManager.Pop();
                }
                if (listener != null) {
                    dataEntity.removePropertyChangeListener(listener);
                }
            }
        } finally {
            if (span != null) {
                span.close();
            }
        }
    }

    /**
     * Tells the ModelPropertyChangeListener instances attached to dataEntity about a coming
     * change, using the same proxy filtering and unwrapping as setValuePrivate.
     */
    private void fireBeforePropertyChange(IDataEntityProperty prop, DynamicObject dataEntity, Object value) {
        PropertyChangeListener[] listenerArr = dataEntity.getPropertyChangeListeners();
        for (PropertyChangeListener propListener : listenerArr) {
            PropertyChangeListener inlistener = propListener;
            if (inlistener instanceof PropertyChangeListenerProxy) {
                PropertyChangeListenerProxy propertyChangeListenerProxy = (PropertyChangeListenerProxy) inlistener;
                if (!prop.getName().equals(propertyChangeListenerProxy.getPropertyName())) {
                    continue;
                }
                inlistener = propertyChangeListenerProxy.getListener();
            }
            if (inlistener instanceof ModelPropertyChangeListener) {
                ((ModelPropertyChangeListener) inlistener).beforePropertyChange(prop, dataEntity, value);
            }
        }
    }

    // Works out why no data entity was found for the property and throws a descriptive exception.
    private void throwDataEntityIsNullException(IDataEntityProperty prop, int rowIndex, int parentRowIndex) {
        // Every path throws. The checks go from the widest cause to the narrowest: no root entity,
        // then sub-entry problems, then entry index, then a generic localized message.
        if (getDataEntity() == null) {
            String msg = "model.dataEntity is null";
            EntityTracer.throwException(msg);
            throw new IllegalArgumentException(msg);
        }
        // For a sub-entry, the parent entry is the grandparent type. A missing parent row is
        // reported with the parent entry's row count.
        if (prop.getParent() instanceof SubEntryType) {
            String entryName = prop.getParent().getParent().getName();
            DynamicObject parentRow = getEntryEntity(entryName, parentRowIndex);
            EntityTracer.addLocaleTag("entrykey", entryName);
            EntityTracer.addLocaleTag("parentRowIndex", parentRowIndex);
            if (parentRow == null) {
                String msg = String.format("Index out of bounds: parent entry: %s, prop: %s, parentRowIndex: %s, size: %s", entryName, prop.getName(), parentRowIndex, getEntryRowCount(entryName));
                EntityTracer.throwException(msg);
                throw new IllegalArgumentException(msg);
            }
            DynamicObjectCollection subRows = parentRow.getDynamicObjectCollection(prop.getParent().getName());
            // For example, with 2 sub rows, a rowIndex of 2 or -1 is reported as out of bounds. An
            // in-range index means the repository returned null for valid indexes, which gets its
            // own message.
            if (rowIndex < 0 || rowIndex >= subRows.size()) {
                String msg = String.format("Index out of bounds: sub entry: %s, prop: %s, subRowIndex: %s, size: %s", prop.getParent().getName(), prop.getName(), rowIndex, subRows.size());
                EntityTracer.throwException(msg);
                throw new IllegalArgumentException(msg);
            }
            String msg = String.format("this.getRepository().getDataEntityByField(%s, %s, %s) exist error, get dataEntity is null.", prop.getName(), rowIndex, parentRowIndex);
            EntityTracer.throwException(msg);
            throw new IllegalArgumentException(msg);
        }
        // For a plain entry, the message includes the entry's current row count next to the
        // requested rowIndex.
        if (prop.getParent() instanceof EntryType) {
            String msg = String.format("Index out of bounds: entry: %s, prop: %s, rowIndex: %s, size: %s", prop.getParent().getName(), prop.getName(), rowIndex, getEntryRowCount(prop.getParent().getName()));
            EntityTracer.throwException(msg);
            throw new IllegalArgumentException(msg);
        }
        IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString("赋值的实体为空", "AbstractFormDataModel_8", "bos-entity-core", new Object[0]));
        EntityTracer.throwException(e);
        throw e;
    }

    /**
     * Wraps the given type in a new BasePropEditDataModel.
     */
    public IDataModel getBasePropEditDataModel(MainEntityType type, DynamicObject baseObj) {
        return new BasePropEditDataModel(type, baseObj);
    }

    /**
     * Reads a value at the current row: entry properties use their entry's current row index, and
     * header properties use -1.
     */
    @KSMethod
    public Object getValue(String propName) {
        IDataEntityProperty p = getProperty(propName);
        // An unknown name raises a KDException whose message is formatted with propName.
        if (p == null) {
            KDException e = new KDException(new ErrorCode("####", ResManager.loadKDString("属性:%s不存在", "AbstractFormDataModel_7", "bos-entity-core", new Object[0])), new Object[]{propName});
            EntityTraceSpan span = EntityTracer.create("datamodel", "getValue");
            Throwable error = null;
            // span.throwException records the error. If it throws itself, the catch rethrows and
            // the finally still closes the span; otherwise e is thrown after the block.
            try {
                span.addTag("prop", propName);
                span.addLocaleTag("mainEntityType", getMainEntityType());
                span.throwException(e);
            } catch (Throwable ex) {
                error = ex;
                throw ex;
            } finally {
                if (span != null) {
                    // A failure while closing after an error is attached as suppressed, so the
                    // first exception is the one that propagates.
                    if (error != null) {
                        try {
                            span.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        span.close();
                    }
                }
            }
            throw e;
        }
        int row = -1;
        IDataEntityType pet = p.getParent();
        if (pet instanceof EntryType) {
            row = getEntryCurrentRowIndex(pet.getName());
        }
        return getValue(propName, row);
    }

    /**
     * Reads at rowIndex with parentRowIndex -1. Returns null when the repository finds no row for
     * the property.
     */
    @KSMethod
    public Object getValue(String propName, int rowIndex) {
        IDataEntityProperty p = getProperty(propName);
        DynamicObject row = getRepository().getDataEntityByField(p, rowIndex, -1);
        if (row != null) {
            return p.getValueFast(row);
        }
        return null;
    }

    /**
     * Same as the two-argument read, but for sub-entries, where parentRowIndex selects the parent
     * entry row.
     */
    @KSMethod
    public Object getValue(String propName, int rowIndex, int parentRowIndex) {
        IDataEntityProperty p = getProperty(propName);
        DynamicObject row = getRepository().getDataEntityByField(p, rowIndex, parentRowIndex);
        if (row != null) {
            return p.getValueFast(row);
        }
        return null;
    }

    @KSMethod
    public MainEntityType getDataEntityType() {
        return getMainEntityType();
    }

    /**
     * Fetches one entry row from the repository. The span is created only in realtime mode.
     */
    public DynamicObject getEntryEntity(String entryKey, int rowIndex) {
        EntityTraceSpan span = null;
        try {
            if (EntityTracer.isRealtime()) {
                span = EntityTracer.create("datamodel", "getEntryEntity");
                span.addTag("entrykey", entryKey);
                span.addTag("rowIndex", String.valueOf(rowIndex));
            }
            return getRepository().getEntryRow(entryKey, rowIndex);
        } finally {
            if (span != null) {
                span.close();
            }
        }
    }

    /**
     * Delegates to getEntryEntity(entryKey), so in realtime mode its span wraps the inner method's
     * own span.
     */
    public DynamicObjectCollection getEntityEntity(String entryKey) {
        EntityTraceSpan span = null;
        try {
            if (EntityTracer.isRealtime()) {
                span = EntityTracer.create("datamodel", "getEntityEntity");
                span.addTag("entrykey", entryKey);
            }
            return getEntryEntity(entryKey);
        } finally {
            if (span != null) {
                span.close();
            }
        }
    }

    /**
     * Creates the map on first use and stores it, so later calls for the same entry return the
     * same map and never null.
     */
    protected Map<String, Object> getEntryState(String entryKey) {
        Map<String, Object> entryState = (Map) this.entryStates.get(entryKey);
        if (entryState == null) {
            entryState = new HashMap<>();
            this.entryStates.put(entryKey, entryState);
        }
        return entryState;
    }

    /**
     * Delegates to the two-argument overload, which stores the row in the entry's state map.
     */
    public void setEntryCurrentRowIndex(String entryKey, int row, boolean sendClientAction) {
        setEntryCurrentRowIndex(entryKey, row);
    }

    @KSMethod
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        Map<String, Object> state = getEntryState(entryKey);
        if (state != null) {
            state.put("row", Integer.valueOf(row));
        }
    }

    /**
     * Replaces the whole state map for the entry, including any stored "row".
     */
    protected void setEntryGridState(String entryKey, Map<String, Object> state) {
        this.entryStates.put(entryKey, state);
    }

    /**
     * Subclasses must override this to load the entity from the cache; the base version always
     * throws.
     */
    protected DynamicObject loadFromCache() {
        throw new KDException("not implements");
    }

    /**
     * Persists the repository under pageId. Afterwards the model drops its entity and repository
     * references, unless onSetValue is true.
     */
    public void updateCache() {
        EntityTraceSpan span = EntityTracer.create("datamodel", "updateCache");
        Throwable error = null;
        try {
            getRepository().updateCache(this.pageId);
            if (!this.onSetValue) {
                this.dataEntity = null;
                this.repository = null;
            }
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (span != null) {
                if (error != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Hands the given entry collection to the repository's cache under pageId, inside an
     * always-closed span.
     */
    public void updateEntryCache(DynamicObjectCollection colls) {
        EntityTraceSpan span = EntityTracer.create("datamodel", "updateEntryCache");
        Throwable error = null;
        try {
            getRepository().updateEntryCache(this.pageId, colls);
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (span != null) {
                if (error != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * With a null entryRow, the entry inserts a new row at row. Otherwise the given object is
     * inserted, which needs entrykey to resolve to an EntryProp.
     */
    @KSMethod
    public int createNewEntryRow(String entrykey, int row, DynamicObject entryRow) {
        EntityTraceSpan span = EntityTracer.create("datamodel", "createNewEntryRow");
        Throwable error = null;
        try {
            if (span.isRealtime()) {
                span.addTag("entrykey", entrykey);
                span.addTag("row", String.valueOf(row));
                // The tag records only whether a row was supplied, not the object itself.
                span.addTag("entryRow", entryRow == null ? "null" : "DynamicObject");
            }
            if (entryRow == null) {
                return insertEntryRow(entrykey, row);
            }
            return insertEntryRow((EntryProp) getProperty(entrykey), row, entryRow);
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (span != null) {
                if (error != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Lower-cases the name before lookup, so "BillNo" and "billno" find the same property. A null
     * name fails here.
     */
    @KSMethod
    public IDataEntityProperty getProperty(String name) {
        MainEntityType et = getMainEntityType();
        return et.findProperty(name.toLowerCase());
    }

    /**
     * Same repository lookup as getEntryEntity(String, int), but the span is always created and
     * only its tags depend on realtime mode.
     */
    @KSMethod
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        EntityTraceSpan span = EntityTracer.create("datamodel", "getEntryRowEntity");
        Throwable error = null;
        try {
            if (span.isRealtime()) {
                span.addTag("entrykey", entryKey);
                span.addTag("rowIndex", String.valueOf(rowIndex));
            }
            return getRepository().getEntryRow(entryKey, rowIndex);
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (span != null) {
                if (error != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Sub-entry variant: parentRowIndex picks the parent entry row that holds the rows.
     */
    @KSMethod
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex, int parentRowIndex) {
        EntityTraceSpan span = EntityTracer.create("datamodel", "getEntryRowEntity");
        Throwable error = null;
        try {
            if (span.isRealtime()) {
                span.addTag("entrykey", entryKey);
                span.addTag("rowIndex", String.valueOf(rowIndex));
                span.addTag("parentRowIndex", String.valueOf(parentRowIndex));
            }
            return getRepository().getEntryRow(entryKey, rowIndex, parentRowIndex);
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (span != null) {
                if (error != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Returns the repository's whole row collection for the entry.
     */
    @KSMethod
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntityTraceSpan span = null;
        try {
            if (EntityTracer.isRealtime()) {
                span = EntityTracer.create("datamodel", "getEntryEntity");
                span.addTag("entrykey", entryKey);
            }
            return getRepository().getEntry(entryKey);
        } finally {
            if (span != null) {
                span.close();
            }
        }
    }

    /**
     * Passes the start and end indexes to the repository unchanged, so their range rules are the
     * repository's.
     */
    @KSMethod
    public DynamicObject[] getEntryEntity(String entryKey, int startRowIndex, int endRowInex) {
        EntityTraceSpan span = EntityTracer.create("datamodel", "getEntryEntity");
        Throwable error = null;
        try {
            if (span.isRealtime()) {
                span.addTag("entrykey", entryKey);
                span.addTag("startRowIndex", String.valueOf(startRowIndex));
                span.addTag("endRowInex", String.valueOf(endRowInex));
            }
            return getRepository().getEntry(entryKey, startRowIndex, endRowInex);
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (span != null) {
                if (error != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Releases the repository first, then the dirty manager, and drops the manager reference, so
     * dirty-related calls cannot be used afterwards.
     */
    public void release() {
        EntityTraceSpan span = EntityTracer.create("datamodel", "release");
        Throwable error = null;
        try {
            getRepository().release();
            this.dirtyManager.release();
            this.dirtyManager = null;
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (span != null) {
                if (error != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Creating is left to subclasses; the base version always throws.
     */
    public void create() {
        throw new KDBizException("not implements!!!");
    }

    /**
     * Reference loading by key, key array or filters must be supplied by subclasses; these base
     * versions always throw.
     */
    public DynamicObject loadReferenceData(DynamicObjectType dt, Object pkValue) {
        throw new KDBizException("not implements!!!");
    }

    public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dt, Object[] pkValues) {
        throw new KDBizException("not implements!!!");
    }

    public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dt, List<QFilter> qFilters) {
        throw new KDBizException("not implements!!!");
    }

    /**
     * Both clearDirty overloads do nothing here.
     */
    public void clearDirty() {
    }

    public void clearDirty(String entityKey, int row) {
    }

    /**
     * Delegates to dirtyManager.
     */
    public boolean getDirty() {
        return this.dirtyManager.isDirty();
    }

    /**
     * Clears no-data rows through dirtyManager, inside an always-closed span.
     */
    public void clearNoDataRow() {
        EntityTraceSpan span = EntityTracer.create("datamodel", "clearNoDataRow");
        Throwable error = null;
        try {
            this.dirtyManager.clearNoDataRow();
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (span != null) {
                if (error != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Same as clearNoDataRow, but passes true to the dirty manager's clean-up.
     */
    public void forceClearNoDataRow() {
        EntityTraceSpan span = EntityTracer.create("datamodel", "forceClearNoDataRow");
        Throwable error = null;
        try {
            this.dirtyManager.clearNoDataRow(true);
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (span != null) {
                if (error != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Combined values are not supported in the base model; this always throws.
     */
    public void setCombinedValue(String combinedKey, String valueKey, Object value, int row) {
        throw new KDBizException("not implements!!!");
    }

    /**
     * Returns the property itself when it is a BasedataProp. For a MulBasedataProp it returns the
     * base property it refers to, and for any other type null.
     */
    private BasedataProp getBasedataProp(IDataEntityProperty property) {
        BasedataProp basedataProp = null;
        if (property instanceof BasedataProp) {
            basedataProp = (BasedataProp) property;
        } else if (property instanceof MulBasedataProp) {
            basedataProp = (BasedataProp) ((MulBasedataProp) property).getRefBaseProp();
        }
        return basedataProp;
    }

    /**
     * Returns the property as a RefBillProp, or null for any other type.
     */
    private RefBillProp getRefBillProp(IDataEntityProperty property) {
        RefBillProp refBillProp = null;
        if (property instanceof RefBillProp) {
            refBillProp = (RefBillProp) property;
        }
        return refBillProp;
    }

    /**
     * Sets a field by its number with no parent row, shown as -1.
     */
    @KSMethod
    public void setItemValueByNumber(String key, String number, int row) {
        setItemValueByNumber(key, number, row, -1);
    }

    /**
     * Same as the three-argument overload, with filters passed on to the five-argument form.
     */
    @KSMethod
    public void setItemValueByNumber(String key, String number, int row, List<QFilter> qFilters) {
        setItemValueByNumber(key, number, row, -1, qFilters);
    }

    /**
     * Forwards to the five-argument overload with its boolean set to true.
     */
    @KSMethod
    public void setItemValueByNumber(String key, String number, int row, int parentRowIndex) {
        setItemValueByNumber(key, number, row, parentRowIndex, true);
    }
}
