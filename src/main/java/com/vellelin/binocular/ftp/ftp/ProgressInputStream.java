/*
 * Wraps the stream an upload reads from. After each read that returns data, it adds the count to a
 * running total and passes FTP_UPLOAD_LOADING, that total and the file to the listener.
 */
package com.vellelin.binocular.ftp.ftp;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes the upload's reads through and reports the bytes read so far as FTP_UPLOAD_LOADING.
 */
public class ProgressInputStream extends FilterInputStream {
    private FtpClientManager.UploadProgressListener listener;
    private File file;
    /**
     * Running total of bytes read; skip is passed straight to the wrapped stream and is not
     * counted here.
     */
    private long readSize;

    public ProgressInputStream(InputStream in, FtpClientManager.UploadProgressListener listener, File file) {
        super(in);
        this.listener = listener;
        this.file = file;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // The -1 that marks the end of the stream is passed on without a report.
        if (b >= 0) report(1);
        return b;
    }

    // read(byte[]) comes here too
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int count = super.read(b, off, len);
        if (count > 0) report(count);
        return count;
    }

    private void report(int count) {
        readSize += count;
        if (listener != null) {
            listener.onUploadProgress(FtpClientManager.FTP_UPLOAD_LOADING, readSize, file);
        }
    }
}
