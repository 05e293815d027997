/*
 * Defines a column used to sort or search cached entry rows, and a factory that builds one from a
 * field key. The factory resolves the key to a property path, joins each property's qualified name
 * into a full key, and picks the implementation from the last property's type. Implementations
 * supply the column name, database type and sort direction, and format values read from an algo
 * Row or a DynamicObject.
 */
package kd.bos.entity.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.formula.MemberVarParser;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;

/**
 * 实体排序字段定义
 */
interface TCacheSortField
{
	public String getFieldKey();
	
	/**
	 * 获取完整字段名称，分录字段带分录名前缀，以.分隔
	 * @return
	 */
	public String getFullFieldKey();
	
	/**
	 * 设置排序列序号
	 * @param seq
	 */
	public void setSeq(int seq);

	public int getSeq();

	/**
	 * 设置排序方式，asc，desc
	 * @param order
	 */
	public void setOrder(String order);

	public String getOrder();

	public String getAlias();

	/**
	 * 建表字段名称
	 * @return
	 */
	public String getFieldName();
	
	/**
	 * 数据库建表字段类型
	 * @return
	 */
	public int getDBType();
	
	/**
	 * 格式化字段值
	 * @param row
	 * @return
	 */
	public Object formatValue(Row row);
	/**
	 * 格式化字段值
	 * @param entryRow
	 * @return
	 */
	public Object formatValue(DynamicObject entryRow);
	
	static TCacheSortField create(MainEntityType mainEntityType, String sortFieldKey)
	{
		return TCacheSortField.create(mainEntityType, sortFieldKey, false);
	}
	
	static TCacheSortField create(MainEntityType mainEntityType, String sortFieldKey, boolean isSearchField)
	{
		List<DynamicProperty> list = MemberVarParser.findPropertys(mainEntityType, sortFieldKey, true);
		List<String> fullKeys = new ArrayList<>(list.size());
		for (DynamicProperty property : list)
		{
			IDataEntityType pt = property.getParent();
			if (pt instanceof SubEntryType)
			{
				// Each property contributes its name prefixed by its owners, and the pieces are
				// then joined with dots. A field qty in entry items adds items.qty, and under a
				// subentry sub of items it adds items.sub.qty.
				fullKeys.add(pt.getParent().getName() + "." + pt.getName() + "." + property.getName());
			}
			else if (pt instanceof EntryType)
			{
				fullKeys.add(pt.getName() + "." + property.getName());
			}
			else
			{
				fullKeys.add(property.getName());
			}
		}
		String fullPropName = StringUtils.join(fullKeys.toArray(new String[0]), ".");
		
		// The last property in the path decides the value type; an empty path makes list.get(-1)
		// throw IndexOutOfBoundsException.
		IDataEntityProperty prop = list.get(list.size() - 1);
		if (prop instanceof DecimalProp)
		{
			return new TCacheSortDecimal(sortFieldKey, fullPropName);
		}
		else if (prop instanceof DateTimeProp)
		{
			return new TCacheSortDate(sortFieldKey, fullPropName);
		}

		// The decimal and date-time checks come first, so isSearchField only chooses between the
		// search and sort string types.
		if (isSearchField)
		{
			return new TCacheSearchString(sortFieldKey, fullPropName);
		}
		else
		{
			return new TCacheSortString(sortFieldKey, fullPropName);
		}
	}
}
