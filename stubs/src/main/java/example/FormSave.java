/*
 * The start: plays the BPM platform's part on a form save, and no more. It builds the saved form's
 * BO and its grid rows with their models, puts them into the event context and calls the plug-in's
 * event class by its name, as the platform does.
 *
 * Arguments: UID USERNAME FORM_ENTITY FORM_JSON [GRID_ENTITY GRID_JSON_ARRAY]
 */
package example;

import com.actionsoft.bpms.bo.design.cache.BOCache;
import com.actionsoft.bpms.bo.engine.BO;
import com.actionsoft.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.actionsoft.bpms.server.UserContext;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormSave {

    public static void main(String[] args) throws Exception {
        BO form = bo(args[2], JSONObject.parseObject(args[3]));
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("$BOID", form.getId());
        parameters.put("$FORMID", args[2]);
        parameters.put("$BONAME", form.getModel().getTitle());
        parameters.put("$FORMDATA", form);
        if (args.length > 5) {
            List<BO> grid = new ArrayList<>();
            for (Object row : JSONArray.parseArray(args[5])) {
                grid.add(bo(args[4], (JSONObject) row));
            }
            parameters.put("$GRIDDATA", grid);
        }
        ProcessExecutionContext context = new ProcessExecutionContext(new UserContext(args[0], args[1]), parameters);
        Object returned = Class.forName("dn.recordFormChanges")
                .getMethod("execute", ProcessExecutionContext.class).invoke(null, context);
        System.out.println("execute returned " + returned);
    }

    private static BO bo(String entity, JSONObject values) {
        BO bo = new BO();
        bo.setModel(BOCache.getInstance().getModelByEntityName(entity));
        bo.setAll(values);
        return bo;
    }
}
