package kd.bos.entity;

/**
 * Base of the query builders.
 */
public abstract class AbstractQueryBuilder {
}
