/*
 * Tests base-data fields of a bill form model against material records saved to a real table.
 * Before all tests, a material type, a bill whose header and entry hold base-data,
 * multi-base-data, attachment and flex fields, and a flex type are registered, and four material
 * records are saved. After all tests, the records and the flex values that were stored are deleted
 * by id. Each test builds its own BaseDataModel, which reads referenced records through
 * BusinessDataReader, and then checks lookups by number or id, copies of entry rows, and the flex
 * values that a batch fill stores.
 */
package kd.bos.entity.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityTypeCache;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.mservice.svc.attach.IAttachmentProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;

/**
 * Base-data fields of a bill over records saved in the table t_test_bdmaterial: set by id and by
 * number, copied with the copy rules, and filled with a flex value.
 */
class FormDataModelBaseDataTest {
    /**
     * One route serves table creation, the saves and the deletes.
     */
    private static final DBRoute ROUTE = new DBRoute(null);
    /**
     * A per-run suffix in base 36 for record numbers, so that lookups by number find this run's
     * records and not rows left in the shared table by other runs.
     */
    private static final String RUN = Long.toString(DB.genGlobalLongId(), 36);
    private static BasedataEntityType material;
    private static BasedataEntityType variant;
    private static MainEntityType bill;
    /**
     * The saved records: pen and ink are enabled and list flex items, old is saved with enable "0"
     * and is treated as disabled, and hidden is enabled but filtered out in the organization
     * check.
     */
    private static DynamicObject pen;
    private static DynamicObject ink;
    private static DynamicObject old;
    private static DynamicObject hidden;
    /**
     * Ids of the flex values the tests store, deleted from t_bos_flexvalue after all tests.
     */
    private static final List<Long> flexIds = new ArrayList<>();

    /** An attachment field: a multi-base-data field the attachment service copies. */
    static class AttachmentProp extends MulBasedataProp implements IAttachmentProp {
        AttachmentProp(String name, DynamicObjectType itemType, String baseEntityId) {
            super(name, itemType, baseEntityId);
        }
    }

    /** The caller's part: references are read through BusinessDataReader. */
    static class BaseDataModel extends AbstractFormDataModel {
        BaseDataModel() {
            // The bill type must already have been built by saveRecords.
            super(bill);
            // Each model sets a fresh request context with user "1" when it is built, before it
            // creates its data.
            RequestContext context = new RequestContext();
            context.setUserId("1");
            RequestContext.set(context);
            createNewData();
        }

        @Override
        public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dt, Object[] pks) {
            return BusinessDataReader.loadFromCache(pks, RefEntityTypeCache.getRefEntityType(dt.getName(), false));
        }

