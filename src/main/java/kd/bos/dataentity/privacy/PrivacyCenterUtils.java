package kd.bos.dataentity.privacy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Entry point to the privacy service. This library runs without one: getService() is null, and
 * so no field is encrypted or masked.
 */
public class PrivacyCenterUtils {
    private PrivacyCenterUtils() {
    }

    public static PrivacyService getService() {
        return null;
    }

    /**
     * Whether the field's value is masked for the given language and scene ("FORM", ...). Masking
     * rules come from the privacy service; without one, no field is masked.
     */
    public static boolean isDesensitizeField(IDataEntityProperty field, String lang, String scene, Object context) {
        return false;
    }
}
