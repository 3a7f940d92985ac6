/*
 * Thread that downloads a URL into targetFile. If the byte count disagrees with the reported
 * length, it deletes the file. Otherwise it renames a .tmp file in the loader's cache directory to
 * the decoded last path segment of its name. It then decodes resultFile with
 * ImageLoader.decodeScaled for the given type. The result is posted to the handler as a message
 * with what 0, so the handler gets a message even when the download failed.
 */
package cn.torralor.exitpage.common;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

final class DownloadTask2 extends Thread {
    final ImageLoader host;
    final String url;
    final File targetFile;
    final String fileName;
    final Handler handler;
    final File resultFile;
    final int type;

    DownloadTask2(ImageLoader host, String url, File targetFile, String fileName, Handler handler, File resultFile, int type) {
        this.host = host;
        this.url = url;
        this.targetFile = targetFile;
        this.fileName = fileName;
        this.handler = handler;
        this.resultFile = resultFile;
        this.type = type;
    }

    @Override
    public final void run() {
        InputStream input = null;
        OutputStream output = null;
        try {
            URL u = new URL(url);
            URLConnection conn = u.openConnection();
            conn.connect();
            // getContentLength returns -1 when the server sends no length; the check below
            // compares sizes only when the length is positive.
            int fileLength = conn.getContentLength();
            input = new BufferedInputStream(conn.getInputStream(), 8192);
            output = new BufferedOutputStream(new FileOutputStream(this.targetFile), 8192);
            long copied = ImageLoader.copyStream(input, output);
            // Example: the header says 10000 bytes but 8000 arrive, so the partial file is
            // deleted. With no length header (-1), any copied size is kept.
            if (copied != (long) fileLength && fileLength > 0) {
                this.targetFile.delete();
            } else {
                // The .tmp path is built from the loader's cacheDir and fileName, separately from
                // targetFile.
                String filePath = this.host.cacheDir + this.fileName + ".tmp";
                String newFilePath = this.host.cacheDir + this.fileName;
                File file = new File(filePath);
                if (file.exists()) {
                    // Drop the query part, decode, and rename the temp file to the last path segment
                    String realNamePath = newFilePath;
                    // Example: the name a/b%20c.png?x=1 is cut at the ? and decoded to a/b c.png.
                    // The file is then renamed to "b c.png" in the same folder.
                    if (newFilePath.contains("?")) {
                        int end = realNamePath.indexOf("?");
                        realNamePath = realNamePath.substring(0, end);
                    }
                    realNamePath = URLDecoder.decode(realNamePath);
                    int idx = realNamePath.lastIndexOf("/");
                    String name = realNamePath.substring(idx + 1);
                    file.renameTo(new File(file.getParent() + "/" + name));
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes whichever streams were opened, whether the copy succeeded or threw; a close
            // error is only printed.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Runs after every outcome caught above, including failed downloads, so the handler always
        // receives a message for this task.
        Message msg = handler.obtainMessage(0, ImageLoader.decodeScaled(resultFile.getAbsolutePath(), type));
        handler.sendMessage(msg);
    }
}
