/*
 * Base for notifiers that queue messages before sending. enqueueMsg builds a message stamped with
 * an expiry time, adds it to the bounded main queue and rewrites the UNSENT file, while a Worker
 * held by the subclass pulls from the queue. init validates the config, builds the queues on its
 * first run only (reloading saved unsent and retry messages) and restarts the ExpiredWorker
 * thread. That thread drains the expired queue into rotating files and counts final failures.
 * shutdown interrupts both threads and saves the main and failed queues.
 */
package com.britevio.server.notify;

import com.britevio.log.SALogger;
import com.britevio.shared.notify.NotificationMsg;
import com.britevio.shared.notify.Notifier;
import com.britevio.shared.notify.NotifierQueueFull;
import com.britevio.shared.notify.NotifierStatus;
import com.britevio.shared.notify.NotifierStopped;
import com.britevio.shared.notify.NovelConfig;
import com.britevio.shared.notify.Worker;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base performer of queued notifications.
 * It manages a few queues: main queue, failed queue (for retries) and
 * expiration queue (for expired messages).
 * {@link QueuedNotifier#enqueueMsg} sends messages into queue, the 'pull' part is done by a {@link Worker}.
 */
public abstract class QueuedNotifier extends Notifier {
    protected String failedFileName = "FAILED";
    protected String unsentFileName = "UNSENT";
    protected String expiredFileName = "EXPIRED";

    protected LinkedBlockingQueue<NotificationMsg> queue;
    protected LinkedBlockingQueue<NotificationMsg> failed;
    protected LinkedBlockingQueue<NotificationMsg> expiredQueue;
    protected Worker worker;
    protected ExpiredWorker expWorker;
    /**
     * Default of two hours in milliseconds (2 × 3,600,000 = 7,200,000); init replaces it from the
     * config.
     */
    protected long expireInterval = 2 * 3600000l;
    /**
     * Default of ten minutes; it is also the poll timeout used by ExpiredWorker.
     */
    protected long retryInterval = 600000;
    protected int queueLimit = 500*1000;
    /**
     * Held in bytes; init sets it to 1024 × the config value in KB.
     */
    protected long expFileSize = 1024*1024;
    protected Path dirPath;

    protected SALogger log = new SALogger();
    /**
     * Incremented once for each expired message that is dumped, and reset to 0 by every init.
     */
    protected AtomicInteger m_finalFailed = new AtomicInteger(); // final failures of sending

    /**
     * @param config notifier configurations
     * @param mainNotifiDirectory root working (caches, logs) directory; notifications are kept under its "notifications" subdirectory
     */
    protected QueuedNotifier(NovelConfig config, Path mainNotifiDirectory) {
        super(config);
        // For example, a root of /data and an id of "a" resolve to /data/notifications/a; the
        // logger writes into the same directory.
        dirPath  = mainNotifiDirectory.resolve("notifications").resolve(config.getId()).toAbsolutePath();
        log.setDir(dirPath.toString(), log.getFilePrefix());
    }

    @Override
    public synchronized void init() {
        // Every limit is checked before any queue or thread is touched, so a bad config throws
        // without changing the current state; intervals under 1000 ms are rejected.
        expireInterval = m_config.getExpireInterval();
        if (expireInterval < 1000) {
            throw new RuntimeException("Misconfigured Notification config! Expire interval is too small: " + expireInterval + "ms");
        }
        retryInterval = m_config.getRetryInterval();
        if (retryInterval < 1000) {
            throw new RuntimeException("Misconfigured Notification config! Retry interval is too small: " + retryInterval + "ms");
        }

        queueLimit = m_config.getMaxQueueSize();
        if (queueLimit < 1) {
            throw new RuntimeException("Misconfigured Notification config! Queue limit is invalid: " + queueLimit);
        }
        long maxExpiredFileSize = m_config.getMaxExpiredFileSize();
        if (maxExpiredFileSize < 1) {
            throw new RuntimeException("Misconfigured Notification config! Max file size is too small: " + maxExpiredFileSize + " bytes");
        }
        // For example, a config value of 512 gives 524,288 bytes.
        expFileSize = 1024*maxExpiredFileSize;//KB in configs
        // Queues are built only on the first init; a later init keeps their contents, and a
        // changed queueLimit does not resize them.
        if (null == queue) {
            queue = new LinkedBlockingQueue<>(queueLimit);//work queue
            try {
                // addAll inserts one at a time and throws IllegalStateException once the capacity
                // is reached, so messages added before a failure stay queued and the error is only
                // logged.
                queue.addAll(MessageStore.read(dirPath.resolve(unsentFileName).toFile()));
            } catch (Exception e) {
                log.print(1, "Failed to read unsent queue", e);
            }
            failed = new LinkedBlockingQueue<>(queueLimit); //queue of failed messages
            try {
                failed.addAll(MessageStore.read(dirPath.resolve(failedFileName).toFile()));
            } catch (Exception e) {
                log.print(1, "Failed to read retry queue", e);
            }
            // This queue is unbounded, so offering expired messages to it never fails on capacity.
            expiredQueue = new LinkedBlockingQueue<>();  //queue of expired messages
        }

        // Interrupting the old thread makes its poll throw, which ends its loop; the replacement
        // picks up the current expFileSize and retryInterval.
        if (null != expWorker) {
            //we have to close old one expired worker
            this.expWorker.interrupt();
        }
        this.expWorker = new ExpiredWorker(expiredFileName);
        this.expWorker.start();
        m_finalFailed.set(0);
        log.print(1, "Notifier started");
    }

    /**
     * Add message into queue
     * @param from sender address, may be null
     * @param recipient receiver address
     * @param msg message text
     * @param subj subject
     * @param isHtml true if text is HTML compliant
     * @return enqueued message returned
     * @throws NotifierStopped notifier is not started
     * @throws NotifierQueueFull main queue limit exceeded
     */
    @Override
    public synchronized NotificationMsg enqueueMsg(String from, String recipient, String msg, String subj, boolean isHtml) throws NotifierStopped, NotifierQueueFull {
        NotificationMsg mess = null;
        if (!isStarted()) {
            log.print(1, "Ignored message while sender is not running.");
            throw new NotifierStopped();
        }
        // Null text and subject become empty strings, so the stored message and the "+Queue:" log
        // line never contain null.
        if (msg == null) {
            msg = "";
        }
        if (subj == null) {
            subj = "";
        }
        mess = createNotificationMsg(from, recipient, msg, subj, isHtml);
        try {
            // When the queue is at capacity, add throws IllegalStateException, which is reported
            // as NotifierQueueFull, and the file is not rewritten.
            queue.add(mess);
            StringBuilder sb = new StringBuilder("+Queue: ").append(msg);
            log.print(1, sb);

            // The whole main queue is rewritten to the UNSENT file after each enqueue so that a
            // later init can reload pending messages; the cost grows with the queue length.
            saveOutgoingQueue();
        } catch (IllegalStateException e) {
            log.print(1, "Queue is full, message is ignored.");
            throw new NotifierQueueFull();
        }
        catch (Exception e) {
            log.print(1, "error", e);
        }
        return mess;
    }

    @Override
    public NotificationMsg createNotificationMsg(String from, String recipient, String msg, String subj, boolean isHtml) {
        NotificationMsg mess = new NotificationMsg();
        mess.setHtml(isHtml);

        mess.setMsg(msg);
        mess.setSubject(subj);
        mess.setTo(recipient);
        mess.setFrom(from);
        // For example, a call at time 1,000,000 with a 7,200,000 interval gives an expiry of
        // 8,200,000.
        mess.setExpire(System.currentTimeMillis() + expireInterval);
        return mess;
    }

    @Override
    public int getFailedQueSize() {
        // Returns 0 before init has created the queue.
        return failed == null ? 0 : failed.size();
    }

    @Override
    public int getQueSize() {
        return queue == null ? 0 : queue.size();
    }

    @Override
    public int getFailedFinal() {
        return m_finalFailed.get();
    }

    /**
     * Responsible for dumping expired messages into the file.
     */
    class ExpiredWorker extends Thread{
        /**
         * This logger is separate from the notifier log: files are named baseName + ".expired" and
         * rotate across at most 10 files of expFileSize bytes each.
         */
        final SALogger m_expired = new SALogger();

        public ExpiredWorker(String baseName) {
            m_expired.setDir(dirPath.toString(), baseName+".expired");
            m_expired.setMaxSize(expFileSize);
            m_expired.setMaxCount(10);
            m_expired.setLevel(1);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // The poll returns null when nothing arrives within retryInterval, and the
                    // loop simply continues; an interrupt throws here, which ends the thread
                    // through the catch, and the finally block closes the files.
                    NotificationMsg msg = expiredQueue.poll(retryInterval, TimeUnit.MILLISECONDS);

                    if (null != msg) {
                        String sb = "$from: " + msg.getFrom() + "\n" +
                                "$to: " + msg.getTo() + "\n" +
                                "$subj: " + msg.getSubject() + "\n" +
                                "$msg: " + msg.getMsg() + "\n";
                        m_expired.printStringDirect(sb);
                        // Each dumped message is counted as a final failure, which getActualStatus
                        // then reports.
                        m_finalFailed.incrementAndGet();
                        m_expired.print(1, "Expired message dumped to the file.");
                    }
                }
            } catch (Throwable ex) {
                // if worker closed by interruption -- just stop
            } finally {
                m_expired.closeAllStreams();
            }
        }
    }//inner class ExpiredWorker

    /**
     * Dump contents of collection into file
     * @param coll items to dump
     * @param f file to dump into
     */
    protected void spillQueue(Collection<NotificationMsg> coll, File f) {
        try {
            // Errors are logged and not rethrown, so callers such as shutdown go on to their next
            // step.
            MessageStore.save(coll, f);
        } catch (Exception ex) {
            log.print(1, "Failed to store messages to file:" + f.getName(), ex);
        }
    }

    @Override
    public synchronized void shutdown() {
        // Once this flag is cleared, enqueueMsg throws NotifierStopped; the queues stay in memory
        // for a later init.
        isStarted = false;
        if (worker != null) {
            worker.interrupt();
        }
        // Both queues are written only after the worker is interrupted.
        saveOutgoingQueue();
        saveFailedQueue();
        if (expWorker != null) {
            expWorker.interrupt();
        }
        log.print(1, "Notifier stopped");
        log.closeAllStreams();
    }

    @Override
    public void saveFailedQueue() {
        if (null != failed) {
            spillQueue(failed, dirPath.resolve(failedFileName).toFile());
        }
    }

    @Override
    public void saveOutgoingQueue() {
        if (null != queue) {
            spillQueue(queue, dirPath.resolve(unsentFileName).toFile());
        }
    }

    protected void putErrorIntoMsg(NotificationMsg m, Throwable e) {
        // The error text covers up to three levels, e, its cause and the cause's cause, for
        // example "A\ncaused by B"; String.valueOf turns a null top message into "null".
        Throwable cause = e.getCause();
        if (null != cause) {
            StringBuilder sb = new StringBuilder(String.valueOf(e.getMessage()));
            sb.append("\ncaused by ").append(cause.getMessage());
            if (null != cause.getCause()) {
                sb.append("\ncaused by ").append(cause.getCause().getMessage());
            }
            m.error = sb.toString();
        } else {
            m.error = e.getMessage();
        }
    }

    @Override
    public Worker getWorker() {
        return worker;
    }

    @Override
    public NotifierStatus getActualStatus() {
        // The counts are set on the status object that the config returns; the queue size counts
        // main and retry messages together.
        NotifierStatus ns = m_config.getNotifierStatus();
        ns.setFailedCount(getFailedFinal()); //current status
        ns.setQueueSize(getQueSize() + getFailedQueSize());
        return ns;
    }

    @Override
    public LinkedBlockingQueue<NotificationMsg> getExpiredQueue() {
        return expiredQueue;
    }

    @Override
    public LinkedBlockingQueue<NotificationMsg> getFailedQueue() {
        return failed;
    }

    @Override
    public LinkedBlockingQueue<NotificationMsg> getQueue() {
        return queue;
    }

    @Override
    public long getRetryInterval() {
        return retryInterval;
    }

}
