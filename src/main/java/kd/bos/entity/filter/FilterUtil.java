package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.orm.query.QFilter;

/**
 * The filters that limit what a reference field may select (its selection list): data
 * permission, approval status and the like.
 */
public class FilterUtil {
    private FilterUtil() {
    }

    /**
     * The filters for a basedata field, added to those given; the list returned can be added to.
     */
    public static List<QFilter> buildBaseDataF7QFilters(BasedataProp prop, AbstractFormDataModel model, String appId,
            String baseEntityId, List<QFilter> filters, String permissionItem, boolean isShowApproved) {
        throw new UnsupportedOperationException("FilterUtil.buildBaseDataF7QFilters: no base data service yet");
    }

    /**
     * The filters for a referenced-bill field, added to those given; the list returned can be
     * added to.
     */
    public static List<QFilter> buildRefBillF7QFilters(RefBillProp prop, AbstractFormDataModel model, String appId,
            String billEntityId, List<QFilter> filters, String permissionItem, boolean isShowApproved) {
        throw new UnsupportedOperationException("FilterUtil.buildRefBillF7QFilters: no base data service yet");
    }
}
