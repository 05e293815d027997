package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of value writes in progress, a guard against re-entrance: a write that is already
 * under way (an equal entry on the stack) is not started again from inside itself.
 */
public class SetValueCallManager<T> {
    private final List<T> calls = new ArrayList<>();

    public SetValueCallManager() {
    }

    /**
     * Pushes the entry and returns true, or returns false and pushes nothing when an equal entry
     * is already on the stack.
     */
    public boolean Push(T info) {
        if (calls.contains(info)) {
            return false;
        }
        calls.add(info);
        return true;
    }

    /**
     * Removes and returns the last pushed entry, or null when the stack is empty.
     */
    public T Pop() {
        return calls.isEmpty() ? null : calls.remove(calls.size() - 1);
    }
}
