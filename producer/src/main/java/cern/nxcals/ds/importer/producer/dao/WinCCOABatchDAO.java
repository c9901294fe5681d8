/*
 * Reads one batch of numeric samples for a metadata's transfer group from that metadata's data
 * table, over the window after `from` up to and including `to`, and wraps it in a Batch with a
 * generated id and a publication time. A data-access failure does not throw; it yields an empty
 * batch carrying the cause and PublicationTime.NONE. After a batch is handled, updateBatchInfo
 * writes back in one transaction each variable's latest logged stamp, the move of NEW variables to
 * REGISTERED_ENTITY, and one audit session with per-variable audit rows. The row mapper and id
 * counter are static, so all instances share them.
 */
package cern.nxcals.ds.importer.producer.dao;

import avro.shaded.com.google.common.collect.ImmutableMap;

import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Slf4j
public class WinCCOABatchDAO implements BatchDAO {

    /**
     * Holds no state, so one instance serves every query.
     */
    private static final DataMapper DATA_MAPPER = new DataMapper();
    /**
     * Process-wide batch id source; incrementAndGet makes the first id 1, and ids restart with
     * each JVM because nothing persists them.
     */
    private static final AtomicInteger ID_GENERATOR = new AtomicInteger(0);

    // #table# is substituted with the data table name of the metadata
    private static final String DATA_QUERY = "select d.element_id, d.ts utc_stamp, v.data_table_name application_arcgroup, " +
            "     (case when d.value_number is not nan and d.value_number is not infinite then d.value_number end) value, " +
            "     v.variable_id, v.variable_name, v.variable_status from #table# d " +
            " join v_nxcals_transfer_variables v on v.element_id = d.element_id" +
            " where v.data_table_name = :tableName and v.data_transfer_group_id = :groupId and v.last_checked_utc_stamp = :checked " +
            "  and d.ts > :from " +
            "  and d.ts <= :to ";

    /**
     * Bound from VariableAndStamp beans, so :stamp and :variableId are filled from the bean
     * properties of the same names.
     */
    private static final String DATA_STAMPS_UPDATE = "update nxcals_transfer_var_statuses " +
            " set last_logged_utc_stamp = :stamp where variable_id = :variableId ";

    /**
     * Bound from VariableAndStatus beans; :status receives the enum name as a string.
     */
    private static final String VARIABLE_STATUS_UPDATE = "update meta_variables " +
            " set variable_status = :status where variable_id = :variableId ";

    /**
     * The session id comes from the sequence and is read back through a key holder in
     * getAuditSessionId.
     */
    private static final String CREATE_AUDIT_SESSION = "insert into audit_sessions (audit_session_id, " +
            "audit_session_start_utc, audit_session_end_utc, audit_session_type) " +
            "   values (audit_session_id_seq.nextval, :startUtc, :endUtc, :type) ";


    /**
     * Each named parameter matches an AuditData getter, which is how
     * BeanPropertySqlParameterSource fills it.
     */
    private static final String CREATE_AUDIT_DATA = "insert into audit_nxcals_var_transfers (variable_id, " +
            " audit_session_id, " +
            " first_checked_utc_stamp, " +
            " last_logged_utc_stamp, " +
            " last_checked_utc_stamp, " +
            " no_recs_logged" +
            ") " +
            "   values (:variableId, :sessionId, :firstChecked, :lastLogged, :lastChecked, :noRecords) ";

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;


    @Getter
    @ToString
    @EqualsAndHashCode
    @AllArgsConstructor
    private static class SessionHolder {
        @NonNull
        private final Timestamp startUtc;
        @NonNull
        private final Timestamp endUtc;
        @NonNull
        private final String type;
    }

    @Getter
    @ToString
    @EqualsAndHashCode
    private static class AuditData {
        private final long variableId;
        private final long sessionId;
        private final Timestamp firstChecked;
        private final Timestamp lastLogged;
        private final Timestamp lastChecked;
        /**
         * Number of rows this batch held for the variable.
         */
        private final long noRecords;

