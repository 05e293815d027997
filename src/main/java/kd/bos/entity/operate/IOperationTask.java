/*
 * Callback contract for a step run after a business operation: execute receives the operation
 * context, the resulting target data objects and the shared operation result.
 */
package kd.bos.entity.operate;

import kd.bos.context.OperationContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@ScriptDeprecated
@SdkPublic
public interface IOperationTask {

    /**
     * 处理业务数据：如执行外部应用接口、后置处理查询等业务计算、事务操作
     * @param context  操作上下文
     * @param dataObjs  执行业务操作后的target数据实例列表
     * @param operationResult 操作结果
     */
    public void execute(OperationContext context, DynamicObject[] dataObjs, OperationResult operationResult);
}
