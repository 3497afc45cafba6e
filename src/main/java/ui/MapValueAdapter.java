package ui;

import com.jgoodies.binding.value.AbstractValueModel;
import com.jgoodies.binding.value.ValueModel;

import java.util.HashMap;
import java.util.Map;

/**
 * The value of one key in the Map held by another value model. Setting a value on a null map
 * first puts a new HashMap into that model; a null or blank value removes the key.
 */
@SuppressWarnings("serial")
public class MapValueAdapter extends AbstractValueModel {
	private final ValueModel mapModel;
	private final Object key;

	public MapValueAdapter(ValueModel mapModel, Object key) {
		this.mapModel = mapModel;
		this.key = key;
	}

	public Object getValue() {
		Map map = (Map) mapModel.getValue();
		return map == null ? null : map.get(key);
	}

	@SuppressWarnings("unchecked")
	public void setValue(Object value) {
		Object old = getValue();
		Map map = (Map) mapModel.getValue();
		if (map == null) {
			map = new HashMap();
			mapModel.setValue(map);
		}
		if (value == null || value.toString().trim().length() == 0)
			map.remove(key);
		else
			map.put(key, value);
		fireValueChange(old, value);
	}
}