        @Override
        public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dt, List<QFilter> filters) {
            String fields = RefEntityTypeCache.getRefEntityType(dt.getName(), false).getProperties().stream()
                    .map(IDataEntityProperty::getName).collect(Collectors.joining(","));
            return BusinessDataReader.loadFromCache(dt.getName(), fields, filters.toArray(new QFilter[0]));
        }

        @Override
        public void fillReferenceData(Object[] dataEntities, IDataEntityType type) {
        }
    }

    @BeforeAll
    static void saveRecords() {
        material = new BasedataEntityType("test_bd_material");
        // Each property gets a column alias through field, which maps the type onto table
        // t_test_bdmaterial.
        material.setAlias("t_test_bdmaterial");
        material.setPrimaryKey(field(new LongProp("id"), "fid"));
        material.registerProperty(field(new TextProp("number"), "fnumber"));
        material.registerProperty(field(new BillStatusProp("enable"), "fenable"));
        material.registerProperty(field(new TextProp("auxpty"), "fauxpty"));
        // number is the property that the lookups by number search.
        material.setNumberProperty("number");
        // A disable operation whose status property is enable; the tests treat the record saved
        // with enable "0" as disabled.
        Map<String, Object> disable = new HashMap<>();
        disable.put("type", "disable");
        disable.put("parameter", Collections.singletonMap("statusProp", "enable"));
        material.setOperations(Collections.singletonList(disable));
        EntityMetadataCache.putDataEntityType(material);
        // The table is created only if absent and is never emptied; RUN keeps this run's records
        // apart.
        DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS t_test_bdmaterial (fid BIGINT NOT NULL PRIMARY KEY,"
                + " fnumber VARCHAR(50), fenable CHAR(1), fauxpty VARCHAR(50))");
        // auxpty lists the flex item ids a material uses: pen uses 11 (color) and 12 (size), ink
        // uses only 12, matching the flex type built below.
        pen = record("pen", "1", "11,12");
        ink = record("ink", "1", "12");
        old = record("old", "0", null);
        hidden = record("hidden", "1", null);
        // All four records are saved in one call; their keys are used by the tests and by
        // deleteRecords.
        ORM.create().save(new DynamicObject[] {pen, ink, old, hidden});

        bill = new MainEntityType("test_bd_bill");
        bill.setPrimaryKey(new LongProp("id"));
        bill.registerProperty(new DynamicProperty("org", Long.class));
        // org is the main organization; its value is what the IBaseDataService in the first test
        // receives.
        bill.setMainOrg("org");
        BasedataProp header = new BasedataProp("material", material);
        // Only the header field has showUsed set; the first test shows that it leaves the disabled
        // record unset while the entry field takes it.
        header.setShowUsed(true);
        bill.registerProperty(header);
        bill.registerProperty(new DynamicProperty("material_id", Long.class));
        EntryType row = new EntryType("entry");
        row.setPrimaryKey(new LongProp("id"));
        row.registerProperty(new DynamicProperty("seq", Integer.class));
        BasedataProp rowMaterial = new BasedataProp("entrymaterial", material);
        // Entry rows take their flex items from the material's auxpty value.
        rowMaterial.setFlexPropertyKey("auxpty");
        row.registerProperty(rowMaterial);
        row.registerProperty(new DynamicProperty("entrymaterial_id", Long.class));
        // tags and files share the same row layout; files also implements IAttachmentProp.
        row.registerProperty(new MulBasedataProp("tags", multiRowType("tags"), material.getName()));
        row.registerProperty(new AttachmentProp("files", multiRowType("files"), material.getName()));
        // auxflex holds one flex value id per row, bound to entrymaterial and the flex type
        // test_flextype.
        row.registerProperty(new FlexProp("auxflex", "entrymaterial", "test_flextype"));
        // a variant whose flex items are those of its master material
        material.setFlexProperty("auxpty");
        variant = new BasedataEntityType("test_bd_variant");
        variant.setPrimaryKey(new LongProp("id"));
        // A variant record points at a material through masterid, the property named on the next
        // line.
        variant.registerProperty(new MasterBasedataProp("masterid", material));
        variant.setMasteridPropName("masterid");
        variant.setMasteridType(2);
        row.registerProperty(new BasedataProp("entryvariant", variant));
        row.registerProperty(new FlexProp("variantflex", "entryvariant", "test_flextype"));
        EntryProp entry = new EntryProp("entry", row);
        // One default row, so each new model already has entry row 0 for the tests to use.
        entry.setDefaultRows(1);
        bill.registerProperty(entry);

        FlexEntityType flexType = new FlexEntityType("test_flextype");
        flexType.registerProperty(new TextProp("color"));
        flexType.registerProperty(new TextProp("size"));
        // Ids 11 and 12 are the flex item ids stored in auxpty.
        flexType.setFlexProperties(Arrays.asList(new FlexProperty(11, "color"), new FlexProperty(12, "size")));
        FlexEntityMetaUtils.putFlexType("test_flextype", flexType);
    }

    @AfterAll
    static void deleteRecords() {
        for (DynamicObject record : new DynamicObject[] {pen, ink, old, hidden}) {
            // Records are removed by id, and the table stays in place for other runs.
            DB.execute(ROUTE, "DELETE FROM t_test_bdmaterial WHERE fid = ?", idParam(record.getPkValue()));
        }
        for (Long id : flexIds) {
            DB.execute(ROUTE, "DELETE FROM t_bos_flexvalue WHERE fid = ?", idParam(id));
        }
    }

    private static SqlParameter[] idParam(Object id) {
        // A single BIGINT parameter for the fid placeholder.
        return new SqlParameter[] {new SqlParameter("fid", Types.BIGINT, id)};
    }

    /**
     * Sets the column alias and returns the same property, so it can wrap a constructor inline.
     */
    private static <T extends DynamicProperty> T field(T property, String column) {
        property.setAlias(column);
        return property;
    }

    /**
     * Builds a record without saving it; its number is the name, a dash, and RUN.
     */
    private static DynamicObject record(String name, String enable, String auxpty) {
        DynamicObject record = new DynamicObject(material);
        record.set("number", name + "-" + RUN);
        record.set("enable", enable);
        record.set("auxpty", auxpty);
        return record;
    }

    /**
     * Row type of a multi-base-data field: pkid is the row key, fbasedataid is the referenced
     * material, and fbasedataid_id is its id, which the copy test reads.
     */
    private static DynamicObjectType multiRowType(String name) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.setPrimaryKey(new LongProp("pkid"));
        type.registerProperty(new BasedataProp("fbasedataid", material));
        type.registerProperty(new DynamicProperty("fbasedataid_id", Long.class));
        return type;
    }

    private static Object pkOf(Object value) {
        // The primary key of a base-data value, or null when there is none.
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    @Test
    void byNumberAndByIdOnHeaderAndEntryRows() {
        BaseDataModel model = new BaseDataModel();
        model.setItemValueByNumber("material", "pen-" + RUN);
        // Setting by number fills both the reference and its companion _id field.
        assertEquals(pen.getPkValue(), pkOf(model.getValue("material")));
        assertEquals(pen.getPkValue(), model.getValue("material_id"));
        // an id given as text is converted to the key's type
        model.setItemValueByID("entrymaterial", String.valueOf(ink.getPkValue()), 0);
        assertEquals("ink-" + RUN, ((DynamicObject) model.getValue("entrymaterial", 0)).getString("number"));
        assertEquals(ink.getPkValue(), model.getValue("entrymaterial_id", 0));

        // no message: a number that finds nothing clears the field
        model.setItemValueByNumber("entrymaterial", "none-" + RUN, 0);
        assertNull(model.getValue("entrymaterial", 0));
        assertNull(model.getValue("entrymaterial_id", 0));
        // a disabled record is found only where the field shows disabled data too
        model.setItemValueByNumber("entrymaterial", "old-" + RUN, 0);
        assertEquals(old.getPkValue(), model.getValue("entrymaterial_id", 0));
        // The header field, unlike the entry field just set, is left empty when given the disabled
        // record.
        model.setItemValueByID("material", old.getPkValue());
        assertNull(model.getValue("material"));

        // the main organization's base-data filter comes from the model's IBaseDataService
        model.addService(IBaseDataService.class, (IBaseDataService) (entity, orgId) ->
                new QFilter("id", "!=", orgId == 7L ? hidden.getPkValue() : 0L));
        model.setValue("org", 7L);
        // With org at 7, hidden is not found, while ink still is.
        model.setItemValueByNumber("material", "hidden-" + RUN);
        assertNull(model.getValue("material"));
        model.setItemValueByNumber("material", "ink-" + RUN);
        assertEquals(ink.getPkValue(), model.getValue("material_id"));
    }

    @Test
    void copiedRowsLeaveDisabledBaseDataAndTemplateRowsKeepIt() {
        BaseDataModel model = new BaseDataModel();
        // Row 0 holds the disabled old in entrymaterial, and beside pen in tags; files holds ink.
        model.setItemValueByID("entrymaterial", old.getPkValue(), 0);
        // Several ids are given as one comma-separated text.
        model.setItemValueByID("tags", pen.getPkValue() + "," + old.getPkValue(), 0);
        model.setItemValueByID("files", ink.getPkValue(), 0);
        model.createNewEntryRow("entry");
        model.setItemValueByID("entrymaterial", pen.getPkValue(), 1);

        // Sets the context variable under which the copied rows are checked for disabled data.
        model.putContextVariable("isCopyWithDataDisabledCheck", true);
        // The copies land at rows 2 and 3: row 2 comes from row 0 and row 3 from row 1.
        model.copyEntryRow("entry", new int[] {0, 1}, false);
        // old is disabled, so the copy of row 0 loses it, while pen stays in row 3.
        assertNull(model.getValue("entrymaterial", 2));
        assertEquals(pen.getPkValue(), pkOf(model.getValue("entrymaterial", 3)));
        DynamicObjectCollection tags = (DynamicObjectCollection) model.getValue("tags", 2);
        // In tags only pen is kept and old is dropped.
        assertEquals(Collections.singletonList(pen.getPkValue()),
                tags.stream().map(t -> t.get("fbasedataid_id")).collect(Collectors.toList()));
        // attachments go through the attachment service, which copies every row
        assertEquals(ink.getPkValue(), ((DynamicObjectCollection) model.getValue("files", 2)).get(0).get("fbasedataid_id"));

        // rows made from a template are plain clones: no copy rule applies
        DynamicObject template = model.getEntryRowEntity("entry", 0);
        // Two rows are cloned from row 0, which still holds old; rows holds their indexes.
        int[] rows = model.batchCreateNewEntryRow("entry", template, 2);
        DynamicObject clone = model.getEntryRowEntity("entry", rows[1]);
        // The clone keeps the very same material object, even though it is disabled.
        assertSame(template.get("entrymaterial"), clone.get("entrymaterial"));
        assertEquals(2, clone.getDynamicObjectCollection("tags").size());
        // Both tags entries are kept, as new objects.
        assertNotSame(template.getDynamicObjectCollection("tags").get(0), clone.getDynamicObjectCollection("tags").get(0));
    }

    @Test
    void batchFillOfAFlexItemSavesTheCombinationForRowsWhoseMaterialUsesIt() {
        BaseDataModel model = new BaseDataModel();
        // Row 0 gets pen, which uses items 11 and 12; row 1 gets ink, which uses only 12.
        model.setItemValueByID("entrymaterial", pen.getPkValue(), 0);
        model.createNewEntryRow("entry");
        model.setItemValueByID("entrymaterial", ink.getPkValue(), 1);
        // Builds the flex entity type of auxflex over items 11 and 12 and takes its color
        // property, named $$auxflex__color.
        IDataEntityProperty color = FlexEntityMetaUtils.getBasedataPropFlexEntityType(bill.getName(), "auxflex",
                "test_flextype", Arrays.asList(11L, 12L)).getProperty("$$auxflex__color");

        // Fills color with "red " plus RUN across the entry; a value is stored for row 0 only,
        // because pen uses color.
        model.batchFillEntry("entry", -1, Collections.singletonList(color), new Object[] {"red " + RUN}, false);
        long flexId = (Long) model.getValue("auxflex", 0);
        flexIds.add(flexId);
        assertNotEquals(0L, flexId);
        // ink does not use item 11, so its row keeps 0.
        assertEquals(0L, model.getValue("auxflex", 1));
        // The stored value holds only the filled item, color, and not size.
        String stored = DB.query(ROUTE, "SELECT fvalue FROM t_bos_flexvalue WHERE fid = ?",
                idParam(flexId), rs -> rs.next() ? rs.getString(1) : null);
        assertEquals("{\"color\":\"red " + RUN + "\"}", stored);
        // the same combination is stored once
        model.batchFillEntry("entry", -1, Collections.singletonList(color), new Object[] {"red " + RUN}, false);
        assertEquals(flexId, model.getValue("auxflex", 0));

        // a variant's flex items are those of its master material
        DynamicObject record = new DynamicObject(variant);
        // The variant record exists only in memory; masterid points at pen, so its flex items are
        // pen's 11 and 12.
        record.set("masterid", pen);
        model.setValue("entryvariant", record, 0);
        IDataEntityProperty variantColor = FlexEntityMetaUtils.getBasedataPropFlexEntityType(bill.getName(),
                "variantflex", "test_flextype", Arrays.asList(11L, 12L)).getProperty("$$variantflex__color");
        model.batchFillEntry("entry", -1, Collections.singletonList(variantColor), new Object[] {"red " + RUN}, false);
        // The same color value on the variant's flex field reuses the id already stored for
        // auxflex.
        assertEquals(flexId, model.getValue("variantflex", 0));
    }
}
