package store.idragon.tool.base;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * 是否为空：null、空串或只含空白字符
     *
     * @param str
     * @return
     */
    public static boolean isBlank(String str) {
        // trim() strips every char up to U+0020, so a string of only tabs or newlines also counts
        // as blank.
        return str == null || str.trim().isEmpty();
    }

    /**
     * 是否不为空
     *
     * @param str
     * @return
     */
    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
