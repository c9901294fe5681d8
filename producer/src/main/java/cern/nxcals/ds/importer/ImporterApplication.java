/*
 * Boots the Spring application and, with scheduling on, runs collectAndProcess for each configured
 * group id in turn. With a fixed delay, the next run starts only the set number of milliseconds
 * after the previous one ends.
 */
package cern.nxcals.ds.importer;

import cern.nxcals.ds.importer.producer.DataProducer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Starts the importer: the consumer's and the producer's components, and a scheduled run over the configured groups.
 */
@SpringBootApplication
@EnableScheduling
public class ImporterApplication {

    @Autowired
    private DataProducer dataProducer;
    /**
     * The tests set this empty, so scheduled runs touch no group and only explicit calls import.
     */
    @Value("${winccoa.producer.group.ids}")
    private int[] groupIds;

    public static void main(String[] args) {
        SpringApplication.run(ImporterApplication.class, args);
    }

    @Scheduled(fixedDelayString = "${winccoa.producer.schedule.delay.ms}")
    public void collectAndProcess() {
        for (int groupId : groupIds) {
            dataProducer.collectAndProcess(groupId);
        }
    }
}
