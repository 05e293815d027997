package kd.bos.dataentity.resource;

/**
 * Localized texts. The text given is the default language's; with arguments it is formatted
 * with them.
 */
public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
