/*
 * Stand-in of the BPM platform's field model: {"name", "title", "componentSetting"} of a model file.
 */
package com.actionsoft.bpms.bo.design.model;

import com.alibaba.fastjson.JSONObject;

public class BOItemModel {

    private final JSONObject json;

    BOItemModel(JSONObject json) {
        this.json = json;
    }

    public String getName() {
        return json.getString("name");
    }

    public String getTitle() {
        return json.getString("title");
    }

    /** The field's component setting as JSON text, whether the file holds it as text or as an object. */
    public String getComponentSetting() {
        return json.getString("componentSetting");
    }
}
