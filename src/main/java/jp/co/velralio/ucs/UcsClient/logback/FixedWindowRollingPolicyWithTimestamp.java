/*
 * Replaces logback's numbered-window rollover with a rename of the active log to a name made from
 * a separately stored date pattern, then prunes older renamed files. setFileNamePattern keeps the
 * caller's pattern for itself and gives the parent a fixed "%i.log" pattern, so start() must run
 * after the pattern is set; it builds the FileNamePattern before super.start(). Each rollover
 * renames the active file and, when mMaxHistory is zero or more, clean() lists the files in that
 * pattern's directory that match it, sorts them newest first, and deletes all but the first
 * mMaxHistory.
 */
package jp.co.velralio.ucs.UcsClient.logback;

import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.helper.FileNamePattern;
import ch.qos.logback.core.rolling.helper.RenameUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class FixedWindowRollingPolicyWithTimestamp extends FixedWindowRollingPolicy {

    static final String FNP_NOT_SET = "The FileNamePattern option must be set before using FixedWindowRollingPolicyWithTimestamp. ";

    private String mTimestampFileNamePatternStr;
    private FileNamePattern mTimestampFileNamePattern;
    private int mMaxHistory;
    RenameUtil renameUtil = new RenameUtil();

    @Override
    public void start() {

        if (mTimestampFileNamePatternStr == null) {
            addWarn(FNP_NOT_SET);
            throw new IllegalStateException(FNP_NOT_SET
                    + "See also http://logback.qos.ch/codes.html#tbr_fnp_not_set");
        }

        mTimestampFileNamePattern = new FileNamePattern(mTimestampFileNamePatternStr, this.context);

        super.start();
    }

    @Override
    public void rollover() {

        // The new name comes from the active file's last-modified time, not the current time, so
        // it names the moment of the file's last write.
        String toMarker = mTimestampFileNamePattern.convert(new Date(new File(getActiveFileName()).lastModified()));
        addInfo("Renaming current logfile to " + toMarker);
        renameUtil.rename(getActiveFileName(), toMarker);

        // mMaxHistory is an int that starts at 0, and with 0 every matching file, including the
        // one just renamed, is deleted; any negative value turns pruning off.
        if (mMaxHistory >= 0) {
            clean();
        }
    }

    public int getMaxHistory() {
        return mMaxHistory;
    }

    public void setMaxHistory(int mMaxHistory) {
        this.mMaxHistory = mMaxHistory;
    }

    private void clean() {

        String regex = mTimestampFileNamePattern.toRegex();
        // The parent of the regex path is used as the directory that holds the renamed files.
        File f = new File(regex);
        File fileDir = f.getParentFile();
        File[] aFiles = fileDir.listFiles(new LogFilenameFilter(mTimestampFileNamePattern));

        if (aFiles.length > mMaxHistory) {
            Arrays.sort(aFiles, new LastModifiedComparator());

            int nSize = aFiles.length;
            // Example: with mMaxHistory 3 and five matches sorted newest first, indexes 3 and 4
            // are deleted and the three newest stay.
            for (int i = mMaxHistory; i < nSize; i++) {
                File file = aFiles[i];
                addInfo("Deleting " + file.getAbsolutePath());
                file.delete();
            }
        }
    }

    @Override
    public void setFileNamePattern(String fnp) {
        super.setFileNamePattern("%i.log");
        mTimestampFileNamePatternStr = fnp;
    }

    @Override
    public String getFileNamePattern() {
        return mTimestampFileNamePatternStr;
    }

    /**
     * Orders files by last-modified time, newest first, and treats equal times as equal.
     */
    private class LastModifiedComparator implements Comparator<File> {

        @Override
        public int compare(File o1, File o2) {
            if (o1.lastModified() > o2.lastModified()) {
                return -1;
            } else {
                if (o1.lastModified() < o2.lastModified()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }

    private class LogFilenameFilter implements FilenameFilter {

        FileNamePattern mFileNamePattern;

        public LogFilenameFilter(FileNamePattern fileNamePattern) {
            mFileNamePattern = fileNamePattern;
        }

        @Override
        public boolean accept(File file, String name) {

            File f = new File(file, name);

            // A file matches only when converting its own last-modified time back through the
            // pattern gives exactly its path, so a renamed file whose time has since changed is no
            // longer counted or pruned.
            return f.equals(new File(mFileNamePattern.convert(new Date(f.lastModified()))));
        }
    }
}