        public AuditData(long variableId, long sessionId, Timestamp firstChecked, 
        		Timestamp lastLogged, Timestamp lastChecked, long noRecords) {
			this.variableId = variableId;
			this.sessionId = sessionId;
			this.firstChecked = firstChecked;
			this.lastLogged = lastLogged;
			this.lastChecked = lastChecked;
			this.noRecords = noRecords;
		}
    }


    /**
     * The query turns NaN and infinite values into SQL null, so reading value as Double keeps them
     * as null; an unknown variable_status name makes valueOf throw IllegalArgumentException.
     */
    private static class DataMapper implements RowMapper<VariableData> {
        @Override
        public VariableData mapRow(ResultSet rs, int rowNum) throws SQLException {
            return VariableData.builder()
                    .variableId(rs.getLong("variable_id"))
                    .name(rs.getString("variable_name"))
                    .group(rs.getString("application_arcgroup"))
                    .stamp(rs.getTimestamp("utc_stamp").toInstant())
                    .value(rs.getObject("value", Double.class))
                    .status(VariableStatus.valueOf(rs.getString("variable_status")))
                    .build();
        }
    }


    @Data
    private static class VariableAndStamp {

        private final long variableId;
        @NonNull
        private final Timestamp stamp;

    }

    // Equality by variable only, so each variable is updated once
    @Data
    @EqualsAndHashCode(of = "variableId")
    private static class VariableAndStatus {
        private final long variableId;
        @NonNull
        private final String status;
    }


    @Override
    public Batch getBatchFor(Metadata md, Instant from, Instant to) {
        String tableName = md.getDataTableName();
        // A table name cannot be a bind parameter, so it is spliced into the text, while the same
        // name is also bound as :tableName to filter the view.
        String query = DATA_QUERY.replace("#table#", tableName);
        // :checked must equal the view's last_checked_utc_stamp exactly, so only variables checked
        // at the metadata's recorded stamp are read.
        Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put("tableName", tableName)
                .put("groupId", md.getGroupId())
                .put("from", Timestamp.from(from))
                .put("to", Timestamp.from(to))
                .put("checked", Timestamp.from(md.getLastCheckedUtcStamp()))
                .build();

        // Wall-clock timing covers only the query and is reported in the Batch as queryTime.
        long queryStart = System.currentTimeMillis();
        try {
            List<VariableData> data = jdbcTemplate.query(query, params, DATA_MAPPER);
            Duration queryTime = Duration.ofMillis(System.currentTimeMillis() - queryStart);
            log.debug("Obtained {} records for {} between {} and {} in {} ms", data.size(), md, from, to, queryTime.toMillis());
            // The window end becomes the publication time; updateBatchInfo later records it as
            // last_checked in the audit rows and as the session end.
            return Batch.builder()
                    .metadata(md)
                    .from(from)
                    .batchData(new BatchData(ID_GENERATOR.incrementAndGet(), data))
                    .publicationTime(new PublicationTime(to))
                    .queryTime(queryTime)
                    .build();
        } catch (DataAccessException e) {
            log.error("Error while getting batch data for {} between {} and {}", md, from, to, e);
            // An id is still consumed here, and the empty data makes updateBatchInfo write nothing
            // for this batch.
            return Batch.builder()
                    .metadata(md)
                    .from(from)
                    .batchData(new BatchData(ID_GENERATOR.incrementAndGet(), Collections.emptyList()))
                    .publicationTime(PublicationTime.NONE)
                    .cause(e)
                    .build();
        }
    }


    @Override
    @Transactional
    public void updateBatchInfo(Batch batch) {
        Objects.requireNonNull(batch);
        Collection<VariableData> data = batch.getBatchData().getData();
        // With @Transactional, a runtime exception such as DataAccessException from any of the
        // three steps rolls back all of them.
        batchUpdateOf(() -> getVariableStampsFrom(data), DATA_STAMPS_UPDATE);
        batchUpdateOf(() -> getVariableStatusesOf(data), VARIABLE_STATUS_UPDATE);
        // The audit session insert runs inside this supplier, so no session row is created for an
        // empty batch.
        batchUpdateOf(() -> getAuditData(batch), CREATE_AUDIT_DATA);
    }
    
