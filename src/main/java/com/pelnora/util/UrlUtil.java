/*
 * Turns a query string such as a=1&b into a map; null input gives an empty map.
 */
package com.pelnora.util;

import java.util.HashMap;
import java.util.Map;

public class UrlUtil {

    public static Map<String,String> urlSplit(String url) {
        Map<String,String> map = new HashMap<String,String>();
        if (url == null) {
            return map;
        }
        String[] params = url.split("[&]");
        for (String param : params) {
            String[] p = param.split("[=]");
            // Split drops text after a second =, so a=b=c stores b under a, and a repeated key
            // keeps its last value.
            if(p.length > 1){
                map.put(p[0], p[1]);
            } else if (!p[0].equals("")) {
                map.put(p[0], "");
            }
        }
        return map ;
    }

}
