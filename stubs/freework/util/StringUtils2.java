/*
 * Stand-in for the freework library, which no registry serves: only the members this project calls.
 */
package freework.util;

import java.util.Locale;

public abstract class StringUtils2 {

    public static boolean hasText(String text) {
        return null != text && !text.trim().isEmpty();
    }

    /**
     * "itemName" gives "item_name", "UserInfo" gives "user_info"; upper case gives "ITEM_NAME".
     */
    public static String camelCaseToUnderscore(String text, boolean upperCase) {
        StringBuilder buff = new StringBuilder(text.length() + 4);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (0 < i && Character.isUpperCase(c)) {
                buff.append('_');
            }
            buff.append(c);
        }
        String underscored = buff.toString();
        return upperCase ? underscored.toUpperCase(Locale.ROOT) : underscored.toLowerCase(Locale.ROOT);
    }

    private StringUtils2() {
    }
}
