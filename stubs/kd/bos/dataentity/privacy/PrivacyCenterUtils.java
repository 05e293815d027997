package kd.bos.dataentity.privacy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the entry to the privacy service (encrypted and masked fields), a server that is not
 * part of this library: there is no service, so getService() is null and no field is encrypted or
 * masked.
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
