/*
 * Spring JDBC access to the transfer-variable tables: it reads the (data table, last-checked
 * stamp) pairs of a transfer group, advances or records a lock reason on a pair, and locks
 * variables that have pending renames. Each statement selects variables through
 * v_nxcals_transfer_variables by table name and group id. The update, lock and rename statements
 * also require the stamp passed as "at", so they only touch variables still at the stamp read
 * earlier. Metadata returned by getMetadata is what the other methods take back in.
 */
package cern.nxcals.ds.importer.producer.dao;

import avro.shaded.com.google.common.collect.ImmutableMap;

import cern.nxcals.ds.importer.common.model.VariableChangeStatus;
import cern.nxcals.ds.importer.producer.model.Metadata;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WinCCOAMetadataDAO implements MetadataDAO {

	private static final Logger log = LoggerFactory.getLogger(WinCCOAMetadataDAO.class);

	/**
	 * Distinct plus group by yields one row per (stamp, table) pair, so a table whose variables
	 * carry different stamps produces several Metadata entries.
	 */
	private static final String META_DATA_QUERY = "select distinct "
			+ "last_checked_utc_stamp last_checked_utc_stamp, "
			+ "data_table_name "
			+ "  from v_nxcals_transfer_variables "
			+ " where data_transfer_group_id = :groupId "
			+ " group by last_checked_utc_stamp, data_table_name";

	/**
	 * Matching on atStamp makes this a compare-and-set: if the stamp already moved away from
	 * atStamp, no row changes.
	 */
	private static final String META_DATA_UPDATE = "update nxcals_transfer_var_statuses l"
			+ "    set l.last_checked_utc_stamp = :toStamp"
			+ "  where l.variable_id in ("
			+ "       select variable_id "
			+ "         from v_nxcals_transfer_variables "
			+ "        where data_table_name = :tableName "
			+ "          and data_transfer_group_id = :groupId "
			+ "     )"
			+ "   and last_checked_utc_stamp = :atStamp ";

	private static final String META_DATA_LOCK = "update nxcals_transfer_var_statuses l"
			+ "    set l.locked_due = :lockDue"
			+ "  where l.variable_id in ("
			+ "       select variable_id "
			+ "         from v_nxcals_transfer_variables "
			+ "        where data_table_name = :tableName "
			+ "          and data_transfer_group_id = :groupId "
			+ "     )"
			+ "   and last_checked_utc_stamp = :atStamp ";

	private static final String GET_VARIABLE_CHANGES = "select count(*) "
			+ "  from variable_changes "
			+ " where group_id = :groupId  "
			+ "   and status = :currentStatus "
			+ "   and error_msg is null";

	/**
	 * Locks the variables named by unerrored changes in currentStatus, limited to those of this
	 * table at atStamp or those with logging_required = 'N'.
	 */
	private static final String LOCK_VARIABLES = "update meta_variables "
			+ "  set locked = :locked where variable_name in ("
			+ "       select old_name "
			+ "         from variable_changes "
			+ "        where group_id = :groupId  "
			+ "          and status = :currentStatus "
			+ "          and error_msg is null)"
			+ "   and (variable_id in ("
			+ "       select variable_id "
			+ "         from v_nxcals_transfer_variables "
			+ "        where data_table_name = :tableName "
			+ "          and data_transfer_group_id = :groupId "
			+ "          and last_checked_utc_stamp = :atStamp)"
			+ "       or logging_required = 'N')";

	/**
	 * Moves changes from currentStatus to status and stamps them with atStamp, for changes whose
	 * old name is a variable of this table at atStamp or is absent from the transfer view.
	 */
	private static final String LOCK_VARIABLE_CHANGES = "update variable_changes t1 "
			+ "  set status = :status "
			+ "     ,status_at_utc = :atStamp "
			+ "where t1.group_id = :groupId "
			+ "  and t1.status = :currentStatus "
			+ "  and old_name in ("
			+ "       select old_name "
			+ "         from variable_changes "
			+ "        where group_id = :groupId  "
			+ "          and status = :currentStatus)"
			+ "   and (old_name in ("
			+ "       select variable_name "
			+ "         from v_nxcals_transfer_variables "
			+ "        where data_table_name = :tableName "
			+ "          and data_transfer_group_id = :groupId "
			+ "          and last_checked_utc_stamp = :atStamp)"
			+ "       or not exists (select 1 "
			+ "                         from v_nxcals_transfer_variables "
			+ "                        where variable_name = t1.old_name)"
			+ "      )";

	@Autowired
	private NamedParameterJdbcTemplate jdbcTemplate;

	@Override
	public Collection<Metadata> getMetadata(int groupId) {
		return jdbcTemplate.query(META_DATA_QUERY, Collections.singletonMap("groupId", groupId), new MetadataMapper(groupId));
	}

	/**
	 * The returned Metadata carries the stamp "to" whatever the row count; the count is only
	 * logged.
	 */
	@Override
	@Transactional
	public Metadata updateMetadata(Metadata md, Instant at, Instant to) {
		String tableName = md.getDataTableName();
		Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
				.put("tableName", tableName)
				.put("groupId", md.getGroupId())
				.put("atStamp", Timestamp.from(at))
				.put("toStamp", Timestamp.from(to))
				.build();

		int rows = jdbcTemplate.update(META_DATA_UPDATE, params);
		log.debug("Timestamp updated for {} rows: {} to {} ", rows, tableName, to);
		return new Metadata(md.getGroupId(), md.getDataTableName(), to);
	}

	@Override
	@Transactional
	public void lockVariablesForChangesIfNeeded(Metadata md, Instant at) {
		ImmutableMap.Builder<String, Object> builder = new ImmutableMap.Builder<String, Object>()
				.put("groupId", md.getGroupId())
				.put("currentStatus", VariableChangeStatus.NEW.name());
		// Only groupId and currentStatus are bound here; the extra keys are added after a non-zero
		// count.
		long count = jdbcTemplate.queryForObject(GET_VARIABLE_CHANGES, builder.build(), Long.class);

		if (count == 0) {
			log.debug("No variables to be locked due to their ongoing changes (renames)");
			return;
		}
		log.info("Found {} variables to be locked due to their ongoing changes (renames)", count);

		// The builder already holds groupId and currentStatus; ImmutableMap.Builder.build rejects
		// duplicate keys, so only new keys may be added here.
		builder = builder.put("locked", "Y")
				.put("tableName", md.getDataTableName())
				.put("atStamp", Timestamp.from(at))
				.put("status", VariableChangeStatus.LOCKED.name());

		// Copied into a mutable map so currentStatus can be swapped below.
		Map<String, Object> params = new HashMap<>(builder.build());
		jdbcTemplate.update(LOCK_VARIABLE_CHANGES, params);

		// Order matters: changes were just moved from NEW to LOCKED, so selecting by LOCKED makes
		// LOCK_VARIABLES find them; run first, it would match nothing newly locked.
		params.replace("currentStatus", VariableChangeStatus.LOCKED.name());
		jdbcTemplate.update(LOCK_VARIABLES, params);
	}

	@Override
	public Metadata lockMetadata(Metadata md, Instant at) {
		// A lock reason is required because it supplies the stored message.
		if (md.getLockedDue() == null) {
			throw new IllegalArgumentException("Cannot lock md without reason specified");
		}
		String tableName = md.getDataTableName();
		// Exceptions without a message fall back to their class name, e.g.
		// "java.lang.NullPointerException".
		String msg = md.getLockedDue().getMessage() != null ? md.getLockedDue().getMessage()
				: md.getLockedDue().getClass().getName();
		int groupId = md.getGroupId();
		Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
				.put("tableName", tableName)
				.put("groupId", md.getGroupId())
				.put("atStamp", Timestamp.from(at))
				.put("lockDue", StringUtils.abbreviate(msg, 4000))
				.build();

		jdbcTemplate.update(META_DATA_LOCK, params);
		log.debug("Table {} locked at {} due {} ", tableName, at, msg);

		// The result is stamped with "at", the stamp the lock matched, and keeps the same lock
		// cause.
		Metadata ret = new Metadata(groupId, tableName, at);
		ret.setLockedDue(md.getLockedDue());
		return ret;
	}

	/**
	 * Builds Metadata from query rows; groupId is not selected by the query, so it is carried in
	 * from the caller of getMetadata.
	 */
	private static class MetadataMapper implements RowMapper<Metadata> {

		private final int groupId;

		MetadataMapper(int groupId) {
			this.groupId = groupId;
		}

		@Override
		public Metadata mapRow(ResultSet rs, int rowNum) throws SQLException {
			String tableName = rs.getString("data_table_name");
			Instant checkedStamp = rs.getTimestamp("last_checked_utc_stamp").toInstant();
			return new Metadata(groupId, tableName, checkedStamp);
		}

	}
}
