/*
 * Stand-in of the BPM platform's process instance: only its id, which becomes a BO's BINDID.
 */
package com.actionsoft.bpms.bpmn.engine.model.run.delegate;

public class ProcessInstance {

    private final String id;

    public ProcessInstance(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
