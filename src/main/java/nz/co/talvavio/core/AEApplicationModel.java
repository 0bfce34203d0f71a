/*
 * Holds the app's shared state, which is the bookmark list, the contents and the glossary, and
 * dispatches a named update event after each setter so listeners read the new value.
 */
package nz.co.talvavio.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nz.co.talvavio.eo.database.object.AEBookmark;
import nz.co.talvavio.eo.model.AEContents;
import nz.co.talvavio.eo.model.AEGlossary;
import nz.co.meldavia.android.model.JSAModel;

public class AEApplicationModel extends JSAModel {

    public static final String UPDATE_BOOKMARKS = "update_bookmarks";
    public static final String UPDATE_CONTENTS = "update_contents";
    public static final String UPDATE_GLOSSARY = "update_glossary";

    private List<AEBookmark> mBookmarks;
    private AEContents mContents;
    private AEGlossary mGlossary;

    public AEApplicationModel(Context context) {
        super(context);
        mBookmarks = new ArrayList<AEBookmark>();
    }

    public List<AEBookmark> getBookmarks() {
        return mBookmarks;
    }

    public void setBookmarks(List<AEBookmark> bookmarks) {
        // Copies into the model's own list rather than keeping the caller's, so the argument must
        // not be the list from getBookmarks, which clear would empty first.
        mBookmarks.clear();
        mBookmarks.addAll(bookmarks);
        dispatchEvent(UPDATE_BOOKMARKS);
    }

    public List<Integer> getBookmarksIntegers() {
        // Maps each bookmark to its page number in list order, so bookmarks on pages 5 and 12 give
        // [5, 12].
        List<Integer> pageNumbers = new ArrayList<Integer>(mBookmarks.size());
        for (AEBookmark bookmark : mBookmarks) {
            pageNumbers.add(bookmark.getPageNumber());
        }
        return pageNumbers;
    }

    public AEContents getContents() {
        return mContents;
    }

    public void setContents(AEContents contents) {
        mContents = contents;
        dispatchEvent(UPDATE_CONTENTS);
    }

    public AEGlossary getGlossary() {
        return mGlossary;
    }

    public void setGlossary(AEGlossary glossary) {
        mGlossary = glossary;
        dispatchEvent(UPDATE_GLOSSARY);
    }
}
