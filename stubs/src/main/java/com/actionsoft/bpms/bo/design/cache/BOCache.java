/*
 * Stand-in of the BPM platform's model cache: reads NAME.json from the folder that the setting
 * dn.model.dir (or DN_MODEL_DIR) names, "models" by default, on every call.
 */
package com.actionsoft.bpms.bo.design.cache;

import com.actionsoft.bpms.bo.design.model.BOModel;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BOCache {

    private static final BOCache INSTANCE = new BOCache();

    public static BOCache getInstance() {
        return INSTANCE;
    }

    /** The entity's model, or null when it has no model file. */
    public BOModel getModelByEntityName(String name) {
        String dir = System.getProperty("dn.model.dir", System.getenv().getOrDefault("DN_MODEL_DIR", "models"));
        Path file = Paths.get(dir, name + ".json");
        if (!Files.exists(file)) {
            return null;
        }
        try {
            return new BOModel(JSONObject.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }
}
