/*
 * Keeps three lists of receivers and sends each event through one of two loops: model events go
 * through fire and property changes through fireChange. Each loop also calls every plug-in manager
 * that implements the matching listener interface, so one manager can receive both kinds of event.
 * Both loops walk copies of the lists. The same object can be added more than once and is then
 * called once for each time it was added. An exception from a receiver stops the loop and goes to
 * the caller.
 */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.plugin.manager.IPluginManager;

/**
 * Hands the events of a form data model to the listeners and plug-in managers added through the
 * model, in the order they were added: first the model listeners, then the plug-in managers that
 * are model listeners; property changes go to the change listeners, then to the plug-in managers
 * that are change listeners.
 */
public class ModelEventProxy {
    private final List<IDataModelListener> dataModelListeners = new ArrayList<>();
    private final List<IDataModelChangeListener> changeListeners = new ArrayList<>();
    /**
     * A manager that implements neither listener interface is kept here but never called by this
     * class.
     */
    private final List<IPluginManager> pluginManagers = new ArrayList<>();

    public ModelEventProxy() {
    }

    public void addDataModelListener(IDataModelListener l) {
        dataModelListeners.add(l);
    }

    public void addDataModelChangeListener(IDataModelChangeListener l) {
        changeListeners.add(l);
    }

    public void addPluginManager(IPluginManager manager) {
        pluginManagers.add(manager);
    }

    /**
     * Each receiver may set a new type; a later receiver's setNewEntityType overwrites an earlier
     * one, so the last writer wins.
     */
    public void fireGetEntityType(GetEntityTypeEventArgs e) {
        fire(l -> l.getEntityType(e));
    }

    public void fireCreateNewData(BizDataEventArgs e) {
        fire(l -> l.createNewData(e));
    }

    public void fireAfterCreateNewData(EventObject e) {
        fire(l -> l.afterCreateNewData(e));
    }

    public void fireAfterAddRow(AfterAddRowEventArgs e) {
        fire(l -> l.afterAddRow(e));
    }

    /**
     * Delivery does not stop when a receiver sets cancel: later receivers still run and may set it
     * back to false.
     */
    public void fireBeforeDeleteRow(BeforeDeleteRowEventArgs e) {
        fire(l -> l.beforeDeleteRow(e));
    }

    public void fireAfterDeleteRow(AfterDeleteRowEventArgs e) {
        fire(l -> l.afterDeleteRow(e));
    }

    public void fireBeforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
        fire(l -> l.beforeDeleteEntry(e));
    }

    public void fireAfterDeleteEntry(AfterDeleteEntryEventArgs e) {
        fire(l -> l.afterDeleteEntry(e));
    }

    public void fireAfterMoveEntryUp(AfterMoveEntryEventArgs e) {
        fire(l -> l.afterMoveEntryUp(e));
    }

    public void fireAfterMoveEntryDown(AfterMoveEntryEventArgs e) {
        fire(l -> l.afterMoveEntryDown(e));
    }

    public void fireAfterSetEntryTop(AfterMoveEntryEventArgs e) {
        fire(l -> l.afterSetEntryTop(e));
    }

    public void fireAfterSetEntryBottom(AfterMoveEntryEventArgs e) {
        fire(l -> l.afterSetEntryBottom(e));
    }

    public void fireBeforeTogetherMoveEntryRow(BeforeTogetherMoveEntryRowEventArgs e) {
        fire(l -> l.beforeTogetherMoveEntryRow(e));
    }

    public void fireAfterTogetherMoveEntryRow(AfterTogetherMoveEntryRowEventArgs e) {
        fire(l -> l.afterTogetherMoveEntryRow(e));
    }

    public void fireDragRowGridToGrid(DragRowGridToGridEventArgs e) {
        fire(l -> l.dragRowGridToGrid(e));
    }

    public void fireBeforeSetItemValueByNumber(BeforeSetItemValueEventArgs e) {
        fire(l -> l.beforeSetItemValueByNumber(e));
    }

    public void fireTotalEntries(TotalEntriesEventArgs e) {
        fire(l -> l.totalEntries(e));
    }

    public void fireBeforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
        fire(l -> l.beforeBatchFillEntry(e));
    }

    /**
     * A value set while the model initializes.
     */
    public void fireInitPopertyChanged(PropertyChangedArgs e) {
        fireChange(l -> l.initPropertyChanged(e));
    }

    public void fireBeforePopertyChanged(PropertyChangedArgs e) {
        fireChange(l -> l.beforePropertyChanged(e));
    }

    /**
     * This is also where DefaultPropChangedContainer sends the events it raises and replays.
     */
    public void firePopertyChanged(PropertyChangedArgs e) {
        fireChange(l -> l.propertyChanged(e));
    }

    /**
     * All receivers share one event-args object, so a value or flag set by an earlier receiver is
     * visible to the later ones.
     */
    private void fire(Consumer<IDataModelListener> event) {
        // The loop walks a copy, so a receiver that adds a listener during delivery does not cause
        // a ConcurrentModificationException, and the new listener only hears later events.
        for (IDataModelListener l : new ArrayList<>(dataModelListeners)) {
            event.accept(l);
        }
        for (IPluginManager manager : new ArrayList<>(pluginManagers)) {
            // An object added both as a listener and as a plug-in manager is called twice, once in
            // each loop.
            if (manager instanceof IDataModelListener) {
                event.accept((IDataModelListener) manager);
            }
        }
    }

    private void fireChange(Consumer<IDataModelChangeListener> event) {
        for (IDataModelChangeListener l : new ArrayList<>(changeListeners)) {
            event.accept(l);
        }
        for (IPluginManager manager : new ArrayList<>(pluginManagers)) {
            if (manager instanceof IDataModelChangeListener) {
                event.accept((IDataModelChangeListener) manager);
            }
        }
    }
}
