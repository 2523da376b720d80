/*
 * Copies a map into a TreeMap so that iteration follows ascending key order.
 */
package com.eltevan.caiyun.utils;

import java.util.Map;
import java.util.TreeMap;

public class HttpView {

    public static Map<String, String> sortMapByKey(Map<String, String> map) {
        return new TreeMap<String, String>(map);
    }
}
