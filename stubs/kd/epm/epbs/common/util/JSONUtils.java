// Replacement for the EPM base library's JSON utilities, on fastjson.
package kd.epm.epbs.common.util;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    public static <T> List<T> parseArray(String text, Class<T> type) { return JSON.parseArray(text, type); }
}
