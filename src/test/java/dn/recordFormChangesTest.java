/*
 * Integration tests of recordFormChanges against a live database. Each test rebuilds an entity
 * table and its JSON model file, seeds rows, calls one recording entry point, then reads
 * BO_EU_DNSYS_OPER_LOG back and checks each row it expects. The model folder is a temporary
 * directory, set once before all tests through dn.model.dir. BOCache rereads that folder on every
 * call, so model files written later by a test are seen. Each test uses its own table name, so log
 * rows, filtered by OPER_OBJECT_BO, do not mix between tests. The last test checks
 * ObjectEqualsOptimized on its own.
 */
package dn;

import com.actionsoft.bpms.bo.design.cache.BOCache;
import com.actionsoft.bpms.bo.engine.BO;
import com.actionsoft.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.actionsoft.bpms.commons.database.RowMap;
import com.actionsoft.bpms.server.UserContext;
import com.actionsoft.bpms.util.DBSql;
import com.alibaba.fastjson.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class recordFormChangesTest {

    /**
     * assertLog expects every log row to carry this user's id and name.
     */
    private static final UserContext UC = new UserContext("u1", "张三");
    private static Path models;

    @BeforeClass
    public static void models() throws Exception {
        models = Files.createTempDirectory("models");
        // Must run before any BOCache lookup, because BOCache reads this property to find model
        // files.
        System.setProperty("dn.model.dir", models.toString());
    }

    /** A fresh entity table (ID, BINDID and the columns given), its model file, and no log rows. */
    private static void entity(String name, String columns, String items) throws Exception {
        // The table is dropped and recreated so its column order is exactly ID, BINDID, then the
        // given columns, which the positional insert() relies on.
        DBSql.run(null, "drop table if exists " + name, new Object[0]);
        DBSql.run(null, "create table " + name + " (ID varchar(36) primary key, BINDID varchar(36), " + columns + ")", new Object[0]);
        // Clears only this entity's earlier log rows, the same filter that logs() reads by.
        DBSql.run(null, "delete from BO_EU_DNSYS_OPER_LOG where OPER_OBJECT_BO=?", new Object[]{name});
        // The model's items list decides which columns have a title for the logs, because
        // BOModel.getItem searches it by name.
        Files.write(models.resolve(name + ".json"), ("{\"name\":\"" + name + "\",\"title\":\"T\",\"items\":[" + items + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private static void insert(String name, Object... values) {
        // Values are positional with no column list, so they run ID, BINDID, then the entity's
        // columns: insert("BO_EU_T_FORM", "f1", "b", "a", 1.5) stores ID f1, BINDID b, NAME a, QTY
        // 1.5.
        DBSql.run(null, "insert into " + name + " values (" + String.join(",", Collections.nCopies(values.length, "?")) + ")", values);
    }

    private static List<RowMap> logs(String name) {
        // The ordering fixes list positions, so in the form test index 0 is f1, 1 is g1 and 2 is
        // g2.
        return DBSql.getMaps("select * from BO_EU_DNSYS_OPER_LOG where OPER_OBJECT_BO=? order by OPER_OBJECT_ID, OPER_TYPE_ID", new Object[]{name});
    }

    /**
     * Pairs alternate name and value, so an odd count throws on the missing last value; the model
     * is null if the entity has no model file.
     */
    private static BO bo(String name, Object... pairs) {
        BO bo = new BO();
        bo.setModel(BOCache.getInstance().getModelByEntityName(name));
        for (int i = 0; i < pairs.length; i += 2) {
            bo.set((String) pairs[i], pairs[i + 1]);
        }
        return bo;
    }

    /** Checks a log row; descriptions are compared as JSON and as sets of title：value parts, whose order is free. */
    private static void assertLog(RowMap log, String type, String id, String description, String trans, String remark) {
        // Compares five fields as one list so that a failure shows all of them together.
        assertEquals(Arrays.asList(type, id, remark, "u1", "张三"), Arrays.asList(log.getString("OPER_TYPE_ID"),
                log.getString("OPER_OBJECT_ID"), log.getString("REMARK"), log.getString("USERID"), log.getString("USERNAME")));
        // Comparing parsed objects ignores key order, so {"NAME":..,"QTY":..} matches either
        // order.
        assertEquals(JSONObject.parseObject(description), JSONObject.parseObject(log.getString("OPER_DESCRIPTION")));
        // Splitting on | into sets makes "名称：a|数量：4" equal to "数量：4|名称：a"; repeated parts
        // collapse.
        assertEquals(new HashSet<>(Arrays.asList(trans.split("\\|"))),
                new HashSet<>(Arrays.asList(log.getString("OPER_DESCRIPTION_TRANS").split("\\|"))));
        // Only checks that BINDID is present, not its value.
        assertNotNull(log.getString("BINDID"));
    }

    private static final String NAME_ITEM = "{\"name\":\"NAME\",\"title\":\"名称\"}";
    private static final String QTY_ITEM = "{\"name\":\"QTY\",\"title\":\"数量\"}";

    @Test
    public void formSaveLogsFormAndEachGridRow() throws Exception {
        // Form and grid rows share one table here, so logs() returns all three rows together.
        entity("BO_EU_T_FORM", "NAME varchar(20), QTY decimal(10,2)", NAME_ITEM + "," + QTY_ITEM);
        insert("BO_EU_T_FORM", "f1", "b", "a", 1.5);
        insert("BO_EU_T_FORM", "g1", "b", "x", 2);
        Map<String, Object> parameters = new HashMap<>();
        // QTY is decimal(10,2), so 1.5 is read back as 1.50; against "2.50" the expected text is
        // 1.5→2.5 with trailing zeros dropped. NAME a is unchanged and expected absent.
        parameters.put("$FORMDATA", bo("BO_EU_T_FORM", "ID", "f1", "NAME", "a", "QTY", "2.50"));
        // g1 stored 2 and sent "2.00" are numerically equal, so only NAME is expected. g2 has no
        // stored row and is expected as type 800 with plain values.
        parameters.put("$GRIDDATA", Arrays.asList(bo("BO_EU_T_FORM", "ID", "g1", "NAME", "y", "QTY", "2.00"),
                bo("BO_EU_T_FORM", "ID", "g2", "NAME", "z")));
        assertTrue(recordFormChanges.execute(new ProcessExecutionContext(UC, parameters)));
        List<RowMap> logs = logs("BO_EU_T_FORM");
        assertEquals(3, logs.size());
        assertLog(logs.get(0), "802", "f1", "{\"QTY\":\"1.5→2.5\"}", "数量：1.5→2.5", "表单保存");
        assertLog(logs.get(1), "802", "g1", "{\"NAME\":\"x→y\"}", "名称：x→y", "表单保存");
        assertLog(logs.get(2), "800", "g2", "{\"NAME\":\"z\"}", "名称：z", "表单保存");
    }

    @Test
    public void recordBoLogsChangedFieldsOnly() throws Exception {
        entity("BO_EU_T_BO", "NAME varchar(20), QTY int", NAME_ITEM + "," + QTY_ITEM);
        insert("BO_EU_T_BO", "r1", "b", "a", 3);
        // BINDID "other" differs from the stored b but has no model item, and int 3 equals "3.0",
        // so only NAME is expected.
        recordFormChanges.record(UC, bo("BO_EU_T_BO", "ID", "r1", "BINDID", "other", "NAME", "b", "QTY", "3.0"), "改");
        assertLog(logs("BO_EU_T_BO").get(0), "802", "r1", "{\"NAME\":\"a→b\"}", "名称：a→b", "改");
    }

    @Test
    public void recordMapJoinsCallersTransaction() throws Exception {
        entity("BO_EU_T_MAP", "NAME varchar(20)", NAME_ITEM);
        insert("BO_EU_T_MAP", "m1", "b", "a");
        Map<String, Object> map = new HashMap<>();
        map.put("ID", "m1");
        map.put("NAME", "c");
        Connection conn = DBSql.open();
        // Without this, the first log insert would commit on its own and the rollback could not
        // remove it.
        conn.setAutoCommit(false);
        recordFormChanges.record(UC, "BO_EU_T_MAP", map, "map", conn);
        conn.rollback();
        // logs() reads on a separate connection, so it sees only committed rows.
        assertTrue(logs("BO_EU_T_MAP").isEmpty());
        recordFormChanges.record(UC, "BO_EU_T_MAP", map, "map", conn);
        conn.commit();
        DBSql.close(conn);
        assertLog(logs("BO_EU_T_MAP").get(0), "802", "m1", "{\"NAME\":\"a→c\"}", "名称：a→c", "map");
    }

    @Test
    public void deleteBeforeRecordLogsEveryStoredValue() throws Exception {
        entity("BO_EU_T_DEL", "NAME varchar(20), QTY decimal(10,2)", NAME_ITEM + "," + QTY_ITEM);
        insert("BO_EU_T_DEL", "d1", "b", "a", 4);
        Connection conn = DBSql.open();
        // A blank remark is expected to become the remark asserted below; ID and BINDID have no
        // items, so only NAME and QTY are expected, with 4.00 shown as 4.
        recordFormChanges.deleteBeforeRecord(UC, "BO_EU_T_DEL", "d1", " ", conn);
        // An id with no stored row is expected to log nothing, which the count of 1 checks.
        recordFormChanges.deleteBeforeRecord(UC, "BO_EU_T_DEL", "gone", " ", conn);
        DBSql.close(conn);
        assertEquals(1, logs("BO_EU_T_DEL").size());
        assertLog(logs("BO_EU_T_DEL").get(0), "801", "d1", "{\"NAME\":\"a\",\"QTY\":\"4\"}", "名称：a|数量：4", "删除");
    }

    @Test
    public void deleteByBindidLogsEachRowOfTheBindid() throws Exception {
        entity("BO_EU_T_BIND", "NAME varchar(20)", NAME_ITEM);
        insert("BO_EU_T_BIND", "k1", "b1", "a");
        insert("BO_EU_T_BIND", "k2", "b1", "c");
        insert("BO_EU_T_BIND", "k3", "b2", "e");
        // A null connection is passed; only k1 and k2, the rows with BINDID b1, are expected in
        // the log, and k3 of b2 is not.
        recordFormChanges.deleteByBindidBeforeRecord(UC, "BO_EU_T_BIND", "b1", "清空", null);
        List<RowMap> logs = logs("BO_EU_T_BIND");
        assertEquals(2, logs.size());
        assertLog(logs.get(0), "801", "k1", "{\"NAME\":\"a\"}", "名称：a", "清空");
        assertLog(logs.get(1), "801", "k2", "{\"NAME\":\"c\"}", "名称：c", "清空");
    }

    @Test
    public void deleteBeforeRecordOfClosableModelLogsClosing() throws Exception {
        entity("BO_EU_T_CLOSE", "NAME varchar(20), CLOSED int", NAME_ITEM + ",{\"name\":\"CLOSED\",\"title\":\"注销\"}");
        insert("BO_EU_T_CLOSE", "c1", "b", "a", 0);
        insert("BO_EU_T_CLOSE", "c2", "b", "a", 1);
        Connection conn = DBSql.open();
        // Because the model has a CLOSED item, deleting c1 (CLOSED 0) is expected to log a type
        // 802 change 0→1, with the item's title as remark instead of the remark given.
        recordFormChanges.deleteBeforeRecord(UC, "BO_EU_T_CLOSE", "c1", "删除", conn);
        // c2 is already 1, so the count of 1 expects nothing for it.
        recordFormChanges.deleteBeforeRecord(UC, "BO_EU_T_CLOSE", "c2", "删除", conn);
        DBSql.close(conn);
        List<RowMap> logs = logs("BO_EU_T_CLOSE");
        assertEquals(1, logs.size());
        assertLog(logs.get(0), "802", "c1", "{\"CLOSED\":\"0→1\"}", "注销：0→1", "注销");
    }

    @Test
    public void nothingIsLoggedWithoutChangeOrIdentity() throws Exception {
        entity("BO_EU_T_SAME", "NAME varchar(20), QTY decimal(10,2), DAY datetime, NOTE varchar(20)",
                NAME_ITEM + "," + QTY_ITEM + ",{\"name\":\"DAY\",\"title\":\"日\"},{\"name\":\"NOTE\",\"title\":\"注\"}");
        insert("BO_EU_T_SAME", "s1", "b", "a", 1, "2026-01-02 03:04:05", null);
        // Every field matches as a person reads it: 1 against "1", the datetime against its text,
        // and null NOTE against "".
        recordFormChanges.record(UC, bo("BO_EU_T_SAME", "ID", "s1", "NAME", "a", "QTY", "1", "DAY", "2026-01-02 03:04:05", "NOTE", ""), "r");
        // A BO with no ID is expected to log nothing.
        recordFormChanges.record(UC, bo("BO_EU_T_SAME", "NAME", "new"), "r");
        // An id with no stored row and no other field is also expected to log nothing.
        recordFormChanges.record(UC, "BO_EU_T_SAME", Collections.singletonMap("ID", "s2"), "r");
        assertTrue(logs("BO_EU_T_SAME").isEmpty());
    }

    @Test
    public void codesAreShownAsTextThroughSqlAndDictionaryDataSources() throws Exception {
        // Delete before insert, so reruns do not duplicate the dictionary pairs for t.color.
        DBSql.run(null, "delete from bo_act_dict_kv_item where DICTKEY='t.color'", new Object[0]);
        DBSql.run(null, "insert into bo_act_dict_kv_item values ('t1','t.color','R','红'),('t2','t.color','G','绿')", new Object[0]);
        entity("BO_EU_T_CODE", "OWNER varchar(20), COLOR varchar(20)",
                "{\"name\":\"OWNER\",\"title\":\"人\",\"componentSetting\":{\"dataSource\":{\"type\":\"SQL\","
                        + "\"sqlselect\":\"select ID K, concat(NAME,'@uid') V from BO_EU_T_CODE_USER\",\"sqlget\":\"K\",\"sqlshow\":\"V\"}}},"
                        + "{\"name\":\"COLOR\",\"title\":\"色\",\"componentSetting\":{\"dataSource\":{\"type\":\"KEYDICT\",\"keydict\":\"t.color\"}}}");
        // Created after the model file but before the record call, which is when the OWNER lookup
        // query runs.
        DBSql.run(null, "create or replace table BO_EU_T_CODE_USER (ID varchar(9), NAME varchar(9))", new Object[0]);
        insert("BO_EU_T_CODE_USER", "1", "甲");
        insert("BO_EU_T_CODE_USER", "2", "乙");
        insert("BO_EU_T_CODE", "x1", "b", "1", "R");
        recordFormChanges.record(UC, bo("BO_EU_T_CODE", "ID", "x1", "OWNER", "1,2", "COLOR", "G"), "r");
        // The description keeps the raw codes. The text maps each comma-separated code through the
        // query's V column, with @uid replaced by u1, and maps COLOR through the dictionary.
        assertLog(logs("BO_EU_T_CODE").get(0), "802", "x1", "{\"OWNER\":\"1→1,2\",\"COLOR\":\"R→G\"}", "人：甲u1→甲u1,乙u1|色：红→绿", "r");
    }

    @Test
    public void valuesCompareAndDisplayAsAPersonReadsThem() {
        // Both sides are blank, since null becomes "".
        assertTrue(ObjectEqualsOptimized.objectEquals(null, " "));
        assertTrue(ObjectEqualsOptimized.objectEquals(1, new java.math.BigDecimal("1.00")));
        assertTrue(ObjectEqualsOptimized.objectEquals("1", 1L));
        // The Timestamp's text ends in .0, so it is not a number; formatForDisplay drops that .0
        // and the display texts match.
        assertTrue(ObjectEqualsOptimized.objectEquals(java.sql.Timestamp.valueOf("2026-01-02 03:04:05"), "2026-01-02 03:04:05"));
        // "" is blank but "0" is not, and "" fails number parsing, so the display texts "" and "0"
        // are compared.
        assertFalse(ObjectEqualsOptimized.objectEquals(null, "0"));
        assertFalse(ObjectEqualsOptimized.objectEquals("1", "1.5"));
        assertFalse(ObjectEqualsOptimized.objectEquals("a", "A"));
        assertNull(ObjectEqualsOptimized.formatForDisplay(null));
        // "10" has no fraction and is left as is; a .5 fraction on a timestamp is kept; "a.0"
        // matches neither pattern and is unchanged.
        assertEquals(Arrays.asList("12.5", "3", "10", "2026-01-02 03:04:05", "2026-01-02 03:04:05.5", "a.0"),
                Arrays.asList(ObjectEqualsOptimized.formatForDisplay("12.50"), ObjectEqualsOptimized.formatForDisplay("3.00"),
                        ObjectEqualsOptimized.formatForDisplay("10"), ObjectEqualsOptimized.formatForDisplay("2026-01-02 03:04:05.0"),
                        ObjectEqualsOptimized.formatForDisplay("2026-01-02 03:04:05.5"), ObjectEqualsOptimized.formatForDisplay("a.0")));
    }
}
