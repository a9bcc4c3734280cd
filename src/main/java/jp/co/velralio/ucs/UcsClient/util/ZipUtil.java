/*
 * Copies the regular files of directories into one flat folder, packs a directory's files into a
 * zip archive, and empties a directory tree. copyFilesToDir hands each file to copyFileToDir,
 * which copies by file channel. compressFilesInDir removes any old archive and passes the file
 * list to compressFiles, which writes one entry per file through compressFileIntoZipStream. The
 * copy and zip paths do not descend into subdirectories, and each stops at the first failing file.
 */
package jp.co.velralio.ucs.UcsClient.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipUtil {

    /**
     * バッファサイズ.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     *  Loggerクラスインスタンス
     */
    private static final Logger LOGGER = LoggerFactory
            .getLogger(ZipUtil.class);

    /**
     * 指定されたディレクトリのファイルを指定されたディレクトリコピーする
     *
     * @param srcDir
     *            コピー元ディレクトリ配列（複数指定可）
     * @param destDir
     *            コピー先ディレクトリ
     * @return
     *     true : 成功
     *     false: 失敗
     */
    public static boolean copyFilesToDir(File[] srcDir, File destDir) {

        // 転送先ディレクトリがディレクトリ出ない場合、エラー
        if (!destDir.isDirectory()) {
            LOGGER.error("Specified destination directory is not a directory. "
                    + destDir.getAbsolutePath());
            return false;
        }

        // 転送元ディレクトリ分ループ
        for (File dir : srcDir) {

            // 現在処理中のディレクトリがディレクトリでない場合、エラー
            if (!dir.isDirectory()) {
                LOGGER.error("Input dir is not a directory. "
                        + dir.getAbsolutePath());
                return false;
            }

            // ファイルコピー
            File[] fileArray = dir.listFiles();
            for (File file : fileArray) {
                // Files copied before a failure stay in destDir, so a false result can leave it
                // partly filled. Copying is flat: two source directories holding the same file
                // name collide, and the second copy fails the whole call.
                if (!copyFileToDir(file, destDir)) {
                    LOGGER.error("Failed to copy a file to working directory. Aborting.");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 指定ディレクトリ内のファイルをzipファイルに圧縮する
     *
     * @param srcDir
     *            ZIP化するファイルの存在するディレクトリ。（サブディレクトリ制作不能）
     * @param destFile
     *            ZIPファイル
     * @return
     *     true : 成功
     *     false: 失敗
     */
    public static boolean compressFilesInDir(File srcDir, File destFile) {

        // 圧縮元ディレクトリが、ディレクトリでない場合、エラー
        if (!srcDir.isDirectory()) {
            LOGGER.error("Specified source directory is not a directory. "
                    + srcDir.getAbsolutePath());
            return false;
        }

        // 出力Zipファイルが存在する場合、削除する
        if (destFile.exists() == true) {
            // The old archive must be removed first, because compressFiles rejects a destination
            // that is an existing file.
            boolean result = destFile.delete();
            if (result != true) {
                LOGGER.error("Failed to delete existing destination file. "
                        + destFile.getAbsolutePath());
                return false;
            }
        }

        // 指定ディレクトリのファイルを圧縮する
        File[] srcFiles = srcDir.listFiles();
        // A subdirectory in srcDir cannot be opened as an input stream, so it makes compression
        // fail rather than being skipped. Entries follow listFiles order, which is not guaranteed
        // to be sorted.
        boolean result = compressFiles(srcFiles, destFile);
        // 失敗した場合、ファイルを削除しておく
        if (result != true) {
            // On failure the partial archive is removed; the result of this delete is ignored.
            if (destFile.exists() == true) {
                destFile.delete();
            }
        }
        return result;
    }

    // 以下private method
    /******************************************************/
    /**
     * 単一ファイルを指定パスにコピーする
     *
     * @param srcFile
     *            ログファイル
     * @param destDir
     *            ログコピー先ディレクトリ
     * @return
     *     true : 成功
     *     false: 失敗
     */
    private static boolean copyFileToDir(File srcFile, File destDir) {

        // 指定ファイルが通常ファイルでない場合、スキップ
        if (!srcFile.isFile()) {
            LOGGER.error("Specified file is directory. "
                    + srcFile.getAbsolutePath());
            // Returning true skips subdirectories and other non-regular entries instead of
            // aborting the whole copy.
            return true;
        }

        // 転送先ファイルオブジェクト生成
        File destFile = new File(destDir, srcFile.getName());

        // 転送先が存在すれば処理異常終了。
        if (destFile.exists() == true) {
            // An existing file is not overwritten; a name clash fails the copy.
            LOGGER.error("File " + destFile.getName() + " already exists. Aborting.");
            return false;
        }

        // 転送先がディレクトリでない場合、エラー
        if (!destDir.isDirectory()) {
            LOGGER.error("Specified destination directory is not a directory. "
                    + destDir.getAbsolutePath());
            return false;
        }
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        FileChannel channelIn = null;
        FileChannel channelOut = null;
        // Stays true unless closing the output stream fails; a failure closing the input stream is
        // only logged.
        boolean closed = true;
        try {
            // 転送
            fileInputStream = new FileInputStream(srcFile);
            channelIn = fileInputStream.getChannel();
            fileOutputStream = new FileOutputStream(destFile);
            channelOut = fileOutputStream.getChannel();
            // The whole source length is requested in one transferFrom call, written from offset 0
            // of the new file.
            channelOut.transferFrom(channelIn, 0, channelIn.size());
        } catch (IOException ioe) {
            LOGGER.error("Error has occurred during copying log file. From "
                    + srcFile.getAbsolutePath()
                    + " to " + destFile.getAbsolutePath()
                    + " Message:" + ioe.getMessage());
            return false;
        } finally {
            // ストリームを閉じると、取得したチャネルも閉じられる
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException ioex) {
                LOGGER.error("Error has occurred during closing input stream of log file. "
                        + srcFile.getAbsolutePath()
                        + " Message:" + ioex.getMessage());
            }
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException ioex) {
                LOGGER.error("Error has occurred during closing output stream of log file. "
                        + destFile.getAbsolutePath()
                        + " Message:" + ioex.getMessage());
                closed = false;
            }
        }
        return closed;
    }

    /**
     * 指定されたファイルをzipファイルに圧縮する
     *
     * @param fileArray
     *            Zipを行うファイルの名前リスト
     * @param destFile
     *            ZIPファイル
     * @return
     *     true : 成功
     *     false: 失敗
     */
    private static boolean compressFiles(File[] fileArray, File destFile) {

        // 指定された出力ファイルが既にファイルとして存在する場合、エラー
        if (destFile.isFile() == true) {
            LOGGER.error("Specified zip file is a directory. "
                    + destFile.getAbsolutePath());
            return false;
        }

        LOGGER.info("Compression start.");

        // Only zout is closed in finally; closing it also closes the wrapped FileOutputStream, and
        // this runs even on the early return false inside the loop.
        ZipOutputStream zout = null;
        boolean closed = true;
        try {
            zout = new ZipOutputStream(
                    new FileOutputStream(destFile));
            // Each file becomes one entry named by its bare file name, so the archive is flat.
            for (File file : fileArray) {
                if (!compressFileIntoZipStream(file, zout)) {
                    return false;
                }
            }
        } catch (FileNotFoundException fne) {
            // Only failure to create the archive file arrives here; errors while adding entries
            // are caught inside compressFileIntoZipStream.
            LOGGER.error("Compression target file not found. "
                    + destFile.getAbsolutePath()
                    + " Message:" + fne.getMessage());
            return false;
        } finally {
            if (zout != null) {
                try {
                    zout.close();
                } catch (IOException ioe) {
                    LOGGER.error("Error has occurred during closing zip output stream to compress files. Message:"
                            + ioe.getMessage());
                    // Closing writes the zip's central directory, so a failed close counts as
                    // failure even after all entries were added.
                    closed = false;
                }
            }
        }
        return closed;
    }

    /**
     * 順に指定されたファイルをzipファイルに追加する
     *
     * @param srcFile 圧縮対象ファイル
     * @param zout ZipOutputStream
     * @return 成功時:true、失敗時:false。
     */
    private static boolean compressFileIntoZipStream(File srcFile,
            ZipOutputStream zout) {
        // ログ圧縮
        ZipEntry zentry = new ZipEntry(srcFile.getName());
        FileInputStream fis = null;
        boolean closed = true;
        try {
            // The entry header is written before the source is opened, so the entry is already in
            // the stream if opening the file then fails.
            zout.putNextEntry(zentry);
            fis = new FileInputStream(srcFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            int readCount;
            // read returns -1 at end of file; only readCount bytes of each chunk are valid, so the
            // shorter last chunk is written without stale bytes.
            while ((readCount = fis.read(buffer)) != -1) {
                zout.write(buffer, 0, readCount);
            }
        } catch (IOException ioe) {
            LOGGER.error("Error has occurred during compressing log file. "
                    + srcFile.getAbsolutePath()
                    + " Message:" + ioe.getMessage());
            return false;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                // closeEntry shares the try with fis.close, so if closing the input throws, this
                // call is skipped and the method returns false.
                zout.closeEntry();
            } catch (IOException ioex) {
                LOGGER.error("Error has occurred during closing file input stream of log file. "
                        + srcFile.getAbsolutePath()
                        + " Message:" + ioex.getMessage());
                closed = false;
            }
        }
        return closed;
    }

    /**
     * 指定ディレクトリ配下のファイル、ディレクトリを再帰的に削除する
     *
     * @param path  指定パス。
     */
    public static void cleanDir(File path) {
        // Recursion empties each subdirectory before deleting it, because File.delete removes only
        // an empty directory. path itself is kept, and delete results are not checked.
        for (File file : path.listFiles()) {
            if (file.isDirectory()) {
                cleanDir(file);
            }
            file.delete();
        }
    }

}
