/*
 * Resolves reference fields (single basedata, multi-basedata and referenced bills) from a
 * user-typed number or a primary key, loads the matching object, and writes it into the model.
 * Key/row entry points find the owning entity with getRepository().getDataEntityByField(). The
 * isShowApproved overloads build the default F7 filter list with FilterUtil. The filter-list
 * overloads do the work: they fire the before-set event on modelEventProxy, merge its filters,
 * query with loadReferenceDataBatch and call setValue. Every traced method opens an EntityTracer
 * span and adds tags only when the span is realtime. modelEventProxy is dereferenced without a
 * null check, so subclasses must assign it before any of these methods or listener registrations
 * run.
 */
package kd.bos.entity.datamodel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.plugin.manager.IPluginManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.helper.RefBillDataSearchHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.beanutils.ConvertUtils;

@SdkPublic
public abstract class AbstractFormDataModel implements IDataModel, IRefrencedataProvider {
	/**
	 * Passed unchanged to both FilterUtil filter builders below.
	 */
	private String				appId;

	/**
	 * Package-private value handed to FilterUtil as the permission item when the default F7
	 * filters are built.
	 */
	String						permissionItem				= "47156aff000000ac";

	/**
	 * 数据模型事件代理
	 */
	protected ModelEventProxy	modelEventProxy;

	/**
	 * Returns without touching the model when the field is neither basedata nor a referenced bill.
	 * When both lookups return a property, the basedata filter builder is the one used.
	 */
	@KSMethod
	public void setItemValueByNumber(String key, String number, int row, int parentRowIndex, boolean isShowApproved) {

		try (EntityTraceSpan span =
				EntityTracer.create("datamodel", "setItemValueByNumber", new EntityTraceHint(false))) {
			if (span.isRealtime()) {
				span.addTag("key", key);
				span.addTag("number", number);
				span.addTag("row", String.valueOf(row));
				span.addTag("parentRowIndex", String.valueOf(parentRowIndex));
				span.addTag("isShowApproved", String.valueOf(isShowApproved));
			}

			IDataEntityProperty property = this.getProperty(key);
			BasedataProp basedataProp = getBasedataProp(property);
			RefBillProp refBillProp = getRefBillProp(property);

			if (basedataProp == null && refBillProp == null) {
				return;
			}

			// row and parentRowIndex pick which entry row (and which parent row for nested
			// entries) owns the field value.
			DynamicObject entity = this.getRepository().getDataEntityByField(property, row, parentRowIndex);
			if (basedataProp != null) {
				setItemValueByNumber(property, entity, number,
						FilterUtil.buildBaseDataF7QFilters(basedataProp, this, appId, basedataProp.getBaseEntityId(),
								new ArrayList<QFilter>(), permissionItem, isShowApproved));
			} else if (refBillProp != null) {
				setItemValueByNumber(property, entity, number,
						FilterUtil.buildRefBillF7QFilters(refBillProp, this, appId, refBillProp.getBillEntityId(),
								new ArrayList<QFilter>(), permissionItem, isShowApproved));
			}
		}
	}

	/**
	 * Unlike the isShowApproved variant, this overload does no field-type check before resolving
	 * the entity. The caller's qFilters list is passed on and gets appended to further down.
	 */
	@KSMethod
	public void setItemValueByNumber(String key, String number, int row, int parentRowIndex, List<QFilter> qFilters) {
		try (EntityTraceSpan span =
				EntityTracer.create("datamodel", "setItemValueByNumber", new EntityTraceHint(false))) {
			if (span.isRealtime()) {
				span.addTag("key", key);
				span.addTag("number", number);
				span.addTag("row", String.valueOf(row));
				span.addTag("parentRowIndex", String.valueOf(parentRowIndex));
				span.addTag("qFilters", String.valueOf(qFilters));
			}

			IDataEntityProperty property = this.getProperty(key);
			DynamicObject entity = this.getRepository().getDataEntityByField(property, row, parentRowIndex);
			setItemValueByNumber(property, entity, number, qFilters);
		}
	}

