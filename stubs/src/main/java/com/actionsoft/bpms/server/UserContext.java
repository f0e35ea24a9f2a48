/*
 * Stand-in of the BPM platform's user context: the signed-in user's id and name.
 */
package com.actionsoft.bpms.server;

public class UserContext {

    private final String uid;
    private final String userName;

    public UserContext(String uid, String userName) {
        this.uid = uid;
        this.userName = userName;
    }

    public String getUID() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }
}
