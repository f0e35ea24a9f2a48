/*
 * Stand-in of the BPM platform's entity model, read from a model file: {"name", "title", "items"}.
 */
package com.actionsoft.bpms.bo.design.model;

import com.alibaba.fastjson.JSONObject;

public class BOModel {

    private final JSONObject json;

    public BOModel(JSONObject json) {
        this.json = json;
    }

    public String getName() {
        return json.getString("name");
    }

    public String getTitle() {
        return json.getString("title");
    }

    /** The field of that column name, or null when the entity has none. */
    public BOItemModel getItem(String name) {
        for (Object item : json.getJSONArray("items")) {
            if (name.equals(((JSONObject) item).getString("name"))) {
                return new BOItemModel((JSONObject) item);
            }
        }
        return null;
    }
}
