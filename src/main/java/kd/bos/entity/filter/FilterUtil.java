package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ICorePermissionService;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;

/**
 * The filters that limit what a reference field may select (its selection list): enabled
 * records only, the records the use organization may use, and the user's data rule. They are the
 * filters the data model itself checks a typed-in base-data value against.
 */
public class FilterUtil {
    private FilterUtil() {
    }

    /**
     * The filters for a basedata field, added to a copy of those given; the list returned can be
     * added to. A field that shows used data only selects enabled records (when the base data has
     * an "enable" status field with a column); an organization found on the model (the field's
     * organization field, else the main organization) adds the base-data service's filter for it;
     * the permission service may add a data rule. There is no approval status in the metadata, so
     * isShowApproved adds nothing.
     */
    public static List<QFilter> buildBaseDataF7QFilters(BasedataProp prop, AbstractFormDataModel model, String appId,
            String baseEntityId, List<QFilter> filters, String permissionItem, boolean isShowApproved) {
        List<QFilter> qFilters = new ArrayList<>(filters);
        if (prop.isShowUsed()) {
            IDataEntityProperty enableProp = EntityMetadataCache.getDataEntityType(baseEntityId).findProperty("enable");
            if (enableProp instanceof BillStatusProp && StringUtils.isNotBlank(enableProp.getAlias())) {
                qFilters.add(new QFilter("enable", "=", "1"));
            }
        }
        long orgId = getUsedOrgId(prop, model);
        if (orgId != 0) {
            IBaseDataService baseDataService = model.getService(IBaseDataService.class);
            qFilters.add(baseDataService.getBaseDataFilter(baseEntityId, orgId));
        }
        addDataRule(qFilters, model, appId, prop.getName(), permissionItem);
        return qFilters;
    }

    /**
     * The filters for a referenced-bill field, added to a copy of those given: the user's data
     * rule for the field, when the permission service has one; the list returned can be added to.
     */
    public static List<QFilter> buildRefBillF7QFilters(RefBillProp prop, AbstractFormDataModel model, String appId,
            String billEntityId, List<QFilter> filters, String permissionItem, boolean isShowApproved) {
        List<QFilter> qFilters = new ArrayList<>(filters);
        addDataRule(qFilters, model, appId, prop.getName(), permissionItem);
        return qFilters;
    }

    private static void addDataRule(List<QFilter> qFilters, AbstractFormDataModel model, String appId,
            String propKey, String permissionItem) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        QFilter dataRule = ServiceFactory.getService(ICorePermissionService.class).getDataRuleForBdProp(userId, appId,
                model.getMainEntityType().getName(), propKey, permissionItem);
        if (dataRule != null) {
            qFilters.add(dataRule);
        }
    }

    /**
     * The id of the field's organization ("<orgProp>_id"), else of the model's main organization;
     * 0 when there is none.
     */
    private static long getUsedOrgId(BasedataProp prop, AbstractFormDataModel model) {
        if (StringUtils.isNotEmpty(prop.getOrgProp())) {
            Object value = model.getValue(prop.getOrgProp() + "_id");
            return value == null ? 0L : (Long) value;
        }
        String mainOrg = model.getDataEntityType().getMainOrg();
        Object org = StringUtils.isBlank(mainOrg) ? null : model.getDataEntity().get(mainOrg);
        if (org instanceof DynamicObject) {
            return Long.parseLong(String.valueOf(((DynamicObject) org).getPkValue()));
        }
        return org instanceof Long ? (Long) org : 0L;
    }
}
