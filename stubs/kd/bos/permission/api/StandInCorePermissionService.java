package kd.bos.permission.api;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the core permission service of the permission server, which is not part of this
 * library: no user has a data rule, so a base-data field gets no extra filter.
 */
public class StandInCorePermissionService implements ICorePermissionService {

    @Override
    public QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String propKey,
            String permItemId) {
        return null;
    }
}
