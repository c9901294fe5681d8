/*
 * Integration tests of the producer under the local profile. Each test seeds tables through
 * JdbcTemplate, runs collectAndProcess for one group and waits for the asynchronous outcome. They
 * check that values are imported and the status stamps move, that a pending rename locks its
 * variable and that a NaN value is read as missing. FailedPublicationTest also uses the static
 * helpers.
 */
package cern.nxcals.ds.importer;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.nxcals.ds.importer.producer.DataProducer;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.dao.BatchDAO.Batch;
import cern.nxcals.ds.importer.producer.model.Metadata;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * An empty group list keeps scheduled runs from touching these tables.
 */
@SpringBootTest(properties = "winccoa.producer.group.ids=")
@ActiveProfiles("local")
class ImportJobTest {
    /**
     * Whole minutes, one hour back, so every seeded value, given in minutes after this stamp, lies
     * in the past.
     */
    static final Instant LAST_CHECKED = Instant.now().truncatedTo(ChronoUnit.MINUTES).minus(1, ChronoUnit.HOURS);

    @Autowired
    private DataProducer dataProducer;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private BatchDAO batchDAO;

    @Test
    void importsArchivedValuesAndMovesStamps() {
        createValueTable(jdbc, "arc_one");
        addVariable(jdbc, 1, "var.one", 1, "arc_one", "NEW");
        addVariable(jdbc, 2, "var.two", 1, "arc_one", "REGISTERED_ENTITY");
        // Variable 1 gets values at minutes 8, 28 and 48, and variable 2 at minutes 18 and 38.
        addValues(jdbc, "arc_one", 1, 8, 28, 48);
        addValues(jdbc, "arc_one", 2, 18, 38);

        Instant start = Instant.now();
        dataProducer.collectAndProcess(1);

        await().atMost(30, TimeUnit.SECONDS).untilAsserted(() -> {
            List<Map<String, Object>> rows = jdbc.queryForList("select s.last_checked_utc_stamp, "
                    + "s.last_logged_utc_stamp, v.variable_status, (select sum(no_recs_logged) "
                    + "from audit_nxcals_var_transfers a where a.variable_id = v.variable_id) records "
                    + "from meta_variables v join nxcals_transfer_var_statuses s on s.variable_id = v.variable_id "
                    + "where v.variable_id in (1, 2) order by v.variable_id");
            for (Map<String, Object> row : rows) {
                Instant checked = ((Timestamp) row.get("last_checked_utc_stamp")).toInstant();
                // The stamp must end less than 300 seconds before the run started, which shows it
                // moved on from LAST_CHECKED.
                assertTrue(checked.isAfter(start.minusSeconds(300)), "stamp not moved: " + checked);
                // Stamps move in whole 300-second steps from LAST_CHECKED; for example, 3600
                // seconds later gives 3600 % 300 = 0.
                assertEquals(0, ChronoUnit.SECONDS.between(LAST_CHECKED, checked) % 300);
                // Variable 1 started as NEW and must be registered after the import.
                assertEquals("REGISTERED_ENTITY", row.get("variable_status"));
            }
            // The last logged stamp is the stamp of the variable's latest value.
            assertEquals(stamp(48), rows.get(0).get("last_logged_utc_stamp"));
            assertEquals(stamp(38), rows.get(1).get("last_logged_utc_stamp"));
            // The audit rows must count every record: three for variable 1 and two for variable 2.
            assertEquals(3, ((Number) rows.get(0).get("records")).intValue());
            assertEquals(2, ((Number) rows.get(1).get("records")).intValue());
            // Expects five sessions for group 1 and table arc_one; the five values at minutes 8,
            // 18, 28, 38 and 48 each lie in a different 300-second window from LAST_CHECKED.
            assertEquals(5, jdbc.queryForObject(
                    "select count(*) from audit_sessions where audit_session_type = '1:arc_one'", Integer.class));
        });
    }

    @Test
    void locksRenamedVariable() {
        createValueTable(jdbc, "arc_two");
        addVariable(jdbc, 3, "var.three", 2, "arc_two", "REGISTERED_ENTITY");
        addValues(jdbc, "arc_two", 3, 8);
        // A NEW rename in group 2 should lock variable 3, while the DONE row of group 9 must stay
        // as it is, since only group 2 runs.
        jdbc.update("insert into variable_changes (group_id, old_name, new_name, status) "
                + "values (2, 'var.three', 'var.3', 'NEW')");
        jdbc.update("insert into variable_changes (group_id, old_name, new_name, status) "
                + "values (9, 'var.three', 'var.x', 'DONE')");

        dataProducer.collectAndProcess(2);

        await().atMost(30, TimeUnit.SECONDS).untilAsserted(() -> {
            assertEquals("LOCKED", jdbc.queryForObject(
                    "select status from variable_changes where group_id = 2", String.class));
            assertEquals("Y", jdbc.queryForObject(
                    "select locked from meta_variables where variable_id = 3", String.class));
            assertEquals("DONE", jdbc.queryForObject(
                    "select status from variable_changes where group_id = 9", String.class));
        });
    }

    @Test
    void readsNotANumberAsMissingValue() {
        createValueTable(jdbc, "arc_four");
        addVariable(jdbc, 5, "var.five", 4, "arc_four", "REGISTERED_ENTITY");
        // Stores NaN in the binary_double column for element 50, which addVariable gave variable
        // 5.
        jdbc.update("insert into arc_four (element_id, ts, value_number) values (50, ?, ?)", stamp(3), Double.NaN);

        // Reads the first five minutes after LAST_CHECKED straight from BatchDAO, a window that
        // holds the value at minute 3.
        Batch batch = batchDAO.getBatchFor(new Metadata(4, "arc_four", LAST_CHECKED), LAST_CHECKED,
                LAST_CHECKED.plus(5, ChronoUnit.MINUTES));

        assertNull(batch.getBatchData().getData().iterator().next().getValue());
    }

    static void createValueTable(JdbcTemplate jdbc, String table) {
        jdbc.execute("create table " + table + " (element_id number, ts timestamp, value_number binary_double)");
    }

    static void addVariable(JdbcTemplate jdbc, long id, String name, int groupId, String table, String status) {
        // The element_id is id times 10, the key that addValues uses to tie values to the
        // variable; each variable also gets a status row last checked at LAST_CHECKED.
        jdbc.update("insert into meta_variables (variable_id, variable_name, element_id, data_table_name, "
                + "data_transfer_group_id, variable_status) values (?, ?, ?, ?, ?, ?)",
                id, name, id * 10, table, groupId, status);
        jdbc.update("insert into nxcals_transfer_var_statuses (variable_id, last_checked_utc_stamp) values (?, ?)",
                id, Timestamp.from(LAST_CHECKED));
    }

    /**
     * Adds one value for each given number of minutes after the last checked stamp.
     */
    static void addValues(JdbcTemplate jdbc, String table, long variableId, int... minutes) {
        for (int minute : minutes) {
            // The value is minute / 10.0; for example, minute 28 stores 2.8.
            jdbc.update("insert into " + table + " (element_id, ts, value_number) values (?, ?, ?)",
                    variableId * 10, stamp(minute), minute / 10.0);
        }
    }

    static Timestamp stamp(int minutes) {
        return Timestamp.from(LAST_CHECKED.plus(minutes, ChronoUnit.MINUTES));
    }
}
