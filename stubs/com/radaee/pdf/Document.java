// Plain stand-in for the commercial renderer's Document that lets the reader run here: it hands
// the document work on to PDFBox (opening, page count, page sizes, pages).
package com.radaee.pdf;

import com.radaee.util.PDFFileStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

import java.io.File;
import java.io.IOException;

public class Document {
    private PDDocument mDoc;

    public Document() {
    }

    /**
     * Opens the PDF at path. Returns 0 when it opened, -10 when the file is missing or unreadable,
     * -1 for any other failure (not a PDF, wrong password, damaged file).
     */
    public synchronized int Open(String path, String password) {
        Close();
        if (path == null)
            return -10;
        File file = new File(path);
        if (!file.isFile() || !file.canRead())
            return -10;
        try {
            mDoc = password == null ? Loader.loadPDF(file) : Loader.loadPDF(file, password);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Opens the file whose path the stream holds; -10 when it holds none. */
    public int OpenStream(PDFFileStream stream, String password) {
        return Open(stream == null ? null : stream.getPath(), password);
    }

    /** Number of pages; 0 when nothing is open. */
    public synchronized int GetPageCount() {
        return mDoc == null ? 0 : mDoc.getNumberOfPages();
    }

    /** Width in PDF points of page i as shown (crop box, turned by /Rotate); 0 for no such page. */
    public synchronized float GetPageWidth(int i) {
        Page page = GetPage(i);
        return page == null ? 0 : page.mWidth;
    }

    /** Height in PDF points of page i as shown (crop box, turned by /Rotate); 0 for no such page. */
    public synchronized float GetPageHeight(int i) {
        Page page = GetPage(i);
        return page == null ? 0 : page.mHeight;
    }

    /** Page i, counted from 0; null when nothing is open or there is no such page. */
    public synchronized Page GetPage(int i) {
        if (mDoc == null || i < 0 || i >= mDoc.getNumberOfPages())
            return null;
        PDPage page = mDoc.getPage(i);
        return new Page(this, page, page.getCropBox(), page.getRotation());
    }

    /** Closes the document; safe to call when nothing is open, or twice. */
    public synchronized void Close() {
        if (mDoc != null) {
            try {
                mDoc.close();
            } catch (IOException e) {
                // nothing more to release
            }
            mDoc = null;
        }
    }
}
