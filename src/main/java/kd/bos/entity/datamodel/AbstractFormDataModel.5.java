/*
 * Moves entry rows up and down and writes field values for a form data model, for both flat and
 * tree entries. A move checks the selection first. For tree entries it then finds the block formed
 * by a node and its descendants, plus the neighbouring sibling, and hands the reordering to
 * repository swaps or block moves. It then fires an after-move event through modelEventProxy.
 * setValue resolves the target row object from current row indexes and either attaches a temporary
 * change listener or, during initialization, fires an init property-change event while onSetValue
 * is set. Tree rows are scanned on the assumption that each node is followed directly by its
 * descendants.
 */
package kd.bos.entity.datamodel;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ITreeEntryProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.entity.property.TreeSubEntryProp;
import kd.bos.script.annotations.KSMethod;
import kd.bos.session.SystemPropertyUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 表单数据实体
 */
@SdkPublic
public abstract class AbstractFormDataModel implements IDataModel, IRefrencedataProvider {
	/**
	 * Receives the after-move and initialization property-change events raised here; it is used
	 * without a null check, so it must be set before moves or initialization-time writes.
	 */
	protected ModelEventProxy modelEventProxy;

	/**
	 * Set to true only while the initialization branch of a setValue call fires its event and
	 * writes the value; the finally blocks reset it even when either step throws.
	 */
	private boolean onSetValue = false; // 是否是由setValue引发的onPropertyChanged事件

	/**
	 * 向上移动1行（指定树形实体类型 ）
	 * 
	 * @param entryProp
	 * @param index
	 * @return
	 */
	private int moveTreeEntryRowUp(EntryProp entryProp, int index) {
		// Moves the tree row at index, with its descendants, above its previous sibling and
		// returns how many positions it moved.
		String entryKey = entryProp.getName(); // 分录标识

		boolean currentIsParent = false; // 当前行是否包含子节点

		int switchNextPos = index; // 上级节点的pos（同层） ，用于交换的位置
		int endPoint = index; // endPoint 当前与父节点关联数据的结束
		// 获取当前节点数据（移动节点）
		Object pid = getTreeEntryEntityRow(entryProp, index).get("pid");

		// 下一行存在时，判断当前节点是否有下级节点
		if (getTreeEntryEntityRow(entryProp, index + 1) != null) {
			Object thisId = getTreeEntryEntityRow(entryProp, index).get("id");
			if (thisId.equals(getTreeEntryEntityRow(entryProp, index + 1).get("pid"))) {
				currentIsParent = true;
			}
			// Descendants are gathered by growing a set of ids. Each following row whose pid is in
			// the set joins the block and adds its own id, so grandchildren are caught too, and
			// the first row outside the set ends the block at endPoint.
			if (currentIsParent) {
				Set<Object> parents = new HashSet<Object>();
				parents.add(thisId);
				endPoint = switchNextPos;
				DynamicObject endPointData = getTreeEntryEntityRow(entryProp, endPoint + 1);
				while (endPointData != null) {
					Object currentPid = endPointData.get("pid"); // 父节点记录的pid
					if (!parents.contains(currentPid)) {
						break;
					}
					parents.add(endPointData.get("id"));
					endPoint++;
					endPointData = getTreeEntryEntityRow(entryProp, endPoint + 1);
				}
			}
		}
		DynamicObject switchNextPosData;
		// Walks back to the nearest row with the same pid, the previous sibling. switchNextPos is
		// decremented before the test, so it stops on that sibling. Example: with rows A(pid 0),
		// A1(pid A), B(pid 0), B1(pid B), moving index 2 gives endPoint 3; row 1 is skipped and
		// row 0 matches, so switchNextPos is 0.
		switchNextPosData = getTreeEntryEntityRow(entryProp, switchNextPos - 1);
		while (switchNextPosData != null) {
			Object currentPid;
			switchNextPos--;
			currentPid = switchNextPosData.get("pid");
			if (pid.equals(currentPid)) {
				break;
			}
			switchNextPosData = getTreeEntryEntityRow(entryProp, switchNextPos - 1);
		}
		// 在这里进行数据迁移
		if (isTreeEntryRowBatchMove()) {
			moveTreeEntryRow(entryProp, index, endPoint - index + 1, switchNextPos);
		} else {
			oldMoveTreeEntryRow(entryKey, index, switchNextPos, endPoint);
		}
		// The step equals the sibling's distance above the moved row, 2 in the example.
		int step = index - switchNextPos;
		return step;
	}

