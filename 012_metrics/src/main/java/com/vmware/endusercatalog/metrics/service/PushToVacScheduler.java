/*
 * Periodically drains buffered metrics to the vAC server under the cloudStorage profile. Each run
 * checks the shared BufferedMetricsClient's active queue, flips the queues so producers keep
 * writing to the other one, and resets the size counter. It then polls the now-backup queue in
 * batches of at most 100 and hands each batch to VacMetricsClient. The scheduling delays come from
 * properties given in seconds and are read through this bean's own getters.
 */
package com.vmware.endusercatalog.metrics.service;

import com.vmware.endusercatalog.metrics.domain.BaseDataPoint;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component("pushToVacScheduler")
@Profile("cloudStorage")
public class PushToVacScheduler {
   @SuppressFBWarnings(justification = "generated code")
   private static final Logger LOGGER = LoggerFactory.getLogger(PushToVacScheduler.class);

   // The number of metrics datapoint to batch in a single invocation to push to vac server
   private static final Integer FLUSH_CAPACITY = 100;

   @Autowired
   private VacMetricsClient vacMetricsClient;

   private final BufferedMetricsClient bufferedMetricsClient = BufferedMetricsClient.getInstance();

   @Value("${euc.vac.push.scheduler.initialDelay.seconds:120}")
   private int initialDelayInSeconds;

   @Value("${euc.vac.push.scheduler.fixedDelay.seconds:120}")
   private int fixedDelayInSeconds;

   /**
    * A fixed delay counts from the end of one run to the start of the next, so a slow push
    * postpones the following run rather than overlapping it.
    */
   @Scheduled(initialDelayString = "#{pushToVacScheduler.getInitialDelayInMillis()}",
           fixedDelayString = "#{pushToVacScheduler.getFixedDelayInMillis()}")
   public void pushDataToVac() {

      if (bufferedMetricsClient.isCurrentActiveQueueEmpty()) {
         LOGGER.info("Push job not started as there is no data");
         return;
      }

      long processingStartTime = System.currentTimeMillis();

      // Push to vAC job starts and toggles between buffers so that there is no drop
      // of metrics being pushed from code paths
      bufferedMetricsClient.toggleQueues();
      // Resetting after the flip reopens the 2000-item limit in pushDataPoint for the new active
      // queue.
      bufferedMetricsClient.resetBufferSize();
      // Push to vac job to consume
      while (!bufferedMetricsClient.isCurrentBackupQueueEmpty()) {
         List<BaseDataPoint> baseDataPoints = getDataPointsFromQueue();
         try {
            // With 250 buffered points this is called three times, with batches of 100, 100 and 50
            // points.
            vacMetricsClient.pushMetricsDataPoints(baseDataPoints);
         } catch (Throwable throwable) {
            LOGGER.error("Failed to push data to vAC with exception : " ,throwable);
         }
      }
      long processingEndTime = System.currentTimeMillis();
      LOGGER.info("Push job ended at time : {} in {} ms ",
              processingEndTime,
              calculateProcessingTime(processingEndTime, processingStartTime));
   }

   /**
    * The default of 120 seconds gives 120000 ms.
    */
   public long getInitialDelayInMillis() {
      return TimeUnit.SECONDS.toMillis(initialDelayInSeconds);
   }

   public long getFixedDelayInMillis() {
      return TimeUnit.SECONDS.toMillis(fixedDelayInSeconds);
   }

   private long calculateProcessingTime(long processingEndTimeInMillis , long processingStartTimeInMillis) {
      return processingEndTimeInMillis - processingStartTimeInMillis;
   }

   @SuppressFBWarnings(value = "PSC_PRESIZE_COLLECTIONS",
           justification = "ConcurrentLinkedQueue constructor does not support pre-sizing")
   private List<BaseDataPoint> getDataPointsFromQueue() {
      List<BaseDataPoint> baseDataPoints = new ArrayList<>();
      while (baseDataPoints.size() < FLUSH_CAPACITY) {
         if (!bufferedMetricsClient.isCurrentBackupQueueEmpty()) {
            int backupQueueIndex = bufferedMetricsClient.getBackupQueueIndex();
            baseDataPoints.add(bufferedMetricsClient.getDataFromQueue(backupQueueIndex));
         } else {
            // Default flush capacity is 100.
            // Stop collecting once the backup queue is drained
            break;
         }
      }
      return baseDataPoints;
   }
}
