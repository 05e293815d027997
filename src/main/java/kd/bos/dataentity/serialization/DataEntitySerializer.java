package kd.bos.dataentity.serialization;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Writes entity objects as text and reads them back, as the options say.
 */
public class DataEntitySerializer {
    private DataEntitySerializer() {
    }

    public static String serializerToString(DynamicObject dataEntity, DataEntitySerializerOption option) {
        throw unsupported("serializerToString");
    }

    /**
     * An object of the given type read from text written by serializerToString.
     */
    public static Object deSerializerFromString(String text, IDataEntityType type,
            DataEntityDeserializerOption option) {
        throw unsupported("deSerializerFromString");
    }

    /**
     * One text per row, in the rows' order.
     */
    public static String[] serializerToListString(IDataEntityType itemType, List<DynamicObject> rows,
            DataEntitySerializerOption option) {
        throw unsupported("serializerToListString");
    }

    /**
     * Reads each text as a row of itemType and appends it to target.
     */
    public static void deserializerFromListString(List<DynamicObject> target, IDataEntityType itemType,
            String[] rows, DataEntityDeserializerOption option) {
        throw unsupported("deserializerFromListString");
    }

    /**
     * One row of itemType read from its text.
     */
    public static DynamicObject deserializerFromListString(IDataEntityType itemType, String row,
            DataEntityDeserializerOption option) {
        throw unsupported("deserializerFromListString");
    }

    private static UnsupportedOperationException unsupported(String member) {
        return new UnsupportedOperationException(
                "DataEntitySerializer." + member + ": the entity serializer is not written yet");
    }
}