	/**
	 * Defaults isShowApproved to true.
	 */
	public void setItemValueByNumber(IDataEntityProperty property, DynamicObject dataEntity, String number) {
		setItemValueByNumber(property, dataEntity, number, true);
	}

	public void setItemValueByNumber(IDataEntityProperty property, DynamicObject dataEntity, String number,
			boolean isShowApproved) {
		try (EntityTraceSpan span =
				EntityTracer.create("datamodel", "setItemValueByNumber", new EntityTraceHint(false))) {
			if (span.isRealtime()) {
				span.addTag("prop", property == null ? "null" : property.getName());
				span.addTag("dataEntity", dataEntity == null ? "null" : dataEntity.getDataEntityType().getName());
				span.addTag("number", number);
				span.addTag("isShowApproved", String.valueOf(isShowApproved));
			}

			BasedataProp basedataProp = getBasedataProp(property);
			RefBillProp refBillProp = getRefBillProp(property);

			if (basedataProp == null && refBillProp == null) {
				return;
			}

			if (basedataProp != null) {
				setItemValueByNumber(property, dataEntity, number,
						FilterUtil.buildBaseDataF7QFilters(basedataProp, this, appId, basedataProp.getBaseEntityId(),
								new ArrayList<QFilter>(), permissionItem, isShowApproved));
			} else if (refBillProp != null) {
				setItemValueByNumber(property, dataEntity, number,
						FilterUtil.buildRefBillF7QFilters(refBillProp, this, appId, refBillProp.getBillEntityId(),
								new ArrayList<QFilter>(), permissionItem, isShowApproved));
			}
		}
	}

