/*
 * Stand-in of the BPM platform's SDK entry: the BO, process and rule calls the plug-in makes,
 * doing the BO work on MariaDB through DBSql. With a caller's connection nothing is committed here.
 */
package com.actionsoft.sdk.local;

import com.actionsoft.bpms.bo.design.cache.BOCache;
import com.actionsoft.bpms.bo.engine.BO;
import com.actionsoft.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.actionsoft.bpms.commons.database.RowMap;
import com.actionsoft.bpms.server.UserContext;
import com.actionsoft.bpms.util.DBSql;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SDK {

    public static BOAPI getBOAPI() {
        return new BOAPI();
    }

    public static ProcessAPI getProcessAPI() {
        return new ProcessAPI();
    }

    public static RuleAPI getRuleAPI() {
        return new RuleAPI();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static class BOAPI {

        public BOQuery query(String boName) {
            return new BOQuery(boName);
        }

        /** Inserts the BO's values as a new row of the entity, bound to the process instance. */
        public void create(String boName, BO bo, ProcessInstance processInstance, UserContext uc, Connection conn) {
            bo.setId(newId());
            bo.setBindId(processInstance.getId());
            bo.set("CREATEUSER", uc.getUID());
            bo.set("CREATEDATE", new Timestamp(System.currentTimeMillis()));
            Map<String, Object> values = bo.asMap();
            DBSql.run(conn, "insert into " + boName + " (" + String.join(",", values.keySet()) + ") values ("
                    + String.join(",", Collections.nCopies(values.size(), "?")) + ")", values.values().toArray());
        }
    }

    public static class BOQuery {

        private final String boName;
        private Connection conn;

        BOQuery(String boName) {
            this.boName = boName;
        }

        public BOQuery connection(Connection conn) {
            this.conn = conn;
            return this;
        }

        /** The stored row as a BO with the entity's model, or null when there is none. */
        public BO detailById(String id) {
            List<RowMap> rows = DBSql.run(conn, "select * from " + boName + " where ID=?", new Object[]{id});
            if (rows.isEmpty()) {
                return null;
            }
            BO bo = new BO();
            bo.setAll(rows.get(0));
            bo.setModel(BOCache.getInstance().getModelByEntityName(boName));
            return bo;
        }
    }

    public static class ProcessAPI {

        /** A new instance for the BO process; the stand-in keeps no process records. */
        public ProcessInstance createBOProcessInstance(String processDefId, String uid, String title) {
            return new ProcessInstance(newId());
        }
    }

    public static class RuleAPI {

        /** Evaluates the @uid expression of the text with the user's id. */
        public String executeAtScript(String text, UserContext uc) {
            return text.replace("@uid", uc.getUID());
        }
    }
}
