/*
 * Stand-in of the BPM platform's result row: column label to value, in the query's order.
 */
package com.actionsoft.bpms.commons.database;

import java.util.LinkedHashMap;
import java.util.Objects;

public class RowMap extends LinkedHashMap<String, Object> {

    public String getString(String name) {
        return Objects.toString(get(name), null);
    }
}
