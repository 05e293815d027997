package kd.bos.service;

/**
 * A time service that a caller may hand to a data model through its services.
 */
public interface ITimeService {
}
