/*
 * Loads the glossary JSON asset off the UI thread and sets the parsed AEGlossary on the
 * application model. execute reads the file with loadJSONFromAsset, then parses it with mapResult,
 * and stores the result only when the read gave text. A read error becomes null and leaves the
 * model untouched. A parse error reaches handleException, which prints it. Neither callback
 * returns a value other than null.
 */
package nz.co.talvavio.eo.model.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import nz.co.talvavio.core.AEApplication;
import nz.co.talvavio.core.AEConstants;
import nz.co.talvavio.eo.model.AEGlossary;
import nz.co.talvavio.util.AEFileUtil;
import nz.co.meldavia.android.background.JSABackgroundJob;

public class AECacheModelGlossaryJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    @Override
    public Boolean execute(Context context, Bundle params, Handler uiThreadHandler) throws Exception {
        final String jsonString = loadJSONFromAsset(context);
        // Without text from the asset, setGlossary is not called and any earlier glossary stays in
        // place.
        if (jsonString != null) {
            final AEGlossary glossary = mapResult(AEGlossary.class, jsonString);
            AEApplication.getApplicationModel().setGlossary(glossary);
        }

        return null;
    }

    @Override
    public Boolean handleException(Context context, Bundle params, Exception exception, Handler uiThreadHandler) {
        exception.printStackTrace();
        return null;
    }

    public static <T> T mapResult(Class<T> clazz, String content) throws Exception {
        ObjectMapper mapper = AEApplication.getObjectMapper();
        // Turning off FAIL_ON_UNKNOWN_PROPERTIES lets extra keys in the glossary file be skipped
        // instead of throwing.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.readValue(content, clazz);
    }

    public String loadJSONFromAsset(Context context) {
        String json = null;
        try {

            InputStream is = context.getAssets().open(AEConstants.GLOSSARY_JSON_FILENAME);

            // Read to the end of the stream: available() and a single read may give less than the
            // whole asset.
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            AEFileUtil.copyStream(is, out);

            is.close();

            // Decoding happens once over the full byte buffer, so UTF-8 characters are not cut at
            // read boundaries.
            json = new String(out.toByteArray(), "UTF-8");


        } catch (IOException ex) {
            // A missing or unreadable asset is printed, and execute receives null.
            ex.printStackTrace();
            return null;
        }
        return json;

    }
}