	/**
	 * Core lookup by number. qFilters is mutated in place: event filters and the number or
	 * search-key filters are added to the caller's list, so a reused list keeps growing.
	 */
	public void setItemValueByNumber(IDataEntityProperty property, DynamicObject dataEntity, String number,
			List<QFilter> qFilters) {
		try (EntityTraceSpan span =
				EntityTracer.create("datamodel", "setItemValueByNumber", new EntityTraceHint(false))) {
			if (span.isRealtime()) {
				span.addTag("prop", property == null ? "null" : property.getName());
				span.addTag("dataEntity", dataEntity == null ? "null" : dataEntity.getDataEntityType().getName());
				span.addTag("number", number);
				span.addTag("qFilters", "qFilters");
			}

			// A blank number clears the field. This happens before the reference-type check, so
			// setValue(null) runs even for a field that is not basedata or refbill.
			if (StringUtils.isBlank(number)) {
				setValue(property, dataEntity, null);
				return;
			}

			BasedataProp basedataProp = getBasedataProp(property);
			RefBillProp refBillProp = getRefBillProp(property);

			if (basedataProp == null && refBillProp == null) {
				return;
			}

			// Listeners may add filters, or set a search key and search args that replace matching
			// by number alone. Their filters are merged into qFilters before the type-specific
			// filters are added.
			BeforeSetItemValueEventArgs e = new BeforeSetItemValueEventArgs(property, dataEntity, number);
			modelEventProxy.fireBeforeSetItemValueByNumber(e);
			qFilters.addAll(e.getQFilters());

			// Referenced-bill branch. It runs only when the property resolves to a RefBillProp and
			// not to a BasedataProp.
			if (basedataProp == null) {
				if (refBillProp != null) {
					BillEntityType billEntityType = (BillEntityType) refBillProp.getComplexType(dataEntity);
					// With a search key and args, a row matches when its search-key value is in
					// the args or its bill number equals the number. For example, key "code", args
					// ["X1"] and number "B001" match either condition.
					if (StringUtils.isNotBlank(e.getSearchKey()) && e.getSearchArgs() != null) {
						QFilter searchKeyFilter = new QFilter(e.getSearchKey(), "in", e.getSearchArgs());
						if (StringUtils.isNotBlank(billEntityType.getBillNo())) {
							qFilters.add(searchKeyFilter.or(new QFilter(billEntityType.getBillNo(), "=", number)));
						} else {
							qFilters.add(searchKeyFilter);
						}
					} else {
						if (StringUtils.isNotBlank(billEntityType.getBillNo())) {
							qFilters.add(new QFilter(billEntityType.getBillNo(), "=", number));
						}
					}
					// This step runs only when the bill type declares a bill-number field. It is
					// checked against the bill's table fields, and the display name (or the
					// property name when there is none) is passed for reporting.
					if (StringUtils.isNotBlank(billEntityType.getBillNo())) {
						String refBillDisplayName =
								refBillProp.getDisplayName() == null ? refBillProp.getName()
										: refBillProp.getDisplayName().toString();
						RefBillDataSearchHelper.checkRefBillIsExistTableFields(billEntityType, refBillDisplayName,
								billEntityType.getBillNo());
					}

					// If no filter exists at all, nothing is queried and the field is cleared.
					Map<Object, DynamicObject> billData = null;
					if (!qFilters.isEmpty()) {
						billData = loadReferenceDataBatch(billEntityType, qFilters);
					}
					if (billData != null && billData.size() > 0) {
						// Only the first value of the returned map is stored, even when several
						// bills match.
						this.setValue(refBillProp, dataEntity, billData.values().iterator().next());
					} else {
						this.setValue(refBillProp, dataEntity, null);
					}
				}
				return;
			} else if (property instanceof BasedataProp) {
				BasedataEntityType basedataEntityType = (BasedataEntityType) basedataProp.getComplexType(dataEntity);
				// If no basedata type can be resolved for this entity, the method returns and the
				// current value is kept.
				if (basedataEntityType == null) {
					return;
				}

				if (StringUtils.isNotBlank(e.getSearchKey()) && e.getSearchArgs() != null) {
					QFilter searchKeyFilter = new QFilter(e.getSearchKey(), "in", e.getSearchArgs());
					if (StringUtils.isNotBlank(basedataEntityType.getSearchNumberKey())) {
						qFilters.add(searchKeyFilter
								.or(new QFilter(basedataEntityType.getSearchNumberKey(), "=", number)));
					} else {
						qFilters.add(searchKeyFilter);
					}
				} else {
					if (StringUtils.isNotBlank(basedataEntityType.getSearchNumberKey())) {
						qFilters.add(new QFilter(basedataEntityType.getSearchNumberKey(), "=", number));
					}
				}

				// Unlike the bill branch, an empty filter list here leaves the existing value
				// untouched instead of clearing it.
				if (qFilters.isEmpty()) {
					return;
				}

				// For ItemClassProp the target type is resolved per data entity with
				// getComplexType. Other basedata props use their declared dynamic complex type.
				Map<Object, DynamicObject> basedata = loadReferenceDataBatch(
						basedataProp instanceof ItemClassProp
								? (DynamicObjectType) ((ItemClassProp) basedataProp).getComplexType(dataEntity)
								: basedataProp.getDynamicComplexPropertyType(),
						qFilters);
				if (basedata.size() > 0) {
					this.setValue(basedataProp, dataEntity, basedata.values().iterator().next());
				} else {
					this.setValue(basedataProp, dataEntity, null);
				}
				return;
			} else if (property instanceof MulBasedataProp) {
				BasedataEntityType basedataEntityType =
						(BasedataEntityType) basedataProp.getDynamicComplexPropertyType();
				// Several numbers may be given at once, separated by comma, ASCII semicolon or
				// full-width semicolon. For example, "A01,A02;A03" becomes ["A01","A02","A03"],
				// and the list is matched with an "in" filter.
				String[] numberArr = number.split(",|;|；");
				if (StringUtils.isNotBlank(e.getSearchKey()) && e.getSearchArgs() != null) {
					QFilter searchKeyFilter = new QFilter(e.getSearchKey(), "in", e.getSearchArgs());
					if (StringUtils.isNotBlank(basedataEntityType.getSearchNumberKey())) {
						qFilters.add(
								searchKeyFilter.or(new QFilter(basedataEntityType.getSearchNumberKey(), "in", numberArr)));
					} else {
						qFilters.add(searchKeyFilter);
					}
				} else {
					if (StringUtils.isNotBlank(basedataEntityType.getSearchNumberKey())) {
						qFilters.add(new QFilter(basedataEntityType.getSearchNumberKey(), "in", numberArr));
					}
				}

				// With no filters, the multi-basedata value is left unchanged.
				if (!qFilters.isEmpty()) {
					Map<Object, DynamicObject> basedata = loadReferenceDataBatch(basedataEntityType, qFilters);

					// Results are reordered to follow the input order. Ordering uses the event's
					// search key and args when given, and otherwise the search-number key and the
					// split numbers.
					String searchKey = StringUtils.isNotBlank(e.getSearchKey()) ? e.getSearchKey()
							: basedataEntityType.getSearchNumberKey();
					numberArr = e.getSearchArgs() != null ? e.getSearchArgs() : numberArr;

					Map<Object, DynamicObject> sortBaseData =
							sortBaseDataBySelectionOrder(basedata, basedataEntityType, numberArr, searchKey);
					this.setValue(property, dataEntity, sortBaseData);
				}
			} else {
				// A BasedataProp result whose property is neither BasedataProp nor MulBasedataProp
				// is ignored.
				return;
			}
		}
	}

