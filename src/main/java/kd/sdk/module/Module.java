package kd.sdk.module;

/**
 * Marker of an SDK module; the module's identity is read from its SdkModule annotation.
 */
public interface Module {
}
