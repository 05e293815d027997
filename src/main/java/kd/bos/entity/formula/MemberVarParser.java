package kd.bos.entity.formula;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

/**
 * Maps a field key to the properties along its path.
 */
public class MemberVarParser {
    private MemberVarParser() {
    }

    /**
     * The properties that a key, possibly dotted ("material.name"), passes through, the field
     * itself last.
     */
    public static List<DynamicProperty> findPropertys(MainEntityType mainType, String key, boolean flag) {
        throw new UnsupportedOperationException("MemberVarParser.findPropertys: no expression engine yet");
    }
}
