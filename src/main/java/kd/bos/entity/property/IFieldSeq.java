package kd.bos.entity.property;

/**
 * A field with a place in the order in which default values are applied.
 */
public interface IFieldSeq {
    int getFieldSeq();
}
