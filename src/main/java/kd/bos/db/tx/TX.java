package kd.bos.db.tx;

/**
 * Opens transaction scopes; each handle is closed at the end of its scope (try-with-resources).
 */
public class TX {
    private TX() {
    }

    /**
     * A new transaction, the caller's one suspended until the handle closes.
     */
    public static TXHandle requiresNew() {
        throw new UnsupportedOperationException("TX.requiresNew: no database layer yet");
    }

    /**
     * The caller's transaction, or a new one when there is none.
     */
    public static TXHandle required() {
        throw new UnsupportedOperationException("TX.required: no database layer yet");
    }

    /**
     * No transaction: statements commit one by one, the caller's transaction suspended.
     */
    public static TXHandle notSupported() {
        throw new UnsupportedOperationException("TX.notSupported: no database layer yet");
    }
}
