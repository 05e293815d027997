package kd.bos.dataentity.limiter;

/**
 * Makes an object each time it is asked for one.
 */
@FunctionalInterface
public interface ICreator<T> {

    T create();
}
