package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

/**
 * A language; its text is the language code, such as "zh_CN".
 */
public final class Lang {
    /**
     * The language of the platform's own texts, used when the request names none.
     */
    public static final Lang DEFAULT = new Lang(Locale.SIMPLIFIED_CHINESE);

    private final Locale locale;

    public Lang(Locale locale) {
        this.locale = locale;
    }

    /**
     * The language of the current request, or the default one.
     */
    public static Lang get() {
        RequestContext context = RequestContext.get();
        return context == null ? DEFAULT : context.getLang();
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        return locale.toString();
    }
}
