package kd.bos.service;

import kd.bos.orm.query.QFilter;

/**
 * Basedata rules that a caller may hand to a data model through its services.
 */
public interface IBaseDataService {
    /**
     * The filter on the basedata entity's records that the organization may use.
     */
    QFilter getBaseDataFilter(String baseEntityNumber, long orgId);
}
