package kd.bos.dataentity.entity;

/**
 * A data entity.
 */
public class DynamicObject {
}
