/*
 * Writes field-level change logs for business objects into the BO_EU_DNSYS_OPER_LOG entity.
 * execute takes the saved form BO and any grid rows from the process context and passes each one
 * to record. The record overloads all end in record(uc, BO, remark, conn). It loads the stored row
 * over the given connection, compares each non-system column, turns codes into display text
 * through the field's dropdown data source, and creates one log row under a new BO process
 * instance. The delete helpers log every column before a row is removed, or, for models with a
 * CLOSED field, log a CLOSED=1 update instead.
 */
package dn;

import com.actionsoft.bpms.bo.design.cache.BOCache;
import com.actionsoft.bpms.bo.design.model.BOItemModel;
import com.actionsoft.bpms.bo.design.model.BOModel;
import com.actionsoft.bpms.bo.engine.BO;
import com.actionsoft.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.actionsoft.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.actionsoft.bpms.commons.database.RowMap;
import com.actionsoft.bpms.server.UserContext;
import com.actionsoft.bpms.util.DBSql;
import com.actionsoft.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 通用实体保存记录日志
 */
public class recordFormChanges {

    /**
     * System columns that both diff loops skip, so bookkeeping fields never appear in a log.
     */
    private final static String[] excludesArray = new String[]{"ID", "ORGID", "BINDID", "CREATEDATE", "CREATEUSER", "UPDATEDATE", "UPDATEUSER", "PROCESSDEFID", "ISEND"};

