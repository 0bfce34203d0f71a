// Plain stand-in for the commercial renderer's PDFFileStream that lets the reader run here:
// it only holds the path of the file, which Document.OpenStream then opens with PDFBox.
package com.radaee.util;

import java.io.File;

public class PDFFileStream {
    private String mPath;

    /** Remembers the path; true when it names a readable file. */
    public boolean open(String path) {
        mPath = path;
        if (path == null)
            return false;
        File file = new File(path);
        return file.isFile() && file.canRead();
    }

    public void close() {
        mPath = null;
    }

    /** The path given to open, or null before open or after close. */
    public String getPath() {
        return mPath;
    }
}
