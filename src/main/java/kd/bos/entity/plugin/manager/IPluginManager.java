package kd.bos.entity.plugin.manager;

/**
 * A manager of form plug-ins that a data model takes in (addPluginManager) and passes on to its
 * event proxy.
 */
public interface IPluginManager {
}
