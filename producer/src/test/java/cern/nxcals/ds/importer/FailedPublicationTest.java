/*
 * Checks that a record the publisher refuses locks its metadata. Variable 4 has no name, so
 * publishing group 3 fails, and the status row must then hold the refusal message while both
 * stamps stay put. A second run over the same group must send nothing and leave the row as it was.
 */
package cern.nxcals.ds.importer;

import static cern.nxcals.ds.importer.ImportJobTest.LAST_CHECKED;
import static cern.nxcals.ds.importer.ImportJobTest.addValues;
import static cern.nxcals.ds.importer.ImportJobTest.addVariable;
import static cern.nxcals.ds.importer.ImportJobTest.createValueTable;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.nxcals.ds.importer.consumer.PublisherStatsCollector;
import cern.nxcals.ds.importer.producer.DataProducer;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * The empty group list keeps scheduled runs out of the test, and DB_CLOSE_DELAY=-1 keeps the
 * in-memory database open while no connection uses it.
 */
@SpringBootTest(properties = {"winccoa.producer.group.ids=",
        "spring.datasource.url=jdbc:oracle-on-h2:mem:failed;DB_CLOSE_DELAY=-1"})
@ActiveProfiles("nxcals-testbed")
class FailedPublicationTest {

    @Autowired
    private DataProducer dataProducer;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private MeterRegistry registry;

    @Test
    void locksMetadataOfRefusedRecord() throws InterruptedException {
        createValueTable(jdbc, "arc_three");
        addVariable(jdbc, 4, null, 3, "arc_three", "REGISTERED_ENTITY");
        addValues(jdbc, "arc_three", 4, 2);

        dataProducer.collectAndProcess(3);

        String query = "select last_checked_utc_stamp, last_logged_utc_stamp, locked_due "
                + "from nxcals_transfer_var_statuses where variable_id = 4";
        // Publication runs asynchronously, so the test waits up to 30 seconds for the lock.
        await().atMost(30, TimeUnit.SECONDS).until(() -> jdbc.queryForMap(query).get("locked_due") != null);
        Map<String, Object> status = jdbc.queryForMap(query);
        // The null name shows up in the message.
        assertTrue(((String) status.get("locked_due")).startsWith("Cannot send data for null at "));
        // The failed batch leaves the stamp at LAST_CHECKED, as addVariable set it.
        assertEquals(Timestamp.from(LAST_CHECKED), status.get("last_checked_utc_stamp"));
        assertNull(status.get("last_logged_utc_stamp"));

        Counter sent = registry.find(PublisherStatsCollector.WINCCOA_CONSUMER_METRIC).tag("records", "send").counter();
        assertNotNull(sent);
        double sentBefore = sent.count();
        dataProducer.collectAndProcess(3);
        // Gives any asynchronous send time to happen before the counter is read.
        Thread.sleep(2000);
        assertEquals(sentBefore, sent.count());
        assertEquals(status, jdbc.queryForMap(query));
    }
}