    /**
     * Returns true in every case shown: errors during logging are caught and printed, so the save
     * is never blocked by the log.
     */
    public static boolean execute(ProcessExecutionContext param) {
        UserContext uc = param.getUserContext();

        // 获取动态表单保存的实体
        String bo_id = param.getParameterOfString("$BOID");// BO实体ID
        String bo_def_id = param.getParameterOfString("$FORMID");// 表单Id，即实体名称
        String boname = param.getParameterOfString("$BONAME");// BO实体名称（中文）

        // The main form is logged first, then each grid row; every record(uc, BO, remark) call
        // opens and commits its own connection, so each row gets a separate transaction.
        BO formData = (BO) param.getParameter("$FORMDATA");
        //记录表单数据
        record(uc, formData, "表单保存");


        // The grid value is cast without a check; a ClassCastException or any per-row failure is
        // caught here, and rows logged before the failure stay committed.
        try {
            Object gridData = param.getParameter("$GRIDDATA");//明细数据，为BO值列表List<BO>
            if (gridData != null) {
                List<BO> gridDataList = (List<BO>) gridData;
                for (BO rowData : gridDataList) {
                    record(uc, rowData, "表单保存");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * uc用户信息 BO原始数据 remark备注
     */
    public static void record(UserContext uc,BO formData, String remark) {
        // Skips BOs marked new and BOs without an id, so this path only logs objects that already
        // carry an identity.
        if (formData == null || formData.isNew() || StringUtils.isBlank(formData.getId())){
            return;
        }
        Connection conn = null;
        try {
            // Auto-commit is turned off so the lookups and the log insert done with this
            // connection commit together.
            conn = DBSql.open();
            conn.setAutoCommit(false);
            // The four-argument record catches its own exceptions, so the rollback below only runs
            // when opening the connection, changing auto-commit or committing fails.
            record(uc, formData, remark, conn);
            conn.commit();
        } catch (Exception e) {
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        } finally {
            DBSql.close(conn);
        }
    }


    /**
     * Passing a null connection makes the five-argument version log through record(uc, BO,
     * remark), which manages its own transaction.
     */
    public static void record(UserContext uc, String boName, Map<String, Object> formData, String remark) {
        try {
            record(uc, boName, formData, remark, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * uc用户信息 BOName BO实体定义名称 formData表单数据（需包含ID） remark备注
     */
    public static void record(UserContext uc, String boName, Map<String, Object> formData, String remark, Connection conn) {
        // Needs "ID" plus at least one other column; for example {ID:"a"} has size 1 and is not
        // logged, because there is nothing to compare.
        if (formData == null || formData.isEmpty() || !formData.containsKey("ID") || formData.size() < 2) {
            //没有必要记录
            return;
        }


        if (StringUtils.isBlank(boName)) {
            return;
        }
        // The model is looked up by entity name, and a detached BO is built from the map so the
        // map can go through the same diff as a real form BO.
        BOModel boModel = BOCache.getInstance().getModelByEntityName(boName);

        String ID = formData.get("ID").toString();
        BO bo = new BO();
        bo.setModel(boModel);
        bo.setId(ID);
        bo.setAll(formData);


        try {
            // With no caller connection, the self-committing overload is used; otherwise the log
            // joins the caller's transaction and the caller must commit it.
            if (conn == null) {
                record(uc, bo, remark);
            } else {
                record(uc, bo, remark, conn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * uc用户信息 BO原始数据 remark备注
     */
    public static void record(UserContext uc, BO formData, String remark, Connection conn) {


        try {
            // The map holds the new values; every key is checked against the stored row below.
            Map<String, Object> formDataMap = formData.asMap();

            if (formDataMap == null || formDataMap.isEmpty()) {
                //没有必要记录
                return;
            }
            BOModel boModel = formData.getModel();
            String boName = boModel.getName();
            String boId = formData.getId();

            boolean isCreate = true;
            // The stored row is read through the same connection. A null result counts as a
            // creation, and every non-excluded field is then logged with its new value.
            BO orgBO = SDK.getBOAPI().query(boName).connection(conn).detailById(boId);
            Map<String, Object> orgBOMap = null;
            if (orgBO != null) {
                isCreate = false;
                orgBOMap = orgBO.asMap();
            }

            // Raw values keyed by column name, serialized as JSON for the log.
            Map<String, String> OPER_DESCRIPTION = new HashMap<>();//json存储
            // Display values keyed by field title; two fields that share a title overwrite each
            // other here.
            Map<String, String> OPER_DESCRIPTION_TRANS = new HashMap<>();//字符串拼接(展示)

            for (Map.Entry<String, Object> entry : formDataMap.entrySet()) {
                String colName = entry.getKey();

                //需要排除的参数
                boolean isExclude = false;
                for (String key : excludesArray) {
                    if (key.equals(colName)) {
                        isExclude = true;
                        break;
                    }
                }
                if (isExclude) {
                    continue;
                }
                try {
                    //获取BO字段对象
                    BOItemModel boItemModel = boModel.getItem(colName);
                    if (boItemModel == null) {
                        System.out.println("字段：" + colName + "--查找失败");
                        continue;
                    }
                    System.out.println(boItemModel);

                    //查找下拉数据
                    String sql = null;
                    // The component setting JSON decides whether a code-to-text lookup exists;
                    // without a dataSource, sql stays null and raw values are logged.
                    String componentSetting = boItemModel.getComponentSetting();
                    if (StringUtils.isNotBlank(componentSetting)) {
                        JSONObject jsonObject = JSONObject.parseObject(componentSetting);
                        if (jsonObject.containsKey("dataSource")) {
                            JSONObject dataSource = jsonObject.getJSONObject("dataSource");
                            if (dataSource.getString("type").equals("SQL") && StringUtils.isNotBlank(dataSource.getString("sqlget")) && !dataSource.getString("sqlget").equals("null")) {
                                // Wraps the configured select and concatenates the sqlshow column
                                // for rows whose sqlget value appears in the comma list bound to
                                // the placeholder. For example, a value of "1,3" yields the
                                // display texts of items 1 and 3 joined by commas (MySQL
                                // GROUP_CONCAT and FIND_IN_SET).
                                sql = "select GROUP_CONCAT(" + dataSource.getString("sqlshow") + ") as showti from (" + dataSource.getString("sqlselect") + ") t where find_in_set(" + dataSource.getString("sqlget") + ",?)>0 ";

                                // Queries that contain "@" expressions are evaluated through the
                                // rule API with the current user before use.
                                if (sql.contains("@")) {
                                    sql = SDK.getRuleAPI().executeAtScript(sql, uc);
                                }
                                System.out.println("sql：" + sql);
                            } else if (dataSource.getString("type").equals("KEYDICT")) {
                                // Dictionary fields look up Chinese names in the key-value item
                                // table, matching ITEMNO against the stored code list.
                                sql = "select GROUP_CONCAT(CNNAME) as showti from bo_act_dict_kv_item where DICTKEY='" + dataSource.getString("keydict") + "' and find_in_set(ITEMNO,?)>0 ";
                            }

                        }
                    }


                    // Null becomes an empty string, so the lookup below is skipped and the log
                    // shows an empty value.
                    String NEWVALUE = Objects.toString(entry.getValue(), "");
                    String NEWDISPLAYVALUE = null;
                    if (StringUtils.isNotBlank(sql) && StringUtils.isNotBlank(NEWVALUE)) {
                        NEWDISPLAYVALUE = DBSql.getString(conn, sql, new Object[]{NEWVALUE});
                    }

                    String colTitle = boItemModel.getTitle();

                    // For an update where the stored row lacks this column, the branch below does
                    // nothing, so that field is not logged.
                    if (isCreate || !orgBOMap.containsKey(colName)) {
                        //新增
                        if (isCreate) {
                            NEWVALUE = ObjectEqualsOptimized.formatForDisplay(NEWVALUE);
                            NEWDISPLAYVALUE = ObjectEqualsOptimized.formatForDisplay(NEWDISPLAYVALUE);

                            OPER_DESCRIPTION.put(colName, NEWVALUE);
                            OPER_DESCRIPTION_TRANS.put(colTitle, StringUtils.isBlank(NEWDISPLAYVALUE) ? NEWVALUE : NEWDISPLAYVALUE);
                        }

                    } else {
                        //更新
                        //不相等才记录
                        if (!ObjectEqualsOptimized.objectEquals(orgBOMap.get(colName), entry.getValue())) {
                            // Only runs when objectEquals finds the stored and new raw objects
                            // different; unchanged fields produce no entry.
                            String OLDVALUE = Objects.toString(orgBOMap.get(colName), "");
                            String OLDDISPLAYVALUE = null;
                            if (StringUtils.isNotBlank(sql) && StringUtils.isNotBlank(OLDVALUE)) {
                                OLDDISPLAYVALUE = DBSql.getString(conn, sql, new Object[]{OLDVALUE});
                            }
                            OLDVALUE = ObjectEqualsOptimized.formatForDisplay(OLDVALUE);
                            OLDDISPLAYVALUE = ObjectEqualsOptimized.formatForDisplay(OLDDISPLAYVALUE);
                            NEWVALUE = ObjectEqualsOptimized.formatForDisplay(NEWVALUE);
                            NEWDISPLAYVALUE = ObjectEqualsOptimized.formatForDisplay(NEWDISPLAYVALUE);
                            OPER_DESCRIPTION.put(colName, OLDVALUE + "→" + NEWVALUE);
                            // Display text is preferred and formatted raw values are the fallback.
                            // For example, stored "1" and new "2" with lookups "A" and "B" give
                            // title → "A→B", while the JSON map keeps column → "1→2".
                            OPER_DESCRIPTION_TRANS.put(colTitle, (StringUtils.isBlank(OLDDISPLAYVALUE) ? OLDVALUE : OLDDISPLAYVALUE) + "→" + (StringUtils.isBlank(NEWDISPLAYVALUE) ? NEWVALUE : NEWDISPLAYVALUE));
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // A log row is written only if at least one field produced an entry; an update with no
            // differences leaves no trace.
            if (!OPER_DESCRIPTION.isEmpty()) {
                //写入日志


                ProcessInstance boProcessInstance = SDK.getProcessAPI().createBOProcessInstance("obj_f096df04847f4d3bbafa06dcb102b8b8", uc.getUID(), "操作日志数据-" + boName + "：" + boId);
                // The log BO is bound to the process instance created on the line above, which
                // also carries a title made from the entity name and id.
                BO logBO = new BO();
                logBO.setBindId(boProcessInstance.getId());
                logBO.set("USERID", uc.getUID());
                logBO.set("USERNAME", uc.getUserName());
                logBO.set("OPER_TIME", DateUtil.getCurrentDateTime());
                // "800" is used when no stored row was found and "802" otherwise.
                logBO.set("OPER_TYPE_ID", isCreate ? "800" : "802");
                logBO.set("OPER_OBJECT_ID", boId);
                logBO.set("OPER_OBJECT_BO", boName);
                logBO.set("OPER_OBJECT_BOTITLE", boModel.getTitle());
                logBO.set("OPER_DESCRIPTION", JSONObject.toJSONString(OPER_DESCRIPTION));

                // Produces "title：value|title：value"; the order follows HashMap iteration, so it
                // is not stable between runs.
                String trans = OPER_DESCRIPTION_TRANS.entrySet().stream()
                        .map(entry -> entry.getKey() + "：" + entry.getValue())
                        .collect(Collectors.joining("|"));
                logBO.set("OPER_DESCRIPTION_TRANS", trans);

                logBO.set("REMARK", remark);
                // Inserted through the passed connection, so it commits or rolls back with the
                // caller's transaction.
                SDK.getBOAPI().create("BO_EU_DNSYS_OPER_LOG", logBO, boProcessInstance, uc, conn);
            }


        } catch (Exception e) {
            //不影响业务
            e.printStackTrace();
        }
    }


    /**
     * 删除前根据BINDID记录
     *
     * @param uc     uc用户信息
     * @param boName BO实体定义名称
     */
    public static void deleteByBindidBeforeRecord(UserContext uc, String boName, String BINDID, String remark, Connection conn) {
        // The id query is given no connection, so it does not see rows the caller's uncommitted
        // transaction has added; each id found is then logged on its own.
        List<RowMap> boIdList = DBSql.getMaps("select ID FROM " + boName + " where BINDID=?", new Object[]{BINDID});
        for (RowMap boId : boIdList) {
            deleteBeforeRecord(uc, boName, boId.getString("ID"), remark, conn);
        }
    }

    /**
     * 删除前记录
     *
     * @param uc     uc用户信息
     * @param boName BO实体定义名称
     */
    public static void deleteBeforeRecord(UserContext uc, String boName, String boId, String remark, Connection conn) {
        // A blank remark defaults to the delete label.
        if (StringUtils.isBlank(remark)) {
            remark = "删除";
        }
        BOModel boModel = BOCache.getInstance().getModelByEntityName(boName);

        // 动态实体模型取字段
        BOItemModel CLOSED = boModel.getItem("CLOSED");
        // Soft-delete models are logged as an update that sets CLOSED to 1 with a fixed remark.
        // Through record's diff, an entry only appears if the stored CLOSED is not already equal
        // to 1.
        if (CLOSED != null && CLOSED.getName().equals("CLOSED")) {
            //    标记删除,修改数据
            Map<String, Object> updateParams = new HashMap<>();
            updateParams.put("CLOSED", 1);
            updateParams.put("ID", boId);
            record(uc, boName, updateParams, "注销", conn);
            return;
        }


        // Reads the row that is about to be deleted, so the log keeps a snapshot of its values.
        BO orgBO = SDK.getBOAPI().query(boName).connection(conn).detailById(boId);
        if (orgBO == null) {
            return;
        }

        Map<String, Object> orgBOMap = orgBO.asMap();

        Map<String, String> OPER_DESCRIPTION = new HashMap<>();//json存储
        Map<String, String> OPER_DESCRIPTION_TRANS = new HashMap<>();//字符串拼接(展示)

        // Same column filtering and dropdown lookup as record, but applied to the stored values,
        // and without comparing old and new.
        for (Map.Entry<String, Object> entry : orgBOMap.entrySet()) {
            String colName = entry.getKey();

            //需要排除的参数
            boolean isExclude = false;
            for (String key : excludesArray) {
                if (key.equals(colName)) {
                    isExclude = true;
                    break;
                }
            }
            if (isExclude) {
                continue;
            }
            try {
                //获取BO字段对象
                BOItemModel boItemModel = boModel.getItem(colName);
                if (boItemModel == null) {
                    System.out.println("字段：" + colName + "--查找失败");
                    continue;
                }
                System.out.println(boItemModel);

                //查找下拉数据
                String sql = null;
                String componentSetting = boItemModel.getComponentSetting();
                if (StringUtils.isNotBlank(componentSetting)) {
                    JSONObject jsonObject = JSONObject.parseObject(componentSetting);
                    if (jsonObject.containsKey("dataSource")) {
                        JSONObject dataSource = jsonObject.getJSONObject("dataSource");
                        if (dataSource.getString("type").equals("SQL") && StringUtils.isNotBlank(dataSource.getString("sqlget")) && !dataSource.getString("sqlget").equals("null")) {
                            sql = "select GROUP_CONCAT(" + dataSource.getString("sqlshow") + ") as showti from (" + dataSource.getString("sqlselect") + ") t where find_in_set(" + dataSource.getString("sqlget") + ",?)>0 ";

                            if (sql.contains("@")) {
                                sql = SDK.getRuleAPI().executeAtScript(sql, uc);
                            }
                            System.out.println("sql：" + sql);
                        } else if (dataSource.getString("type").equals("KEYDICT")) {
                            sql = "select GROUP_CONCAT(CNNAME) as showti from bo_act_dict_kv_item where DICTKEY='" + dataSource.getString("keydict") + "' and find_in_set(ITEMNO,?)>0 ";
                        }

                    }
                }


                String NEWVALUE = Objects.toString(entry.getValue(), "");
                String NEWDISPLAYVALUE = null;
                if (StringUtils.isNotBlank(sql) && StringUtils.isNotBlank(NEWVALUE)) {
                    NEWDISPLAYVALUE = DBSql.getString(conn, sql, new Object[]{NEWVALUE});
                }

                String colTitle = boItemModel.getTitle();
                // Each field is logged as its current value alone, with no old→new arrow.
                NEWVALUE = ObjectEqualsOptimized.formatForDisplay(NEWVALUE);
                NEWDISPLAYVALUE = ObjectEqualsOptimized.formatForDisplay(NEWDISPLAYVALUE);

                OPER_DESCRIPTION.put(colName, NEWVALUE);
                OPER_DESCRIPTION_TRANS.put(colTitle, StringUtils.isBlank(NEWDISPLAYVALUE) ? NEWVALUE : NEWDISPLAYVALUE);


            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        //写入日志
        ProcessInstance boProcessInstance = SDK.getProcessAPI().createBOProcessInstance("obj_f096df04847f4d3bbafa06dcb102b8b8", uc.getUID(), "操作日志数据-" + boName + "：" + boId);
        BO logBO = new BO();
        logBO.setBindId(boProcessInstance.getId());
        logBO.set("USERID", uc.getUID());
        logBO.set("USERNAME", uc.getUserName());
        logBO.set("OPER_TIME", DateUtil.getCurrentDateTime());
        // Delete entries carry type "801", next to the 800 and 802 used by record.
        logBO.set("OPER_TYPE_ID", "801");
        logBO.set("OPER_OBJECT_ID", boId);
        logBO.set("OPER_OBJECT_BO", boName);
        logBO.set("OPER_OBJECT_BOTITLE", boModel.getTitle());
        logBO.set("OPER_DESCRIPTION", JSONObject.toJSONString(OPER_DESCRIPTION));

        String trans = OPER_DESCRIPTION_TRANS.entrySet().stream()
                .map(entry -> entry.getKey() + "：" + entry.getValue())
                .collect(Collectors.joining("|"));
        logBO.set("OPER_DESCRIPTION_TRANS", trans);

        logBO.set("REMARK", remark);
        SDK.getBOAPI().create("BO_EU_DNSYS_OPER_LOG", logBO, boProcessInstance, uc, conn);


    }


}
