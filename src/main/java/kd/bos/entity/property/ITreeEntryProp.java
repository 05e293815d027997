package kd.bos.entity.property;

/**
 * Marks an entry whose rows form a tree through their "pid".
 */
public interface ITreeEntryProp {
}
