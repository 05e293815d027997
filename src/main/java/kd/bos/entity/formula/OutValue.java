package kd.bos.entity.formula;

/**
 * A holder through which a method hands back a value besides its result.
 */
public class OutValue<T> {
    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
