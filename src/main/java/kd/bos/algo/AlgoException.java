package kd.bos.algo;

/**
 * An error of the data-set engine.
 */
public class AlgoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AlgoException(String message) {
        super(message);
    }
}
