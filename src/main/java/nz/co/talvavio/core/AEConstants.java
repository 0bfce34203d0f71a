/*
 * Shared constants for the app: file names of the bundled manual and JSON data, debug proxy
 * settings, share and link prefixes, contents section ids and names, landscape page numbers and a
 * date format.
 */
package nz.co.talvavio.core;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AEConstants {

    public static final String PDF_FILENAME = "The Auckland Eye Manual.pdf";
    public static String LATEST_PDF_VERSION = "2014-03-03 12:22";

    public static final String TAG = "AE";

    /**
     * AEApplication's getDebugProxyHost and getDebugProxyHostPort return these two values, and its
     * isDebugProxy returns DEBUG_PROXY.
     */
    public static final String DEBUG_PROXY_HOST_IP = "192.168.6.9";
    public static final int    DEBUG_PROXY_HOST_PORT = 8888;
    public static final String            DEBUG_EMAIL = "debug@mail.example";

    // server endpoints
    public static final String SERVER_ENDPOINT_HTTP = "";

    /**
     * Two forms of the share prefix: one puts an http scheme in front of the custom talvavio
     * scheme, and the other is the custom scheme alone.
     */
    public static final String                  SHARE_PREFIX = "http://talvavio://";
    public static final String             SHARE_PREFIX_TEST = "talvavio://";
    public static final String          CONTENTS_JSON_FILENAME = "Contents.json";
    public static final String          GLOSSARY_JSON_FILENAME = "Glossary.json";
    public static final String DIAGRAM_ANNOTATION_PREFIX = "talvavio://go?";

    // contents section ids
    public static final int COMMON_EYE_CONDITIONS_ID = 3;

    // contents category names
    public static final String COMMON_EYE_CONDITIONS_NAME = "Common Eye Conditions";

    // dates
    public static SimpleDateFormat DATE_FORMAT     = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    public static final String SUBMIT_REPORT_URL       = "";

    // hyperlink prefixes
    public static final String GOOGLE_MAPS_URL = "https://maps.google.com";
    public static final String WEBSITE_URL     = "http://www.clinic.example";
    public static final String PHONE           = "tel:";
    public static final String EMAIL_ADDRESS   = "mailto:admin@clinic.example";


    // landscape pagenumbers
    public static final List<Integer> LANDSCAPE_PAGENUMBERS = Arrays.asList(21,22,23,24,25,26,27,28);
    /**
     * Section id and display name of the flowcharts, paired the same way as
     * COMMON_EYE_CONDITIONS_ID and COMMON_EYE_CONDITIONS_NAME.
     */
    public static final int FLOWCHARTS_ID = 2;
    public static final String FLOWCHARTS_NAME = "Interactive Diagnosis Flowcharts";
}
