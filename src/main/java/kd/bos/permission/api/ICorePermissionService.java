package kd.bos.permission.api;

import kd.bos.orm.query.QFilter;

/**
 * The permission service.
 */
public interface ICorePermissionService {
    /**
     * The data rule that limits what the user may select in a basedata field of a form, for a
     * permission item; null when there is none.
     */
    QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String propKey, String permItemId);
}
