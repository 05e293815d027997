package kd.bos.db;

import java.sql.ResultSet;

/**
 * Turns the result set of a query into the query's result.
 */
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
