package nz.co.talvavio.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

import nz.co.talvavio.core.AEApplication;
import nz.co.talvavio.core.AEConstants;

public class AEFileUtil {

    /**
     * Copies the bundled manual to the app's files folder when the copy is missing or older than
     * LATEST_PDF_VERSION, and returns the copy's path.
     */
    public static String getPDFFilePath() {
        final Context context = AEApplication.getContext();
        final File file = new File(context.getFilesDir(), AEConstants.PDF_FILENAME);

        if (!file.exists() || file.lastModified() < getLatestPDFVersionMillis()) {
            try {
                InputStream in = context.getAssets().open(AEConstants.PDF_FILENAME);
                OutputStream out = new FileOutputStream(file);
                copyStream(in, out);
                out.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getAbsolutePath();
    }

    /** Copies everything left in the input to the output; neither stream is closed. */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static long getLatestPDFVersionMillis() {
        try {
            return AEConstants.DATE_FORMAT.parse(AEConstants.LATEST_PDF_VERSION).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