	/**
	 * 服务端不支持该api！！
	 * 
	 * @param key
	 * @param numbers
	 * @param startRow
	 * @KSMethod bill_number:编码
	 * @KSMethod_param key:String:属性标识
	 * @KSMethod_param numbers:String[]:编码
	 * @KSMethod_param startRow:int:开始行
	 *                服务控件事件不支持该方法！！！！
	 */

	@KSMethod
	public void setItemValueByNumbers(String key, String[] numbers, int startRow) {
		throw new KDBizException("not implements!!!");
	}

	/**
	 * @param key
	 * @param number
	 * @KSMethod bill_number:编码
	 * @KSMethod_param key:String:属性标识
	 * @KSMethod_param number:String:编码
	 */
	public void setItemValueByNumber(String key, String number) {
		// Delegates with row -1.
		setItemValueByNumber(key, number, -1);
	}
	
	/**
	 * Uses -1 for both row and parentRowIndex.
	 */
	public void setItemValueByID(String key, Object id) {
		setItemValueByID(key, id, -1, -1);
	}

	@KSMethod
	public void setItemValueByID(String key, Object id, int row) {
		setItemValueByID(key, id, row, -1);
	}

	@KSMethod
	public void setItemValueByID(String key, Object id, int row, List<QFilter> qFilters) {
		setItemValueByID(key, id, row, -1, qFilters);
	}

	/**
	 * Same reference-type gate as the by-number variant. No entity is resolved for other field
	 * types.
	 */
	@KSMethod
	public void setItemValueByID(String key, Object id, int row, int parentRowIndex) {

		try (EntityTraceSpan span = EntityTracer.create("datamodel", "setItemValueByID", new EntityTraceHint(false))) {
			if (span.isRealtime()) {
				span.addTag("key", key);
				span.addTag("id", String.valueOf(id));
				span.addTag("row", String.valueOf(row));
				span.addTag("parentRowIndex", String.valueOf(parentRowIndex));
			}

			IDataEntityProperty property = this.getProperty(key);
			BasedataProp basedataProp = getBasedataProp(property);
			RefBillProp refBillProp = getRefBillProp(property);

			if (basedataProp == null && refBillProp == null) {
				return;
			}

			DynamicObject entity = this.getRepository().getDataEntityByField(property, row, parentRowIndex);
			setItemValueByID(property, entity, id);
		}
	}

