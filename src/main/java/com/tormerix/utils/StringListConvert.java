package com.tormerix.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A list of names (key owners' package names) as one comma-separated text and back. */
public class StringListConvert {
    public static String ListToString(List<Object> list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            sb.append(sb.length() == 0 ? "" : ",").append(o);
        }
        return sb.toString();
    }

    public static List<Object> StringToList(String s) {
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList((Object[]) s.split(",")));
    }
}
