package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Loads the objects that the reference fields of new or deserialized rows point at, so that those
 * fields and the formulas over them can be read.
 */
public interface IRefrencedataProvider {

    /**
     * Fills the reference fields of the given objects, all of the given type, in one batch.
     */
    void fillReferenceData(Object[] dataEntities, IDataEntityType dataEntityType);
}
