/*
 * Turns DynamicObject trees into Jackson JSON trees and back. write walks a type's properties in
 * order, recursing into references and collection rows, hands simple values to writeValue and
 * appends the state from writeState; read mirrors it, building a new object between beginInit and
 * endInit and then applying readState. writeValue and readValue agree through the KINDS table, so
 * a JSON object in a simple value's place is always a type tag. The public methods add or read the
 * root's encrypted field names, or give one text per row of a list.
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;

/**
 * Writes entity objects as JSON text and reads them back, as the options say. An object is a JSON
 * object of its property values by name (a null simple value as JSON null, so that it does not read
 * back as a number's start value; null references and empty collections left out), the rows of a
 * collection property an array of such objects, and "$state" its state when the option includes
 * it; the text of serializerToString also carries "$encryptFields". A simple value is written in
 * its plain JSON form when the property type gives its Java type back (BigDecimal as text, Date as
 * epoch milliseconds), and otherwise tagged with its type, as {"Long": 5}. Objects read back are
 * not dirty since their last store: only the state read restores their dirty flags.
 */
public class DataEntitySerializer {
    /**
     * Shared by every call and used only to build, convert and parse trees; nothing here
     * reconfigures it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private static final String STATE = "$state";
    private static final String ENCRYPT_FIELDS = "$encryptFields";
    /**
     * Tag names to value types, kept in insertion order because writeValue takes the first type
     * the value is an instance of; readValue maps a tag name back to its type.
     */
    private static final Map<String, Class<?>> KINDS = new LinkedHashMap<>();

    static {
        KINDS.put("String", String.class);
        KINDS.put("Boolean", Boolean.class);
        KINDS.put("Integer", Integer.class);
        KINDS.put("Long", Long.class);
        KINDS.put("BigDecimal", BigDecimal.class);
        KINDS.put("Date", Date.class);
        KINDS.put("Locale", OrmLocaleValue.class);
    }

    private DataEntitySerializer() {
    }

    public static String serializerToString(DynamicObject dataEntity, DataEntitySerializerOption option) {
        ObjectNode node = write(dataEntity, option);
        Set<String> encryptFields = option.getEncryptFields();
        // The names are added once, at the root only; a null or empty set adds no key, and nested
        // rows never carry it.
        if (!CollectionUtils.isEmpty(encryptFields)) {
            ArrayNode names = node.putArray(ENCRYPT_FIELDS);
            encryptFields.forEach(names::add);
        }
        return node.toString();
    }

    /**
     * An object of the given type read from text written by serializerToString; the option gets
     * the encrypted fields the text names.
     */
    public static Object deSerializerFromString(String text, IDataEntityType type,
            DataEntityDeserializerOption option) {
        JsonNode node = parse(text);
        JsonNode names = node.get(ENCRYPT_FIELDS);
        // With no name list in the text the option's encrypt fields are left as they were, not
        // cleared.
        if (names != null) {
            Set<String> encryptFields = new HashSet<>();
            names.forEach(name -> encryptFields.add(name.asText()));
            option.setEncryptFields(encryptFields);
        }
        return read((DynamicObjectType) type, node, option);
    }

    /**
     * One text per row, in the rows' order.
     */
    public static String[] serializerToListString(IDataEntityType itemType, List<DynamicObject> rows,
            DataEntitySerializerOption option) {
        // Each row is written on its own, so no row text carries $encryptFields; the array index
        // is the row's list index.
        String[] texts = new String[rows.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = write(rows.get(i), option).toString();
        }
        return texts;
    }

    /**
     * Reads each text as a row of itemType and appends it to target; blank texts and a null
     * target are passed over.
     */
    public static void deserializerFromListString(List<DynamicObject> target, IDataEntityType itemType,
            String[] rows, DataEntityDeserializerOption option) {
        // A null target returns before any text is parsed.
        if (target == null) {
            return;
        }
        for (String row : rows) {
            if (StringUtils.isNotBlank(row)) {
                // Rows are appended after what target already holds; when target is a
                // DynamicObjectCollection with a parent, its add sets that parent on each row.
                target.add(deserializerFromListString(itemType, row, option));
            }
        }
    }

