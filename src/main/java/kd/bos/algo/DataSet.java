package kd.bos.algo;

/**
 * A query result read row by row.
 */
public interface DataSet extends AutoCloseable {
    boolean hasNext();

    Row next();

    @Override
    void close();
}
