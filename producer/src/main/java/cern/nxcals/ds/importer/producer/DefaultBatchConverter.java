/*
 * Converts a batch of variable records into a batch of generic entries with the same batch id.
 * Each record becomes one immutable entry with four fields: name, group, timestamp and value. The
 * producer runs each fetched batch through the shared instance before handing it to the data
 * processor.
 */
package cern.nxcals.ds.importer.producer;

import cern.cmw.datax.DataBuilder;
import cern.cmw.datax.ImmutableData;
import cern.nxcals.common.utils.TimeUtils;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.producer.model.VariableData;

import com.google.common.annotations.VisibleForTesting;

import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The default converter from {@link VariableData} to {@link ImmutableData} as required by NXCALS.
 * This class uses the default layout for QH dependent data as data provided by WinCCOA Producer.
 */
class DefaultBatchConverter implements BatchConverter<VariableData, ImmutableData> {
    /**
     * The converter holds no state, so one shared instance serves all callers.
     */
    static final DefaultBatchConverter INSTANCE = new DefaultBatchConverter();

    @VisibleForTesting
    static final String VARIABLE_NAME = "variable_name";
    static final String GROUP = "application_arcgroup";
    static final String TIMESTAMP = "timestamp";
    static final String VALUE = "value";

    private static final Function<VariableData, ImmutableData> DATA_MAPPER = vd -> {
        DataBuilder builder = ImmutableData.builder();
        builder.add(VARIABLE_NAME, vd.getName());
        builder.add(GROUP, vd.getGroup());
        // The stamp is stored as a nanosecond count from TimeUtils, not as an Instant.
        builder.add(TIMESTAMP, TimeUtils.getNanosFromInstant(vd.getStamp()));
        builder.add(VALUE, vd.getValue());
        return builder.build();
    };

    @Override
    public BatchDataX apply(BatchData<VariableData> batchData) {
        // The input id must be kept, because the producer maps that id to its metadata when the
        // publication result comes back.
        return new BatchDataX(batchData.getId(),
                batchData.getData().stream().map(DATA_MAPPER::apply).collect(Collectors.toList()));
    }
}