	public DynamicObject getTreeEntryEntityRow(EntryProp entryProp, int index) {
		String entryKey = entryProp.getName(); // 分录标识
		DynamicObject dynObject = null;
		// Callers read a null result as "past the end" and use it to stop their scans.
		if (entryProp instanceof TreeEntryProp) {
			dynObject = getEntryEntity(entryKey, index);
		} else if (entryProp instanceof TreeSubEntryProp) {
			// A sub-entry row is read from the sub-entry collection of the parent entry's current
			// row. It is null when index is not below that collection's size.
			String parentName = entryProp.getParent().getName();
			int parentRowIndex = getEntryCurrentRowIndex(parentName);
			DynamicObject parentRow = getRepository().getEntryRow(parentName, parentRowIndex);
			DynamicObjectCollection subDynObjectCol = (DynamicObjectCollection) entryProp.getValueFast(parentRow);
			if (subDynObjectCol != null && index < subDynObjectCol.size()) {
				dynObject = getEntryRowEntity(entryKey, index, parentRowIndex);
			}

		} else {
			dynObject = getEntryEntity(entryKey, index);
		}
		return dynObject;
	}

	@KSMethod
	public void moveEntryRowsUp(String entryKey, int[] rowIndexs) {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "moveEntryRowsUp")) {
			if (span.isRealtime()) {
				span.addTag("entrykey", entryKey);
				span.addTag("rowIndex", "[" + StringUtils.join(rowIndexs, ",") + "]");
			}

			// The caller's array is sorted in place. Moving rows in ascending order leaves the
			// indexes of rows still waiting to move unchanged.
			Arrays.sort(rowIndexs);
			if (isAllowMoveEntryUp(entryKey, rowIndexs)) {
				List<Integer> steps = new ArrayList<>(20);
				for (int i : rowIndexs) {
					int step = moveEntryRowUp(entryKey, i);
					steps.add(step);
				}
				BizDataEventArgs e = new BizDataEventArgs();
				e.setIsExecuteRule(true);
				// The event fires only if the whole selection passed the check and the model is
				// not initializing. It carries the sorted indexes and the per-row steps in the
				// same order.
				if (e.getIsExecuteRule() && !isInitialized()) {
					AfterMoveEntryEventArgs afterMoveEntryEventArgs = new AfterMoveEntryEventArgs(
							(EntryProp) getProperty(entryKey), rowIndexs, getEntryRowCount(entryKey));
					afterMoveEntryEventArgs.setSteps(steps);
					modelEventProxy.fireAfterMoveEntryUp(afterMoveEntryEventArgs);
				}
			}
		}
	}

	private boolean isAllowMoveEntryUp(String entryKey, int[] rowIndexs) {
		// An empty selection, or one that includes row 0, cannot move up.
		if (rowIndexs.length <= 0) {
			return false;
		}
		int minRow = Arrays.stream(rowIndexs).min().getAsInt();
		if (minRow <= 0) {
			return false;
		}
		boolean bAllowMoveEntryUp = true;
		EntryProp entryProp = (EntryProp) getProperty(entryKey);
		// Tree rows must all share the topmost row's pid. That row also may not sit directly below
		// its own parent, since a first child has no sibling above it. A pid whose string form is
		// "0" skips the parent check.
		if (entryProp instanceof ITreeEntryProp) {
			Object pid = getTreeEntryEntityRow(entryProp, minRow).get("pid");
			for (int i : rowIndexs) {
				if (!pid.equals(getTreeEntryEntityRow(entryProp, i).get("pid"))) {
					bAllowMoveEntryUp = false;
				}
			}
			if (!pid.toString().equals("0") && pid.equals(getTreeEntryEntityRow(entryProp, minRow - 1).getPkValue())) {
				bAllowMoveEntryUp = false;
			}
		}
		return bAllowMoveEntryUp;
	}

	@KSMethod
	public int moveEntryRowDown(String entryKey, int index) {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "moveEntryRowDown")) {
			if (span.isRealtime()) {
				span.addTag("entrykey", entryKey);
				span.addTag("index", String.valueOf(index));
			}
			// A flat entry swaps index with index + 1 and reports step 1. A tree entry instead
			// lifts the next sibling's block above the current node.
			EntryProp entryProp = (EntryProp) getProperty(entryKey);
			// 分录 单级树形分录 同层下级节点
			int swapPostion = index + 1;
			// 取得 上级 需要 交换的 节点
			int switchNextPos = index;
			// 树形分录数据
			boolean currentIsParent = false; // 当前节点是否包含子节点
			boolean nextIsParent = false; // 下级节点是否包含子节点
			// 有需要移动的下级子节点
			int endPoint = index;
			// 单级树分录 节点移动
			if (entryProp instanceof ITreeEntryProp) {
				// 取得 当前子节点数据
				Object pid = getTreeEntryEntityRow(entryProp, index).get("pid");
				// 判断下级节点中是否包含子节点，与需要移动的节点是否在同一层级
				DynamicObject nextRowData = getTreeEntryEntityRow(entryProp, index + 1);
				// currentIsParent is set when the next row has a different pid. nextIsParent is
				// set when the row after that names the next row as its parent.
				if (nextRowData != null) {
					if (!pid.equals(nextRowData.get("pid"))) {
						currentIsParent = true;
					}
					// 下级节点ID
					Object nextId = nextRowData.get("id");
					if (getTreeEntryEntityRow(entryProp, index + 2) != null
							&& nextId.equals(getTreeEntryEntityRow(entryProp, index + 2).get("pid"))) {
						nextIsParent = true;
					}
				}
				// 找到需要移动的同级pos
				DynamicObject nextSwitchPosData = getTreeEntryEntityRow(entryProp, switchNextPos + 1);
				Object currentPid;
				Object thisId;
				// Scans forward for the first row with the same pid, the next sibling, and leaves
				// switchNextPos on it. Example: rows A(0), A1(A), B(0), B1(B), moving 0: row 1 is
				// skipped, and B at 2 matches. currentIsParent is true and B1's pid differs, so
				// B's descendants extend endPoint to 3.
				while (nextSwitchPosData != null) {
					currentPid = nextSwitchPosData.get("pid"); // 当前节点记录的pid
					thisId = nextSwitchPosData.get("id");
					switchNextPos++; // 下级节点的pos
					nextSwitchPosData = getTreeEntryEntityRow(entryProp, switchNextPos + 1);
					if (pid.equals(currentPid)) {
						swapPostion = switchNextPos;
						endPoint = switchNextPos;

						// 交换节点的下级节点存在
						if ((nextIsParent || currentIsParent) && nextSwitchPosData != null) {
							// 如果该节点的下一级节点和父节点相同则可以交换，否则不可以
							if (!currentPid.equals(nextSwitchPosData.get("pid"))) {
								// 更新交换的位置（交换节点的下级子节点，加上交换节点）
								Set<Object> parents = new HashSet<Object>();
								parents.add(thisId);
								endPoint = switchNextPos;
								DynamicObject endPointData = getTreeEntryEntityRow(entryProp, endPoint + 1);
								while (endPointData != null && parents.contains(endPointData.get("pid"))) {
									parents.add(endPointData.get("id"));
									endPoint++;
									endPointData = getTreeEntryEntityRow(entryProp, endPoint + 1);
								}
							}
						}
						break;
					}
				}
			}
			int step = 0;
			// Moving the sibling block switchNextPos..endPoint up to index pushes the current node
			// down by that block's length, which is returned as the step. In the example, from 2,
			// length 2, to 0 gives B, B1, A, A1 and step 2.
			if (entryProp instanceof ITreeEntryProp) {
				if (isTreeEntryRowBatchMove()) {
					moveTreeEntryRow(entryProp, switchNextPos, endPoint - switchNextPos + 1, index);
				} else {
					oldMoveTreeEntryRow(entryKey, switchNextPos, index, endPoint);
				}
				step = endPoint - switchNextPos + 1;
			} else {
				moveEntry(entryKey, index, swapPostion);
				step = step + 1;
			}
			return step;
		}
	}

	@KSMethod
	public void moveEntryRowsDown(String entryKey, int[] rowIndexs) {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "moveEntryRowsDown")) {
			if (span.isRealtime()) {
				span.addTag("entrykey", entryKey);
				span.addTag("rowIndex", "[" + StringUtils.join(rowIndexs, ",") + "]");
			}

			Arrays.sort(rowIndexs);
			if (isAllowMoveEntryDown(entryKey, rowIndexs)) {
				List<Integer> steps = new ArrayList<>(20);
				// Rows are moved from the bottom up, so a move never shifts the indexes of
				// selected rows above it.
				for (int i = rowIndexs.length - 1; i >= 0; i--) {
					int step = moveEntryRowDown(entryKey, rowIndexs[i]);
					steps.add(step);
				}
				BizDataEventArgs e = new BizDataEventArgs();
				e.setIsExecuteRule(true);
				if (e.getIsExecuteRule() && !isInitialized()) {
					AfterMoveEntryEventArgs afterMoveEntryEventArgs = new AfterMoveEntryEventArgs(
							(EntryProp) getProperty(entryKey), rowIndexs, getEntryRowCount(entryKey));
					afterMoveEntryEventArgs.setSteps(steps);
					modelEventProxy.fireAfterMoveEntryDown(afterMoveEntryEventArgs);
				}
			}
		}
	}

	private boolean isAllowMoveEntryDown(String entryKey, int[] rowIndexs) {
		// An empty selection, or one that includes the last row, cannot move down.
		if (rowIndexs.length <= 0) {
			return false;
		}
		int maxRow = Arrays.stream(rowIndexs).max().getAsInt();
		int rowCount = getEntryRowCount(entryKey);
		if (maxRow >= rowCount - 1) {
			return false;
		}
		boolean bAllowMoveEntryDown = true;
		EntryProp entryProp = (EntryProp) getProperty(entryKey);
		// For tree entries, any later row with the same pid as the lowest selected row allows the
		// move. The scan does not stop at the end of that subtree. All selected rows must also
		// share that pid.
		if (entryProp instanceof ITreeEntryProp) {
			bAllowMoveEntryDown = false;
			Object pid = getTreeEntryEntityRow(entryProp, maxRow).get("pid");
			int j = 1;
			while (getTreeEntryEntityRow(entryProp, maxRow + j) != null) {
				if (pid.equals(getTreeEntryEntityRow(entryProp, maxRow + j).get("pid"))) {
					bAllowMoveEntryDown = true;
					break;
				}
				j++;
			}
			for (int i : rowIndexs) {
				if (!pid.equals(getTreeEntryEntityRow(entryProp, i).get("pid"))) {
					bAllowMoveEntryDown = false;
				}
			}
			return bAllowMoveEntryDown;
		}
		return bAllowMoveEntryDown;
	}

	void moveEntry(String entryKey, int from, int to) {
		getRepository().swapEntryRow(entryKey, from, to);
	}

	private void moveTreeEntryRow(EntryProp entryProp, int from, int len, int to) {
		getRepository().moveEntryBlockRows(entryProp, from, len, to);
	}

	/**
	 * Each outer pass carries the row at endPoint up to switchNextPos by adjacent swaps. Repeating
	 * this once per block row rotates the block so that it starts at switchNextPos; j only counts
	 * the passes. Example: index 2, switchNextPos 0, endPoint 3 on A, A1, B, B1 gives B1, A, A1, B
	 * and then B, B1, A, A1.
	 */
	private void oldMoveTreeEntryRow(String entryKey, int index, int switchNextPos, int endPoint) {
		// 移动 树形分录 移动节点 树形 结果层级
		for (int j = endPoint; j >= index; j--) {
			for (int i = endPoint; i > switchNextPos; i--) {
				moveEntry(entryKey, i, i - 1);
			}
		}
	}

	private boolean isTreeEntryRowBatchMove() {
		// The setting is read per tenant on every call. Only a value equal to "true", ignoring
		// case, chooses the block move; a missing value or any other value uses the swap path.
		String tenantId = RequestContext.get().getTenantId();
		String isBatchMove = SystemPropertyUtils.getProptyByTenant("datamodel.treeentry.batchmove", tenantId);
		if ("true".equalsIgnoreCase(isBatchMove)) {
			return true;
		}
		return false;
	}

	public void importEntry(String key, String uploadFile) {
	}

	@KSMethod
	public void setValue(String propName, Object value) {
		// Header fields keep -1 for both indexes. An entry field uses its entry's current row. A
		// sub-entry field also uses the parent entry's current row.
		int row = -1;
		int parentRow = -1;
		IDataEntityProperty prop = getProperty(propName);
		if (prop != null) {
			IDataEntityType pet = prop.getParent();
			if (pet instanceof SubEntryType) {
				row = getEntryCurrentRowIndex(pet.getName());
				parentRow = getEntryCurrentRowIndex(pet.getParent().getName());
			} else if (pet instanceof EntryType) {
				row = getEntryCurrentRowIndex(pet.getName());
			}
		}
		setValue(propName, value, row, parentRow);
	}

	@KSMethod
	public void setValue(String propName, Object value, int rowIndex) {
		// Only a sub-entry field needs a parent row, taken as the parent entry's current row;
		// otherwise -1 is passed.
		int parentRow = -1;
		IDataEntityProperty prop = getProperty(propName);
		if (prop != null) {
			IDataEntityType pet = prop.getParent();
			if (pet instanceof SubEntryType) {
				parentRow = getEntryCurrentRowIndex(pet.getParent().getName());
			}
		}
		setValue(propName, value, rowIndex, parentRow);
	}

	@KSMethod
	public void setValue(String propName, Object value, int rowIndex, int parentRowIndex) {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "setValue", new EntityTraceHint(false))) {
			span.addTag("prop", propName);
			if (span.isRealtime()) {
				span.addTag("value", String.valueOf(value));
				span.addTag("rowIndex", String.valueOf(rowIndex));
				span.addTag("parentRowIndex", String.valueOf(parentRowIndex));
			}

			IDataEntityProperty prop = getProperty(propName);
			// An unknown property name is tagged on the span and then thrown as
			// IllegalArgumentException.
			if (prop == null) {
				IllegalArgumentException e = new IllegalArgumentException(
						String.format(ResManager.loadKDString("属性:%s不存在", "AbstractFormDataModel_7",
								"bos-entity-core", new Object[0]),
								propName));
				span.addLocaleTag("mainEntityType", this.getMainEntityType());
				span.throwException(e);
				throw e;
			}

			// The row object comes from the repository for this field's level, using the given row
			// and parent row.
			DynamicObject currentRowObj = getRepository().getDataEntityByField(prop, rowIndex, parentRowIndex);
			if (currentRowObj == null) {
				throwDataEntityIsNullException(prop, rowIndex, parentRowIndex);
				return;
			}
			if (!isInitialized()) {
				// The listener is removed afterwards only when this call added it, so a listener
				// already registered for the field stays in place.
				PropertyChangeListener listener = registerPropChangeListener(currentRowObj, rowIndex, prop);
				setValuePrivate(prop, currentRowObj, value);
				if (listener != null) {
					currentRowObj.removePropertyChangeListener(listener);
				}
			} else { // 只处理初始化不触发OnPropertyChanged事件
				try {
					// During initialization the event is fired before the write, so handlers see
					// the old value from currentRowObj next to the new one.
					onSetValue = true;
					ChangeData[] changeData = new ChangeData[] {
							new ChangeData(rowIndex, currentRowObj, currentRowObj.get(prop), value) };
					PropertyChangedArgs args = new PropertyChangedArgs(prop, changeData);
					modelEventProxy.fireInitPopertyChanged(args);// 触发初始化属性改变监听
					setValuePrivate(prop, currentRowObj, value);
				} finally {
					onSetValue = false;
				}
			}
		}
	}

	@KSMethod
	public void setValue(IDataEntityProperty prop, DynamicObject dataEntity, Object value) {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "setValue", new EntityTraceHint(false))) {
			if (prop == null) {
				IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString("prop属性不能为空",
						"AbstractFormDataModel_9", "bos-entity-core", new Object[0]));
				span.throwException(e);
				throw e;
			}
			span.addTag("prop", prop.getName());

			if (span.isRealtime()) {
				span.addLocaleTag("dataEntity", dataEntity);
				span.addLocaleTag("value", value);
			}

			if (dataEntity == null) {
				IllegalArgumentException e = new IllegalArgumentException(ResManager.loadKDString("dataEntity属性不能为空",
						"AbstractFormDataModel_10", "bos-entity-core", new Object[0]));
				span.throwException(e);
				throw e;
			}

			if (!isInitialized()) {
				// Entry rows take their index from the 1-based seq field, so seq 3 gives row 2;
				// other levels use 0. The initialization branch reports -1 instead.
				int rowIndex = 0;
				if (prop.getParent() instanceof EntryType) {
					rowIndex = dataEntity.getInt("seq") - 1;
				}
				PropertyChangeListener listener = registerPropChangeListener(dataEntity, rowIndex, prop);
				setValuePrivate(prop, dataEntity, value);
				if (listener != null) {
					dataEntity.removePropertyChangeListener(listener);
				}
			} else { // 只处理初始化不触发OnPropertyChanged事件
				try {
					onSetValue = true;
					ChangeData[] changeData = new ChangeData[] {
							new ChangeData(-1, dataEntity, dataEntity.get(prop), value) };
					PropertyChangedArgs args = new PropertyChangedArgs(prop, changeData);
					modelEventProxy.fireInitPopertyChanged(args);// 触发初始化属性改变监听
					setValuePrivate(prop, dataEntity, value);
				} finally {
					onSetValue = false;
				}
			}
		}
	}

	/**
	 *
	 * @param dataEntity
	 * @param rowIndex
	 * @param prop
	 * @return PropertyChangeListener
	 * @Description 注册ModelPropertyChangeListener
	 */
	private PropertyChangeListener registerPropChangeListener(DynamicObject dataEntity, int rowIndex,
			IDataEntityProperty prop) {
		// Keeps at most one proxy listener per field name on the row object. When one already
		// exists, null is returned so the caller does not remove it.
		boolean exists = false;
		PropertyChangeListener[] listenerArr = dataEntity.getPropertyChangeListeners();
		for (PropertyChangeListener listener : listenerArr) {
			PropertyChangeListener inlistener = listener;
			if (inlistener instanceof PropertyChangeListenerProxy) {
				PropertyChangeListenerProxy propertyChangeListenerProxy = (PropertyChangeListenerProxy) inlistener;
				if (prop.getName().equals(propertyChangeListenerProxy.getPropertyName())) { // 同一个字段只保持一个监听
					exists = true;
					break;
				}
			}
		}
		if (!exists) { // 添加PropertyChangeListener
			// The proxy only forwards changes to this property, and it gives
			// ModelPropertyChangeListener the row index it was created with.
			PropertyChangeListener listener = new PropertyChangeListenerProxy(prop.getName(),
					new ModelPropertyChangeListener(rowIndex));
			dataEntity.addPropertyChangeListener(listener);
			return listener;
		}
		return null;
	}
}
