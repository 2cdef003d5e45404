package com.vmware.endusercatalog.metrics.service;

import com.vmware.endusercatalog.metrics.domain.BaseDataPoint;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to hold metrics data in memory until it is sent to vac.
 * It is thread safe, as it makes use of a concurrent datastructure which provide thread safety
 * <p>
 * This initializes two queues and toggles between them, making one active and one backup
 * </p>
 * <p>
 * Active is the one where pushDataPoint pushes data to
 * </p>
 * <p>
 * Backup is where push to vac service will pull the data from
 * </p>
 */
public final class BufferedMetricsClient {

   @SuppressFBWarnings(justification = "generated code")
   private static final Logger LOGGER = LoggerFactory.getLogger(BufferedMetricsClient.class);

   // Thread-safe
   private final List<ConcurrentLinkedQueue<BaseDataPoint>> bufferList =
            Arrays.asList(new ConcurrentLinkedQueue<>(), new ConcurrentLinkedQueue<>());

   private final AtomicInteger bufferSize = new AtomicInteger(0);
   /**
    * When true, queue 0 takes new data and queue 1 is the backup being drained; false swaps the
    * roles. getQueue, getBackupQueueIndex and isCurrentBackupQueueEmpty all rely on this mapping.
    */
   private final AtomicBoolean firstQueueActive = new AtomicBoolean(true);

   /**
    * Counts pushes since the scheduler last reset bufferSize, across both queues, not the length
    * of either queue.
    */
   private static final int MAX_QUEUE_SIZE = 2000;

   /**
    * Eager singleton: MetricsService and PushToVacScheduler both get this instance, so they share
    * the same queues and counter.
    */
   private static final BufferedMetricsClient BUFFERED_METRICS_CLIENT = new BufferedMetricsClient();

   public static BufferedMetricsClient getInstance() {
      return BUFFERED_METRICS_CLIENT;
   }

   private BufferedMetricsClient() {
      // singleton object
   }

   /**
    * This is used by metrics producers to push data into the active queue
    * On toggle by scheduler, queues are flipped and it starts pushing into the other queue
    *
    * @param baseDataPoint: dataPoint being pushed
    */
   public void pushDataPoint(BaseDataPoint baseDataPoint) {
      // At 2000 pushes since the last reset, the data point is dropped and only logged; the caller
      // gets no exception.
      if (bufferSize.get() >= MAX_QUEUE_SIZE) {
         LOGGER.error("Data not pushed to vAC as queue size is full");
         return;
      }
      LOGGER.info("Pushing data to Queue");
      getQueue().offer(baseDataPoint);
      bufferSize.incrementAndGet();
      LOGGER.info("Done pushing data to queue");
   }

   /**
    * return backup queue index
    *
    * @return BackupQueueIndex
    */
   public int getBackupQueueIndex() {
      return firstQueueActive.get() ? 1 : 0;
   }

   /**
    * Toggle 2 queues to make one active and one backup
    */
   public void toggleQueues() {
      // After the flip, producers write to the other queue and the previously active queue becomes
      // the backup to drain.
      firstQueueActive.getAndSet(!firstQueueActive.get());
      int activeQueueIndex = firstQueueActive.get() ? 0 : 1;
      int backupQueueIndex = 1 - activeQueueIndex;
      LOGGER.info("The value of activeQueueIndex : {} , value of backupQueueIndex : {}",
               activeQueueIndex, backupQueueIndex);
   }


   /**
    * Reset buffer size
    */
   public void resetBufferSize() {
      bufferSize.getAndSet(0);
   }

   /**
    * check if the backup queue is empty
    *
    * @return true if empty False otherwise
    */
   public boolean isCurrentBackupQueueEmpty() {
      int queueIndex = firstQueueActive.get() ? 1 : 0;
      return bufferList.get(queueIndex).isEmpty();
   }


   /**
    * Return metrics object from queue
    *
    * @param queueIndex queueIndex where metrics is stored
    */
   public BaseDataPoint getDataFromQueue(int queueIndex) {
      // poll returns null on an empty queue, so callers check isCurrentBackupQueueEmpty first.
      return bufferList.get(queueIndex).poll();
   }

   /**
    * To check if active queue is empty
    *
    * @return true if the active queue is empty. False otherwise
    */
   public boolean isCurrentActiveQueueEmpty() {
      return getQueue().isEmpty();
   }

   /**
    * Return the current active queue
    *
    * @return active queue
    */
   private ConcurrentLinkedQueue<BaseDataPoint> getQueue() {
      int queueIndex = firstQueueActive.get() ? 0 : 1;
      return bufferList.get(queueIndex);
   }
}
