package kd.bos.entity.property;

/**
 * A field referring to base data of the entity named by its base entity id.
 */
public interface IBasedataField {
    String getBaseEntityId();
}
