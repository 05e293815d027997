package kd.bos.entity.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.sdk.annotation.SdkInternal;

/**
 * 数据导入插件
 */
public interface IImportDataPlugin {

    /**
     * 实时获取导入设置时的导入字段.
     *
     * @param pageId 会话id
     * @param importOption 导入设置
     * @return 根据配置组织出的 导出字段.
     */
    @SdkInternal
    MainEntityType getExportMainEntityType(String pageId, DynamicObject importOption);
}
