/*
 * Runs log report uploads: it zips the log directory, gives the zip to the current state object,
 * and moves that state forward on upload callbacks. It is also the listener the states report to,
 * and it passes every render event on to each registered listener. The flags for auto reporting,
 * canceling and pending auto or manual requests are read and written under the instance lock. They
 * let a new request cancel the running one and be replayed by restartLogReporting once the
 * success, cancel or fail callback clears them. mCurrentState must be set by autoSendReport or
 * prepareInitSendState before sendReport or any callback, since those use it without a null check.
 */
package jp.co.velralio.ucs.UcsClient.logupload;

import android.content.Context;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import com.velralio.vc.SessionException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import jp.co.velralio.ucs.UcsClient.PreferenceManager;
import jp.co.velralio.ucs.UcsClient.util.ZipUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendReportProvider implements SendReportStateListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(SendReportProvider.class);
    private static final String APPENDER_NAME = "FILE";
    private static final String OUTPUT_FILE_NAME = "gdandroidlog.zip";
    private static final String WORKING_DIR_NAME = "working";
    private final Context mContext;
    private String mFileToSend;
    private boolean mIsAutoLogReporting = false;
    private boolean mIsCanceling = false;
    private boolean mAutoUploadPending = false;
    private boolean mIsManualPending = false;
    private SendReportState mCurrentState;
    /**
     * A copy-on-write set lets listeners be added or removed while a render loop iterates over it,
     * and adding the same listener twice has no effect.
     */
    private final Set<SendReportStateListener> mStateListenerSet =
            new CopyOnWriteArraySet<SendReportStateListener>();


    public SendReportProvider(Context context) {
        mContext = context;
    }

    public void addStateListener(SendReportStateListener listener) {
        mStateListenerSet.add(listener);
    }

    public void removeStateListener(SendReportStateListener listener) {
        mStateListenerSet.remove(listener);
    }

    public synchronized void autoSendReport() {

        // Nothing happens when the stored auto-upload preference is off.
        if (PreferenceManager.getCurrentAutoUploadFlag() == false) {
            return;
        }

        // Once an auto upload is waiting, further calls are absorbed until restartLogReporting
        // replays it.
        if (isAutoUploadPending()) {
            return;
        }

        // Another upload is running: mark the auto upload as pending and cancel the running one
        if (isAutoReporting() || mCurrentState instanceof Sending) {
            setAutoUploadPending(true);
            // The cancel is requested only once, and cancelReportSending itself also returns early
            // while a cancel is in progress.
            if (!isCanceling()) {
                cancelReportSending();
            }
            return;
        }

        LOGGER.info("Auto Report Send Process Start");
        setIsAutoReporting(true);

        // The BeforeSend constructor renders right away, so listeners are notified on this
        // caller's thread before the worker starts.
        mCurrentState = new BeforeSend(mContext, this, this);

        // The worker starts while this synchronized method still holds the lock, so the worker's
        // sendReport waits until autoSendReport has returned.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // A cancel that arrives before the worker runs is reported as a cancel, which
                // clears the flags and replays any pending request.
                if (isCanceling()) {
                    onLogReportSendCanceled();
                    return;
                }

                // Waits a random 0 to 999 ms before compressing and uploading.
                long sleeptime = new Random().nextInt(1000);
                try {
                    Thread.sleep(sleeptime);
                } catch (InterruptedException e) {
                    // Do nothing
                }

                sendReport();

                // A cancel flagged while the state was still BeforeSend could not reach
                // cancelUpload in cancelReportSending, so it is sent here once the upload has
                // started.
                if (mCurrentState instanceof Sending && isCanceling()) {
                    mCurrentState.cancelUpload();
                }

                // When the upload did not start because compression failed or the service refused
                // it, no session callback will come, so the auto flag is cleared here.
                if (!(mCurrentState instanceof Sending)) {
                    setIsAutoReporting(false);
                    if (isCanceling()) {
                        onLogReportSendCanceled();
                    }
                }
            }
        }).start();
    }

    public synchronized void sendReport() {

        // On a compression failure the state's own onLogReportSendFail is called, not this
        // class's, so the zip and the flags are left as they are.
        boolean isCompressed = compressZipFile();
        if (isCompressed) {
            mCurrentState = mCurrentState.uploadLogFile(mFileToSend);
        } else {
            mCurrentState = mCurrentState.onLogReportSendFail();
        }
    }

    private boolean compressZipFile() {

        Logger logger = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // The casts require logback-classic behind SLF4J and a FileAppender on the root logger
        // named "FILE".
        FileAppender<ILoggingEvent> appender
                = (FileAppender<ILoggingEvent>) ((ch.qos.logback.classic.Logger) logger).getAppender(APPENDER_NAME);
        // The whole directory of the active log file is copied, not only that file.
        File[] targets = {new File(appender.getFile()).getParentFile()};

        File workingDir = new File(mContext.getFilesDir(), WORKING_DIR_NAME);

        // Leftovers from an earlier run are removed so they do not end up in the zip.
        if (!workingDir.exists()) {
            workingDir.mkdir();
        } else {
            // clean working directory
            ZipUtil.cleanDir(workingDir);
        }

        if (!ZipUtil.copyFilesToDir(targets, workingDir)) {
            LOGGER.error("Failed to copy files to working directory.");
            ZipUtil.cleanDir(workingDir);
            return false;
        }

        File outputZipFile = new File(mContext.getFilesDir(), OUTPUT_FILE_NAME);
        if (!ZipUtil.compressFilesInDir(workingDir, outputZipFile)) {
            LOGGER.error("Failed to compress files in working directory.");
            ZipUtil.cleanDir(workingDir);
            return false;
        }

        ZipUtil.cleanDir(workingDir);

        // mFileToSend is set only on success, so after a failure it keeps the path from an earlier
        // successful run.
        mFileToSend = outputZipFile.getAbsolutePath();

        LOGGER.info("Reporting Compress finished");

        return true;
    }

    public synchronized void cancelReportSending() {
        if (mCurrentState == null) {
            return;
        }

        if (isCanceling()) {
            return;
        }

        // The canceling flag is set only when an auto run or an upload is in progress, so a manual
        // report still in BeforeSend is not affected.
        if (isAutoReporting() || mCurrentState instanceof Sending) {
            setIsCanceling(true);
        }

        // Only a Sending state gets a direct cancelUpload; an auto run that has not started
        // uploading relies on the worker's checks after its delay and after sendReport.
        if (mCurrentState instanceof Sending) {
            mCurrentState.cancelUpload();
        }
    }

    /**
     * Not synchronized: it runs on the upload callback thread for each progress event.
     */
    public void onLogReportSending(int progress) {

        LOGGER.info(String.format("Sending log report. %d", progress));
        mCurrentState = mCurrentState.onLogReportSending(progress);
    }

    public synchronized void onLogReportSendSuccess() {

        LOGGER.info("Succeeded to send log report");
        // The zip and the old logs are removed before the state moves on, so the next report
        // starts from fresh logs.
        deleteZipFile();
        deleteOldFile();
        mCurrentState = mCurrentState.onLogReportSendSuccess();

        // The flags must be cleared before the restart, or autoSendReport would see a run in
        // progress and only mark itself pending again.
        setIsAutoReporting(false);
        setIsCanceling(false);

        // Restart send report
        restartLogReporting();
    }

    public synchronized void onLogReportSendCanceled() {

        LOGGER.info("Canceled sending log report");
        deleteZipFile();
        // Like success, but the old logs are kept, so they go out with the next report.
        mCurrentState = mCurrentState.onLogReportSendCanceled();
        setIsAutoReporting(false);
        setIsCanceling(false);

        // Restart send report
        restartLogReporting();
    }

    public synchronized void onLogReportSendFail(SessionException ex) {

        LOGGER.error("Failed to send log report", ex);
        deleteZipFile();
        // Same clean-up as a cancel; the exception is only logged.
        mCurrentState = mCurrentState.onLogReportSendFail();
        setIsAutoReporting(false);
        setIsCanceling(false);

        // Restart send report
        restartLogReporting();
    }

    public synchronized boolean isAutoReporting() {
        return mIsAutoLogReporting;
    }

    public synchronized void setIsAutoReporting(boolean flag) {
        mIsAutoLogReporting = flag;
    }

    public SendReportState getCurrentState() {
        return mCurrentState;
    }

    /**
     * Resets to a fresh BeforeSend, which renders at once; autoSendReport builds its own
     * BeforeSend instead.
     */
    public void prepareInitSendState() {
        mCurrentState = new BeforeSend(mContext, this, this);
    }

    public String getFileToSend() {
        return mFileToSend;
    }

    /**
     * Deletes only the last successfully built zip; a null path, meaning no zip has been built
     * yet, is skipped.
     */
    public void deleteZipFile() {
        if (mFileToSend != null) {
            LOGGER.info("Deleting local file." + mFileToSend);
            boolean isDeleted = new File(mFileToSend).delete();
            LOGGER.info("Delete local zip file " + (isDeleted ? "success" : "failed"));
        }
    }

    public void deleteOldFile() {

        try {
            Logger logger = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
            FileAppender<ILoggingEvent> appender
                    = (FileAppender<ILoggingEvent>) ((ch.qos.logback.classic.Logger) logger).getAppender(APPENDER_NAME);
            File[] targets = {new File(appender.getFile()).getParentFile()};

            // List of retained files
            List<File> leaveList = new ArrayList<File>();
            File leaveFile = null;
            for (File target : targets) {
                for (File file : target.listFiles()) {
                    // In each pattern the dot matches any character, so for example
                    // "send_stats_1.log" matches; files that match no pattern are left alone.
                    if (file.getName().matches("UCS.GD-Android_.*.log")) {
                        file.delete();
                        LOGGER.debug(String.format("%s is removed.", file.getName()));
                    } else if (file.getName().matches("network_status_.*.log")) {
                        file.delete();
                        LOGGER.debug(String.format("%s is removed.", file.getName()));
                    } else if (file.getName().matches("network_config_.*.log")) {
                        file.delete();
                        LOGGER.debug(String.format("%s is removed.", file.getName()));
                    } else if (file.getName().matches("xmpp_strophe-.*.log")) {
                        file.delete();
                        LOGGER.debug(String.format("%s is removed.", file.getName()));
                    } else if (file.getName().matches("contacts-.*.log")) {
                        file.delete();
                        LOGGER.debug(String.format("%s is removed.", file.getName()));
                    } else if (file.getName().matches("send_stats_.*.log")) {
                        file.delete();
                        LOGGER.debug(String.format("%s is removed.", file.getName()));
                    } else if (file.getName().matches("recv_stats_.*.log")) {
                        file.delete();
                        LOGGER.debug(String.format("%s is removed.", file.getName()));
                    } else if (file.getName().matches("UCS.Android.Client.Mibevo_.*.log")) {
                        // Retain the latest Mibevo file
                        leaveList.add(file);
                        if (leaveFile == null) {
                            leaveFile = file;
                        } else {
                            if (leaveFile.lastModified() < file.lastModified()) {
                                leaveFile = file;
                            }
                        }
                    }
                }
                // All Mibevo logs but the newest are deleted, and only when there is more than one.
                // On equal times, the first one found is kept.
                if (leaveList.size() > 1) {
                    for (File delFile : leaveList) {
                        if (delFile != leaveFile) {
                            delFile.delete();
                            LOGGER.debug(String.format("%s is removed.", delFile.getName()));
                        }
                    }
                }
                leaveList.clear();
            }
        } catch (Exception ex) {
            LOGGER.warn("Failed to delete old files.", ex);
        }
    }

    /**
     * Only a manual report that is uploading is handled: the state moves on through
     * onClickBackButton, and then cancelUpload is called on that returned state. Only this case
     * returns true.
     */
    public synchronized boolean backActionForManualLogReport() {
        if (isAutoReporting()) {
            return false;
        }

        if (mCurrentState instanceof Sending) {
            mCurrentState = mCurrentState.onClickBackButton();
            mCurrentState.cancelUpload();
            return true;
        }

        return false;
    }

    public synchronized boolean isAutoUploadPending() {
        return mAutoUploadPending;
    }

    public synchronized void setAutoUploadPending(boolean flag) {
        mAutoUploadPending = flag;
    }

    public synchronized boolean isCanceling() {
        return mIsCanceling;
    }

    public synchronized void setIsCanceling(boolean flag) {
        mIsCanceling = flag;
    }

    // Restart a pending manual or auto send report
    public void restartLogReporting() {
        if (isManualPending()) {
            setIsManualPending(false);
            LOGGER.info("Start send report");
            sendReport();
        } else if (isAutoUploadPending()) {
            setAutoUploadPending(false);
            LOGGER.info("Restart auto send report");
            autoSendReport();
        }
    }

    public synchronized void setIsManualPending(boolean flag) {

        mIsManualPending = flag;
    }

    public synchronized boolean isManualPending() {

        return mIsManualPending;
    }

    /**
     * A manual request during an upload replaces any pending auto one; it runs from
     * restartLogReporting once the cancel callback arrives, even when a cancel was already in
     * progress.
     */
    public synchronized void sendReportWhileUploading() {
        setAutoUploadPending(false);
        setIsManualPending(true);
        cancelReportSending();
    }

    ///////////////////////////////////////////////////////////////////////////
    // for state listeners
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onRenderToAfterSend(String message) {

        // These methods only fan the event out to every registered listener, in the set's
        // iteration order.
        for (SendReportStateListener listener : mStateListenerSet) {
            listener.onRenderToAfterSend(message);
        }
    }

    @Override
    public void onRenderToBeforeSend() {

        for (SendReportStateListener listener : mStateListenerSet) {
            listener.onRenderToBeforeSend();
        }
    }

    @Override
    public void onRenderClose() {

        for (SendReportStateListener listener : mStateListenerSet) {
            listener.onRenderClose();
        }
    }

    @Override
    public void onProgress(int progress) {

        for (SendReportStateListener listener : mStateListenerSet) {
            listener.onProgress(progress);
        }
    }

    @Override
    public void onRenderToSending(int progress) {

        for (SendReportStateListener listener : mStateListenerSet) {
            listener.onRenderToSending(progress);
        }
    }
}