    /**
     * One row of itemType read from its text.
     */
    public static DynamicObject deserializerFromListString(IDataEntityType itemType, String row,
            DataEntityDeserializerOption option) {
        return read((DynamicObjectType) itemType, parse(row), option);
    }

    private static ObjectNode write(DynamicObject dataEntity, DataEntitySerializerOption option) {
        ObjectNode node = NODES.objectNode();
        // The binder decides for each property whether it is written; a property it refuses is
        // absent from the text and keeps its start value when read back.
        IDataEntityBinder binder = option.getDataEntityBinder();
        for (IDataEntityProperty prop : dataEntity.getDataEntityType().getProperties()) {
            if (!binder.isSerializProperty(prop, option)) {
                continue;
            }
            Object value = prop.getValueFast(dataEntity);
            if (value instanceof DynamicObjectCollection) {
                // An empty collection writes no key, so reading leaves the collection the new
                // object already holds.
                if (!((DynamicObjectCollection) value).isEmpty()) {
                    ArrayNode rows = node.putArray(prop.getName());
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        rows.add(write(row, option));
                    }
                }
            } else if (value instanceof DynamicObject) {
                node.set(prop.getName(), write((DynamicObject) value, option));
            } else if (value != null || !(prop instanceof IComplexProperty)) {
                node.set(prop.getName(), writeValue(value, prop.getPropertyType()));
            }
        }
        if (option.isIncludeDataEntityState()) {
            // Every object written, rows and references included, carries its own state when the
            // option asks for it.
            node.set(STATE, writeState(dataEntity.getDataEntityState()));
        }
        return node;
    }

    private static DynamicObject read(DynamicObjectType type, JsonNode node, DataEntityDeserializerOption option) {
        DynamicObject dataEntity = new DynamicObject(type);
        // The values are set on a fresh object between beginInit and endInit.
        dataEntity.beginInit();
        for (IDataEntityProperty prop : type.getProperties()) {
            JsonNode value = node.get(prop.getName());
            // A key absent from the text leaves the property's start value; keys the type has no
            // property for are ignored, since only the type's properties are looked up.
            if (value == null) {
                continue;
            }
            if (prop instanceof ICollectionProperty) {
                DynamicObjectType itemType = (DynamicObjectType) ((ICollectionProperty) prop).getItemType();
                // Rows go into the collection the object already holds, which keeps its item type
                // and owner, and its add sets each row's parent.
                DynamicObjectCollection rows = (DynamicObjectCollection) prop.getValueFast(dataEntity);
                for (JsonNode row : value) {
                    rows.add(read(itemType, row, option));
                }
            } else if (prop instanceof IComplexProperty) {
                DynamicObjectType complexType = (DynamicObjectType) ((IComplexProperty) prop).getComplexType();
                prop.setValueFast(dataEntity, read(complexType, value, option));
            } else {
                prop.setValueFast(dataEntity, readValue(value, prop.getPropertyType()));
            }
        }
        dataEntity.endInit();
        JsonNode state = node.get(STATE);
        // State is applied only when the option asks and the text has it, after endInit and after
        // all values are set.
        if (option.isIncludeDataEntityState() && state != null) {
            readState(dataEntity, state);
        }
        return dataEntity;
    }

    private static JsonNode writeValue(Object value, Class<?> propertyType) {
        // A null value becomes JSON null, which convert reads back as null for every type.
        if (value == null) {
            return NODES.nullNode();
        }
        String kind = null;
        for (Map.Entry<String, Class<?>> entry : KINDS.entrySet()) {
            if (entry.getValue().isInstance(value)) {
                kind = entry.getKey();
                break;
            }
        }
        // A value of a type outside KINDS, such as Short or Double, cannot be written.
        if (kind == null) {
            throw new IllegalArgumentException("DataEntitySerializer: cannot write a value of " + value.getClass());
        }
        JsonNode plain;
        // BigDecimal goes as text so its digits and scale survive: 1.50 is written "1.50" and new
        // BigDecimal reads it back with scale 2; a Date, or any subclass, goes as its epoch
        // milliseconds.
        if (value instanceof BigDecimal) {
            plain = NODES.textNode(value.toString());
        } else if (value instanceof Date) {
            plain = NODES.numberNode(((Date) value).getTime());
        } else {
            plain = MAPPER.valueToTree(value);
        }
        // Plain when the property type gives the value's type back, or for text and true/false
        // under a type that is none of the kinds; an object node always means a tagged value.
        boolean plainRestores = KINDS.get(kind) == propertyType ? !plain.isObject()
                : (value instanceof String || value instanceof Boolean) && !KINDS.containsValue(propertyType);
        // For instance, Long 5 under a Long property is written 5, under an Object property
        // {"Long":5}; the text "a" under Object is written "a"; an OrmLocaleValue is always
        // tagged, as {"Locale":{"en":"x"}}, since its plain form is itself an object.
        if (plainRestores) {
            return plain;
        }
        ObjectNode tagged = NODES.objectNode();
        tagged.set(kind, plain);
        return tagged;
    }

    private static Object readValue(JsonNode node, Class<?> propertyType) {
        if (node.isObject()) {
            // Any JSON object here is a tag: its first field name picks the type from KINDS and
            // its value is converted to that type, whatever the property type.
            Map.Entry<String, JsonNode> tagged = node.fields().next();
            return convert(tagged.getValue(), KINDS.get(tagged.getKey()));
        }
        return convert(node, propertyType);
    }

    private static Object convert(JsonNode node, Class<?> type) {
        if (node.isNull()) {
            return null;
        } else if (node.isBoolean()) {
            return node.booleanValue();
        } else if (type == Integer.class) {
            return node.intValue();
        } else if (type == Long.class) {
            return node.longValue();
        } else if (type == BigDecimal.class) {
            return new BigDecimal(node.asText());
        } else if (type == Date.class) {
            return new Date(node.longValue());
        } else if (type == OrmLocaleValue.class) {
            return MAPPER.convertValue(node, OrmLocaleValue.class);
        }
        // Under a type outside KINDS only text and booleans are written plain, so what reaches
        // here is the text as written.
        return node.asText();
    }

    private static ObjectNode writeState(DataEntityState state) {
        ObjectNode node = NODES.objectNode();
        // Each flag set is written as the indexes of its set bits; with none set the key is left
        // out, and readBits then yields an empty array.
        putBits(node, "dirty", state.getDirtyFlags());
        putBits(node, "bizChanged", state.getBizChangeFlags());
        // fromDatabase is written only when true; an absent key reads back as false.
        if (state.getFromDatabase()) {
            node.put("fromDatabase", true);
        }
        if (state.getRemovedItems() != null) {
            node.put("removedItems", state.getRemovedItems());
        }
        if (state.getEntryInfos() != null) {
            node.set("entryInfos", MAPPER.valueToTree(state.getEntryInfos()));
        }
        if (!state.getCacheStates().isEmpty()) {
            node.set("cacheStates", MAPPER.valueToTree(state.getCacheStates()));
        }
        if (state.getPkSnapshotSet() != null) {
            ArrayNode snapshots = node.putArray("pkSnapshots");
            for (PkSnapshot snapshot : state.getPkSnapshotSet().Snapshots) {
                ObjectNode item = snapshots.addObject();
                item.put("tableName", snapshot.TableName);
                item.put("loaded", snapshot.isLoaded());
                if (snapshot.Oids != null) {
                    ArrayNode oids = item.putArray("oids");
                    for (Object oid : snapshot.Oids) {
                        // Keys are written with Object as their property type, so any key but text
                        // or true/false carries its tag, as {"Long":1001}, and readValue restores
                        // that type.
                        oids.add(writeValue(oid, Object.class));
                    }
                }
            }
        }
        return node;
    }

    private static void readState(DynamicObject dataEntity, JsonNode node) {
        DataEntityState state = dataEntity.getDataEntityState();
        state.setDirtyFlags(readBits(node.get("dirty")));
        state.setBizChangeFlags(readBits(node.get("bizChanged")));
        // path gives a missing node for an absent key, whose asBoolean is false.
        state.setFromDatabase(node.path("fromDatabase").asBoolean());
        if (node.has("removedItems")) {
            state.setRemovedItems(node.get("removedItems").booleanValue());
        }
        if (node.has("entryInfos")) {
            Map<String, EntryInfo> entryInfos = MAPPER.convertValue(node.get("entryInfos"),
                    new TypeReference<HashMap<String, EntryInfo>>() {
                    });
            state.setEntryInfos(entryInfos);
            // An entry loaded by page holds its rows from the page's first row on.
            for (Map.Entry<String, EntryInfo> entryInfo : entryInfos.entrySet()) {
                // Entry names are matched against the type's properties with the case ignored; a
                // name that is no collection property only stays in entryInfos.
                IDataEntityProperty prop = dataEntity.getDataEntityType().getProperties().get(entryInfo.getKey());
                if (prop instanceof ICollectionProperty) {
                    ((DynamicObjectCollection) prop.getValueFast(dataEntity))
                            .setStartRowIndex(entryInfo.getValue().getStartRowIndex());
                }
            }
        }
        // An absent cacheStates key gives a missing node with no fields, so no cache state is set.
        Iterator<Map.Entry<String, JsonNode>> cacheStates = node.path("cacheStates").fields();
        while (cacheStates.hasNext()) {
            Map.Entry<String, JsonNode> cacheState = cacheStates.next();
            state.setCacheState(cacheState.getKey(), cacheState.getValue().booleanValue());
        }
        if (node.has("pkSnapshots")) {
            PkSnapshotSet snapshotSet = new PkSnapshotSet();
            for (JsonNode item : node.get("pkSnapshots")) {
                PkSnapshot snapshot = new PkSnapshot();
                // textValue gives null when tableName is missing or not text.
                snapshot.TableName = item.path("tableName").textValue();
                snapshot.setLoaded(item.path("loaded").asBoolean());
                JsonNode oids = item.get("oids");
                if (oids != null) {
                    snapshot.Oids = new Object[oids.size()];
                    for (int i = 0; i < oids.size(); i++) {
                        snapshot.Oids[i] = readValue(oids.get(i), Object.class);
                    }
                }
                snapshotSet.Snapshots.add(snapshot);
            }
            state.setPkSnapshotSet(snapshotSet);
        }
    }

    /**
     * The set bits of the flags, as an array of their indexes; nothing when none is set.
     */
    private static void putBits(ObjectNode node, String name, byte[] flags) {
        // BitSet.valueOf reads the bytes low bit first, byte 0 holding indexes 0 to 7, so flags
        // {0x05} are written [0, 2].
        BitSet bits = BitSet.valueOf(flags);
        if (!bits.isEmpty()) {
            ArrayNode indexes = node.putArray(name);
            bits.stream().forEach(indexes::add);
        }
    }

    private static byte[] readBits(JsonNode indexes) {
        BitSet bits = new BitSet();
        if (indexes != null) {
            indexes.forEach(index -> bits.set(index.intValue()));
        }
        // toByteArray only reaches the highest set bit: [0, 2] gives {0x05} however long the array
        // written was, and no indexes give an empty array.
        return bits.toByteArray();
    }

    private static JsonNode parse(String text) {
        try {
            // Jackson's parse errors are IOExceptions, so malformed text ends as an
            // IllegalArgumentException that keeps the cause.
            return MAPPER.readTree(text);
        } catch (IOException e) {
            throw new IllegalArgumentException("DataEntitySerializer: not an entity text", e);
        }
    }
}
