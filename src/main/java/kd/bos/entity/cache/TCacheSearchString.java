/*
 * Formats values for the fsearchfield column. It reads the field from an algo Row by its full key
 * or from a DynamicObject through the inherited getValue, passes null and empty values through,
 * and cuts longer text to textlength characters.
 */
package kd.bos.entity.cache;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

class TCacheSearchString extends TCacheSortString
{
	private int textlength = 2000; // 与 fsearchfield 列长度一致
	
	public TCacheSearchString(String fieldKey, String fullFieldKey)
	{
		super(fieldKey, fullFieldKey);
	}
	
	@Override
	public Object formatValue(Row row)
	{
		Object val = row.get(this.getFullFieldKey());
		return this.formatSearchValue(val);
	}
	
	@Override
	public Object formatValue(DynamicObject entryRow)
	{
		Object val = getValue(entryRow);
		return this.formatSearchValue(val);
	}
	
	private Object formatSearchValue(Object val)
	{
		if (val == null) {return val;}
		
		String str = val.toString();
		if (StringUtils.isEmpty(str))
			{return str;}
		if (str.length() <= textlength) {return str;}
		
		// A 2500-character value keeps its first 2000 characters; non-string values are converted
		// with toString first.
		return str.substring(0, textlength);
	}
}
