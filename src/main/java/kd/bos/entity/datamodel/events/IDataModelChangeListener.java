package kd.bos.entity.datamodel.events;

/**
 * Listens to the property changes of a form data model: a value set while the model initializes,
 * a value about to change, and a value changed. Every method does nothing unless overridden.
 */
public interface IDataModelChangeListener {

    default void initPropertyChanged(PropertyChangedArgs e) {
    }

    default void beforePropertyChanged(PropertyChangedArgs e) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }
}