	/**
	 * The caller's qFilters list is forwarded and later has the primary-key filter appended to it.
	 */
	@KSMethod
	public void setItemValueByID(String key, Object id, int row, int parentRowIndex, List<QFilter> qFilters) {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "setItemValueByID", new EntityTraceHint(false))) {
			if (span.isRealtime()) {
				span.addTag("key", key);
				span.addTag("id", String.valueOf(id));
				span.addTag("row", String.valueOf(row));
				span.addTag("parentRowIndex", String.valueOf(parentRowIndex));
				span.addTag("qFilters", String.valueOf(qFilters));
			}

			IDataEntityProperty property = this.getProperty(key);
			DynamicObject entity = this.getRepository().getDataEntityByField(property, row, parentRowIndex);
			setItemValueByID(property, entity, id, qFilters);
		}
	}

	/**
	 * Defaults isShowApproved to true.
	 */
	public void setItemValueByID(IDataEntityProperty property, DynamicObject dataEntity, Object id) {
		setItemValueByID(property, dataEntity, id, true);
	}

	public void setItemValueByID(IDataEntityProperty property, DynamicObject dataEntity, Object id,
			boolean isShowApproved) {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "setItemValueByID", new EntityTraceHint(false))) {
			if (span.isRealtime()) {
				span.addTag("prop", property == null ? "null" : property.getName());
				span.addTag("dataEntity", dataEntity == null ? "null" : dataEntity.getDataEntityType().getName());
				span.addTag("id", String.valueOf(id));
				span.addTag("isShowApproved", String.valueOf(isShowApproved));
			}

			BasedataProp basedataProp = getBasedataProp(property);
			RefBillProp refBillProp = getRefBillProp(property);

			if (basedataProp == null && refBillProp == null) {
				return;
			}

			if (basedataProp != null) {
				setItemValueByID(property, dataEntity, id,
						FilterUtil.buildBaseDataF7QFilters(basedataProp, this, appId, basedataProp.getBaseEntityId(),
								new ArrayList<QFilter>(), permissionItem, isShowApproved));
			} else if (refBillProp != null) {
				setItemValueByID(property, dataEntity, id,
						FilterUtil.buildRefBillF7QFilters(refBillProp, this, appId, refBillProp.getBillEntityId(),
								new ArrayList<QFilter>(), permissionItem, isShowApproved));
			}
		}
	}

	/**
	 * Core lookup by primary key. As with the by-number path, qFilters is mutated in place.
	 */
	public void setItemValueByID(IDataEntityProperty property, DynamicObject dataEntity, Object id,
			List<QFilter> qFilters) {
		try (EntityTraceSpan span = EntityTracer.create("datamodel", "setItemValueByID", new EntityTraceHint(false))) {
			if (span.isRealtime()) {
				span.addTag("prop", property == null ? "null" : property.getName());
				span.addTag("dataEntity", dataEntity == null ? "null" : dataEntity.getDataEntityType().getName());
				span.addTag("id", String.valueOf(id));
				span.addTag("qFilters", String.valueOf(qFilters));
			}

			// A null id returns without changing the field. A blank number, by contrast, clears
			// it.
			if (id == null) {
				return;
			}

			BasedataProp basedataProp = getBasedataProp(property);
			RefBillProp refBillProp = getRefBillProp(property);

			if (basedataProp == null && refBillProp == null) {
				return;
			}

			// The same before-set-by-number event is fired, with the id as its value, so listeners
			// can add filters here too.
			BeforeSetItemValueEventArgs e = new BeforeSetItemValueEventArgs(property, dataEntity, id);
			modelEventProxy.fireBeforeSetItemValueByNumber(e);
			qFilters.addAll(e.getQFilters());

			if (basedataProp != null) {
				Object newid = id;
				if (property instanceof BasedataProp) {
					DynamicObjectType dt = (DynamicObjectType) basedataProp.getComplexType(dataEntity);
					if (dt == null) {
						return;
					}
					// The id is converted to the key's declared type when its class differs. For
					// example, the String "100" against a Long key becomes 100L.
					if (dt.getPrimaryKey() != null && id.getClass() != dt.getPrimaryKey().getPropertyType()) {
						newid = ConvertUtils.convert(id, dt.getPrimaryKey().getPropertyType());
					}
					Map<Object, DynamicObject> basedata = null;
					// Without filters, the object is loaded directly by primary key. Otherwise an
					// equality filter on the key is added so that the permission and event filters
					// still apply.
					if (qFilters.isEmpty()) {
						basedata = loadReferenceDataBatch(dt, new Object[] { newid });
					} else {
						qFilters.add(new QFilter(dt.getPrimaryKey().getName(), "=", newid));
						basedata = loadReferenceDataBatch(dt, qFilters);
					}
					if (basedata.size() > 0) {
						this.setValue(basedataProp, dataEntity, basedata.values().iterator().next());
					} else {
						this.setValue(basedataProp, dataEntity, null);
					}
				} else if (property instanceof MulBasedataProp) {
					BasedataEntityType basedataEntityType =
							(BasedataEntityType) basedataProp.getDynamicComplexPropertyType();
					// Several ids may be passed as one comma-separated value. For example, "1,2"
					// becomes ["1","2"].
					Object[] ids = id.toString().split(",");
					Object[] newIds = new Object[ids.length];
					// Split results are always Strings, so conversion happens whenever the key
					// type is not String. For example, ["1","2"] against a Long key becomes
					// [1L,2L].
					if (basedataEntityType.getPrimaryKey() != null
							&& ids[0].getClass() != basedataEntityType.getPrimaryKey().getPropertyType()) {
						for (int i = 0; i < newIds.length; i++) {
							newIds[i] = ConvertUtils.convert(ids[i], basedataEntityType.getPrimaryKey().getPropertyType());
						}
					} else {
						newIds = ids;
					}

					Map<Object, DynamicObject> basedata = null;
					if (qFilters.isEmpty()) {
						basedata = loadReferenceDataBatch(basedataEntityType, newIds);
					} else {
						// With filters present, an "in" filter on the primary key restricts the
						// filtered query to the requested ids.
						qFilters.add(new QFilter(basedataEntityType.getPrimaryKey().getName(), "in", newIds));
						basedata = loadReferenceDataBatch(basedataEntityType, qFilters);
					}
					if (basedata.size() > 0) {
						// The whole result map is stored as the multi-value.
						this.setValue(property, dataEntity, basedata);
					} else {
						this.setValue(property, dataEntity, null);
					}
				}
			} else if (refBillProp != null) {
				// Bill references get the same key-type conversion and the same choice between
				// loading by key and loading by filter as single basedata.
				Object newid = id;
				DynamicObjectType dt = (DynamicObjectType) refBillProp.getComplexType(dataEntity);
				if (dt.getPrimaryKey() != null && id.getClass() != dt.getPrimaryKey().getPropertyType()) {
					newid = ConvertUtils.convert(id, dt.getPrimaryKey().getPropertyType());
				}

				Map<Object, DynamicObject> billData = null;
				if (qFilters.isEmpty()) {
					billData = loadReferenceDataBatch(dt, new Object[] { newid });
				} else {
					qFilters.add(new QFilter(dt.getPrimaryKey().getName(), "=", newid));
					billData = loadReferenceDataBatch(dt, qFilters);
				}
				if (billData.size() > 0) {
					this.setValue(refBillProp, dataEntity, billData.values().iterator().next());
				} else {
					this.setValue(refBillProp, dataEntity, null);
				}
			}
		}
	}

	/**
	 * Registration is forwarded to modelEventProxy, which then dispatches events such as
	 * fireBeforeSetItemValueByNumber to these listeners.
	 */
	public void addDataModelListener(IDataModelListener l) {
		modelEventProxy.addDataModelListener(l);
	}

	public void addDataModelChangeListener(IDataModelChangeListener l) {
		modelEventProxy.addDataModelChangeListener(l);
	}

	public void addPluginManager(IPluginManager manager) {
		modelEventProxy.addPluginManager(manager);
	}

	/**
	 * Returns a constant and reads no stored setting.
	 */
	public String getCurrUserSetting(String key) {
		return "";
	}

	/**
	 * Stores nothing and always reports false.
	 */
	public boolean setCurrUserSetting(long userID, String key, String setting) {
		return false;
	}

	/**
	 * Always returns null.
	 */
	public Map<String, Object> getOrgbyYzjorgId(String yzjorgId) {
		return null;
	}

	/**
	 * Always returns null, whatever org is passed.
	 */
	public <T> Map<String, Object> getCompanyfromOrg(T org) {
		return null;
	}

}