    private Collection<AuditData> getAuditData(Batch batch){
    	if (CollectionUtils.isEmpty(batch.getBatchData().getData())) {
    		log.debug("No audit data to be recorded");
    		return Collections.emptyList();
    	}
    	// The session row is inserted first so that every audit row can reference its id.
    	long sessionId = getAuditSessionId(batch);
    	Map<Long, List<VariableData>> dataByVariable = batch.getBatchData().getData().stream()
            .collect(Collectors.groupingBy(VariableData::getVariableId));
    	return dataByVariable.entrySet().stream()
    			.map(e -> {
    				List<VariableData> data = e.getValue();
    				// Sorting the grouped list in place puts the earliest stamp first and the
    				// latest last; for stamps 10:05, 10:01, 10:03 the row gets first 10:01, last
    				// 10:05 and noRecords 3.
    				Collections.sort(data, Comparator.comparing(VariableData::getStamp));
    				return new AuditData(e.getKey(), sessionId, 
    						Timestamp.from(data.get(0).getStamp()),
    						Timestamp.from(data.get(data.size() - 1).getStamp()),
    						Timestamp.from(batch.getPublicationTime().getUntil()),
    						data.size()
    						);
    					
    			})
    			.collect(Collectors.toList());
    }
    
    private long getAuditSessionId(Batch batch) {
    	SessionHolder session = getInitialSessionHolder(batch);
    	SqlParameterSource params = new BeanPropertySqlParameterSource(session);
    	KeyHolder keyHolder = new GeneratedKeyHolder();
    	jdbcTemplate.update(CREATE_AUDIT_SESSION, params, keyHolder, new String[] {"audit_session_id"});
    	// The key holder holds the audit_session_id column value as a Number.
    	return keyHolder.getKey().longValue();
    }
    
    
    private SessionHolder getInitialSessionHolder(Batch batch) {
		// The type combines group and table, e.g. group 7 with table T gives "7:T"; the window
		// comes from the batch start and publication time.
		return new SessionHolder(
				Timestamp.from(batch.getFrom()),
				Timestamp.from(batch.getPublicationTime().getUntil()),
				batch.getMetadata().getGroupId() + ":" + batch.getMetadata().getDataTableName());
    }
    
    /**
     * The supplier defers building the rows, so an empty collection skips the database call
     * entirely; createBatch binds each element's bean properties by name.
     */
    private <T> void batchUpdateOf(Supplier<Collection<T>> supplier, String query) {
        Collection<T> data = supplier.get();
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(data.toArray());
        jdbcTemplate.batchUpdate(query, params);
    }

    private Collection<VariableAndStamp> getVariableStampsFrom(Collection<VariableData> data) {
        Map<Long, Instant> latestStampByVariable = new HashMap<>();
        for (VariableData vd: data) {
            // Keeps the later stamp per variable; on equal stamps the existing one stays, which is
            // the same instant.
            latestStampByVariable.merge(vd.getVariableId(), vd.getStamp(), (o,n) -> n.isAfter(o)? n : o);
        }

        return latestStampByVariable.entrySet().stream()
                .map(e -> new VariableAndStamp(e.getKey(), Timestamp.from(e.getValue())))
                .collect(Collectors.toList());
    }

    private Collection<VariableAndStatus> getVariableStatusesOf(Collection<VariableData> data) {
        // Collecting into a set removes duplicates by variableId, so a variable with many NEW rows
        // is updated only once.
        return data.stream()
                .filter(vd -> vd.getStatus() == VariableStatus.NEW)
                .map(vd -> new VariableAndStatus(vd.getVariableId(), VariableStatus.REGISTERED_ENTITY.name()))
                .collect(Collectors.toSet());
    }

}
