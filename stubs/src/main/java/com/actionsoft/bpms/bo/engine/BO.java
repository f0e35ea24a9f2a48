/*
 * Stand-in of the BPM platform's business object: column values by name, and the entity's model.
 */
package com.actionsoft.bpms.bo.engine;

import com.actionsoft.bpms.bo.design.model.BOModel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class BO {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private BOModel model;

    public String getId() {
        return Objects.toString(values.get("ID"), null);
    }

    public void setId(String id) {
        values.put("ID", id);
    }

    public void setBindId(String bindId) {
        values.put("BINDID", bindId);
    }

    /** A BO is new until it has an id. */
    public boolean isNew() {
        return getId() == null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public void setAll(Map<String, Object> map) {
        values.putAll(map);
    }

    public Map<String, Object> asMap() {
        return values;
    }

    public BOModel getModel() {
        return model;
    }

    public void setModel(BOModel model) {
        this.model = model;
    }
}
