/*
 * Stand-in of the BPM platform's event context: the user and the named parameters of a form save.
 */
package com.actionsoft.bpms.bpmn.engine.core.delegate;

import com.actionsoft.bpms.server.UserContext;

import java.util.Map;
import java.util.Objects;

public class ProcessExecutionContext {

    private final UserContext userContext;
    private final Map<String, Object> parameters;

    public ProcessExecutionContext(UserContext userContext, Map<String, Object> parameters) {
        this.userContext = userContext;
        this.parameters = parameters;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public Object getParameter(String name) {
        return parameters.get(name);
    }

    public String getParameterOfString(String name) {
        return Objects.toString(parameters.get(name), null);
    }
}
