import java.math.BigDecimal;
import java.util.HashMap;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

/**
 * An order form's page kept in Redis between two requests: the first builds the data and stores
 * the page, the second builds a new model for the same page and reads it back.
 */
public class Example {

    /**
     * The form's data model; an order has no reference fields, so there is nothing to fill.
     */
    static class OrderModel extends AbstractFormDataModel {
        OrderModel(String pageId) {
            super("demo_order", pageId, new HashMap<Class<?>, Object>());
        }

        @Override
        public void fillReferenceData(Object[] dataEntities, IDataEntityType type) {
        }
    }

    public static void main(String[] args) {
        // an order: a customer, and lines with an item and a quantity
        MainEntityType order = new MainEntityType("demo_order");
        order.setPrimaryKey(new LongProp("id"));
        order.registerProperty(new TextProp("customer"));
        EntryType line = new EntryType("lines");
        line.setPrimaryKey(new LongProp("id"));
        line.registerProperty(new DynamicProperty("seq", Integer.class));
        line.registerProperty(new TextProp("item"));
        line.registerProperty(new DecimalProp("qty"));
        order.registerProperty(new EntryProp("lines", line));
        EntityMetadataCache.putDataEntityType(order);
        String pageId = UUID.randomUUID().toString();

        // first request: new data with two lines, the second line edited, the page stored
        RequestContext.set(new RequestContext());
        OrderModel first = new OrderModel(pageId);
        first.createNewData();
        first.setValue("customer", "Ann");
        String[] items = { "pen", "ink" };
        for (int i = 0; i < items.length; i++) {
            first.createNewEntryRow("lines");
            first.setValue("item", items[i], i);
            first.setValue("qty", new BigDecimal(i + 1), i);
        }
        first.setValue("qty", new BigDecimal("2.5"), 1);
        first.updateCache();

        // next request: a new model of the same page reads it from Redis
        OrderModel second = new OrderModel(pageId);
        System.out.println("page " + pageId + ", customer " + second.getValue("customer"));
        for (DynamicObject row : second.getEntryEntity("lines", 0, second.getEntryRowCount("lines"))) {
            System.out.println("  line " + row.get("seq") + ": " + row.get("item") + " x " + row.get("qty"));
        }
        second.release();
    }
}
