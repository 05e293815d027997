/*
 * Round-trips a bill through DataEntitySerializer twice, once as a root and once as its entry
 * rows. The root is written with state included, one field named for encryption, and a binder that
 * adds locale and multi-select properties. The rows are written with collection properties
 * included. The asserts check that values keep their Java types and that the reference and the
 * entry rows are dropped from the root, while the entry's paging start survives. They also check
 * that state flags, dirty flags and key snapshots come back and that the encryption names reach
 * the read option.
 */
package kd.bos.dataentity.serialization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;

class DataEntitySerializerTest {

    @Test
    void rootAndRowsComeBackWithTypedValuesStateAndEncryptedFieldNames() {
        // A referenced basedata type with nothing but a key, enough to hang the org reference on.
        DynamicObjectType org = new DynamicObjectType("bd_org");
        org.setPrimaryKey(new LongProp("id"));
        DynamicObjectType localeType = new DynamicObjectType("bill_l");
        localeType.registerProperty(new TextProp("localeid"));
        localeType.registerProperty(new TextProp("name"));
        DynamicObjectType tagType = new DynamicObjectType("bill_tags");
        tagType.registerProperty(new LongProp("fbasedataid_id"));
        SubEntryType subType = new SubEntryType("sub");
        subType.registerProperty(new TextProp("note"));
        EntryType entryType = new EntryType("entry");
        // seq is declared as Integer, so 871 checks that an int comes back as an Integer 1.
        entryType.registerProperty(new DynamicProperty("seq", Integer.class));
        entryType.registerProperty(new DecimalProp("amount"));
        entryType.registerProperty(new SubEntryProp("sub", subType));
        MainEntityType type = new MainEntityType("bill");
        type.setPrimaryKey(new LongProp("id"));
        type.registerProperty(new DateTimeProp("when"));
        // A property typed Object; 845 checks that the 5L stored in it returns as a Long, not as
        // some other number type.
        type.registerProperty(new DynamicProperty("any", Object.class));
        type.registerProperty(new DynamicProperty("ok", Boolean.class));
        // The reference object is expected back as null (847), while its id column org_id keeps 9L
        // (848).
        type.registerProperty(new BasedataProp("org", org));
        type.registerProperty(new LongProp("org_id"));
        type.registerProperty(new DynamicLocaleProperty("multilanguagetext", localeType));
        type.registerProperty(new MulBasedataProp("tags", tagType, "bd_tag"));
        type.registerProperty(new EntryProp("entry", entryType));

        DynamicObject root = new DynamicObject(type);
        root.set("id", 7L);
        // A fixed instant with milliseconds, so the equality at 844 needs millisecond precision to
        // survive.
        root.set("when", new Date(1234567890123L));
        root.set("any", 5L);
        root.set("ok", true);
        root.set("org", new DynamicObject(org));
        root.set("org_id", 9L);
        DynamicObject text = new DynamicObject(localeType);
        text.set("localeid", "en_US");
        text.set("name", "Ann");
        root.getDynamicObjectCollection("multilanguagetext").add(text);
        DynamicObject tag = new DynamicObject(tagType);
        tag.set("fbasedataid_id", 3L);
        root.getDynamicObjectCollection("tags").add(tag);
        DynamicObject row = new DynamicObject(entryType);
        row.set("seq", 1);
        // BigDecimal.equals compares scale too, so 872 passes only if "2.50" keeps both of its
        // decimals.
        row.set("amount", new BigDecimal("2.50"));
        DynamicObject subRow = new DynamicObject(subType);
        subRow.set("note", "n");
        row.getDynamicObjectCollection("sub").add(subRow);
        root.getDynamicObjectCollection("entry").add(row);
        DataEntityState state = root.getDataEntityState();
        state.setFromDatabase(true);
        state.setRemovedItems(true);
        EntryInfo page = new EntryInfo();
        // Only the start row index is set; 852 reads it back from the entry collection even though
        // the rows themselves are not written.
        page.setStartRowIndex(20);
        state.setEntryInfos(Collections.singletonMap("entry", page));
        state.setCacheState("entry", true);
        PkSnapshot snapshot = new PkSnapshot();
        snapshot.TableName = "t_bill";
        // Mixed Long and String ids, so 859 checks that each element keeps its own type.
        snapshot.Oids = new Object[] { 7L, "x" };
        snapshot.setLoaded(true);
        state.setPkSnapshotSet(new PkSnapshotSet());
        state.getPkSnapshotSet().Snapshots.add(snapshot);

        // the root as the page cache writes it: no entries, but its texts and multi-select values
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeDataEntityState(true);
        // Only a name set is given; 842 checks that the same set appears on the read option after
        // deserializing.
        option.setEncryptFields(Collections.singleton("org_id"));
        option.setDataEntityBinder(new IDataEntityBinder() {
            @Override
            public boolean isSerializProperty(IDataEntityProperty prop, DataEntitySerializerOption option) {
                // The default rule is widened to locale texts and multi-select basedata only, so
                // the entry collection still comes back empty (851).
                return prop instanceof DynamicLocaleProperty || prop instanceof MulBasedataProp
                        || IDataEntityBinder.super.isSerializProperty(prop, option);
            }
        });
        // The same read option serves both reads, at 840 and at 869.
        DataEntityDeserializerOption readOption = new DataEntityDeserializerOption();
        readOption.setIncludeDataEntityState(true);
        DynamicObject copy = (DynamicObject) DataEntitySerializer
                .deSerializerFromString(DataEntitySerializer.serializerToString(root, option), type, readOption);
        assertEquals(Collections.singleton("org_id"), readOption.getEncryptFields());
        assertEquals(7L, copy.get("id"));
        assertEquals(new Date(1234567890123L), copy.get("when"));
        assertEquals(5L, copy.get("any"));
        assertEquals(Boolean.TRUE, copy.get("ok"));
        assertNull(copy.get("org"));
        assertEquals(9L, copy.get("org_id"));
        assertEquals("Ann", copy.getDynamicObjectCollection("multilanguagetext").get(0).get("name"));
        assertEquals(3L, copy.getDynamicObjectCollection("tags").get(0).get("fbasedataid_id"));
        assertTrue(copy.getDynamicObjectCollection("entry").isEmpty());
        assertEquals(20, copy.getDynamicObjectCollection("entry").getStartRowIndex());
        DataEntityState copyState = copy.getDataEntityState();
        // Dirty flags must equal the original's, while getLastDirty starts empty on the copy
        // (855).
        assertArrayEquals(state.getDirtyFlags(), copyState.getDirtyFlags());
        assertTrue(copy.getLastDirty().isEmpty());
        assertTrue(copyState.getFromDatabase() && copyState.getRemovedItems() && copyState.getCacheState("entry"));
        PkSnapshot copySnapshot = copyState.getPkSnapshotSet().Snapshots.get(0);
        assertEquals("t_bill", copySnapshot.TableName);
        assertArrayEquals(new Object[] { 7L, "x" }, copySnapshot.Oids);
        assertTrue(copySnapshot.isLoaded());

        // an entry row as the page cache writes it: with its sub-entry rows
        DataEntitySerializerOption rowOption = new DataEntitySerializerOption();
        // Including collection properties writes each row's sub-entry rows, which 873 reads back.
        rowOption.setIncludeCollectionProperty(true);
        rowOption.setIncludeDataEntityState(true);
        // One string per entry row; deserializerFromListString appends the rebuilt rows to the
        // given list.
        String[] rows = DataEntitySerializer.serializerToListString(entryType,
                root.getDynamicObjectCollection("entry"), rowOption);
        List<DynamicObject> rowsBack = new ArrayList<>();
        DataEntitySerializer.deserializerFromListString(rowsBack, entryType, rows, readOption);
        DynamicObject rowBack = rowsBack.get(0);
        assertEquals(1, rowBack.get("seq"));
        assertEquals(new BigDecimal("2.50"), rowBack.get("amount"));
        assertEquals("n", rowBack.getDynamicObjectCollection("sub").get(0).get("note"));
        assertArrayEquals(row.getDataEntityState().getDirtyFlags(), rowBack.getDataEntityState().getDirtyFlags());
        assertTrue(rowBack.getLastDirty().isEmpty());
    }
}
