package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

/**
 * A text in several languages, by language code; its value is the text of the current language,
 * or of the default language when that is missing.
 */
public class OrmLocaleValue extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public String getLocaleValue() {
        String value = get(Lang.get().toString());
        return value != null ? value : get(Lang.DEFAULT.toString());
    }
}
