package kd.bos.dataentity.privacy;

import java.util.Set;

import kd.bos.entity.MainEntityType;

/**
 * The privacy service: which fields of an entity are stored encrypted.
 */
public interface PrivacyService {
    /**
     * The names of the entity's fields whose values are encrypted in caches.
     */
    Set<String> getEncryptProps(MainEntityType entityType);
}
