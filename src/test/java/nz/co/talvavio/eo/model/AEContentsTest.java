/*
 * Plain JUnit tests, with no Android runtime, check the rules of AEContents against the bundled
 * Contents.json, which Jackson reads. Loading ignores unknown JSON properties, so fields the model
 * class lacks do not fail parsing. The tests cover page titles, lookups by section index, parsing
 * the title and repeated section parameters of a link URL, and mapping slug paths to pages with
 * fallbacks.
 */
package nz.co.talvavio.eo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The rules of AEContents on the bundled contents: titles, sections, annotation URLs, slugs. */
public class AEContentsTest {

    /**
     * A link URL with an encoded title and two section parameters in order.
     */
    private static final String GO = "talvavio://go?title=Red%20Eye&section=1-1&section=3-2";

    private AEContents mContents;

    @Before
    public void load() throws Exception {
        // The relative path only resolves when tests run from the module's directory.
        mContents = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(new File("src/main/assets/Contents.json"), AEContents.class);
    }

    @Test
    public void titles() {
        assertEquals("The Auckland Eye Manual", mContents.getTitleForPage(3));
        assertEquals("About This Manual", mContents.getTitleForPage(4));
        // Pages 4 and 6 both take the chapter's title, so page 4 is not the only page with that
        // title.
        assertEquals("About This Manual", mContents.getTitleForPage(6));
        assertEquals("Examining the Eye", mContents.getTitleForPage(20));
        // the chapter openings at pages 22 and 30 have their own titles
        assertEquals("Acute Red Eye", mContents.getTitleForPage(21));
        assertEquals("1-1 - Chemical Injury", mContents.getTitleForPage(29));
        // flowcharts narrow to the flowchart on that very page only
        assertEquals("Gradual Loss of Vision", mContents.getTitleForPage(23));
        assertEquals("Interactive Diagnosis Flowcharts", mContents.getTitleForPage(24));
        // conditions narrow to the last entry at or before the page
        assertEquals("2-1 - Stye", mContents.getTitleForPage(31));
        assertEquals("3-2 - Corneal Abrasion", mContents.getTitleForPage(34));
        assertEquals("Referral Contacts", mContents.getTitleForPage(35));
    }

    @Test
    public void brokenTreeGivesNoTitle() {
        mContents.Chapters.get(2).SubChapters = null;
        // With chapter 2's subchapters removed, page 25 gets a null title and no exception.
        assertNull(mContents.getTitleForPage(25));
    }

    @Test
    public void sectionLookups() {
        assertEquals(33, mContents.getPageFromSection("3-1"));
        // An unknown section gives -1 for its page and null for its full name.
        assertEquals(-1, mContents.getPageFromSection("9-9"));
        assertEquals("2-2 - Lid Swelling", mContents.getFullNameFromIndex("2-2"));
        assertNull(mContents.getFullNameFromIndex("9-9"));
    }

    @Test
    public void annotationUrls() {
        assertEquals("Red Eye", mContents.getTitleFromAnnotationURL(GO));
        assertEquals(Arrays.asList("1-1", "3-2"), mContents.getSectionsFromAnnotationURL(GO));
        // A URL that is not a go link has no title, and a null URL has no sections.
        assertNull(mContents.getTitleFromAnnotationURL("http://www.clinic.example"));
        assertNull(mContents.getSectionsFromAnnotationURL(null));
    }

    @Test
    public void slugs() {
        assertEquals(7, mContents.getPageFromSlug(Arrays.asList("examining")));
        assertEquals(33, mContents.getPageFromSlug(Arrays.asList("conditions", "cornea", "dry-eye")));
        // An unknown last part falls back to page 29 instead of failing.
        assertEquals(29, mContents.getPageFromSlug(Arrays.asList("conditions", "cornea", "unknown")));
        // An unknown top-level slug gives page 0.
        assertEquals(0, mContents.getPageFromSlug(Arrays.asList("unknown")));
    }
}
