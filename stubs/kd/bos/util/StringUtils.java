// Stand-in for the host platform's string utilities.
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    public static boolean isNotEmpty(String s) { return !isEmpty(s); }

    public static boolean isNumeric(String s) { return isNotEmpty(s) && s.chars().allMatch(Character::isDigit); }
}
