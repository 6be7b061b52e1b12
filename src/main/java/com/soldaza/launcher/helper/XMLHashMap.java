/*
 * Converts a string map into a list of key/value entry objects for JAXB to write. The no-argument
 * constructor gives JAXB an empty list to fill when reading.
 */
package com.soldaza.launcher.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JAXB form of one language's texts in book.xml, a list of key/value entries.
 */
public class XMLHashMap {

    public List<MyHashMapEntryType> entry = new ArrayList<MyHashMapEntryType>();

    public XMLHashMap() {
    }

    public XMLHashMap(HashMap<String, String> map) {
        // Entries follow the HashMap's iteration order, which is unspecified, so the written order
        // can differ from the order in which the keys were put.
        for (Map.Entry<String, String> e : map.entrySet()) {
            MyHashMapEntryType type = new MyHashMapEntryType();
            type.key = e.getKey();
            type.value = e.getValue();
            entry.add(type);
        }
    }

    public static class MyHashMapEntryType {
        public String key;
        public String value;
    }
}
