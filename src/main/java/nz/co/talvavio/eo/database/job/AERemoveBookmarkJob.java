/*
 * Background job that deletes the bookmark for one page and, when a row was removed, reloads all
 * bookmarks into the application model; buildBundle supplies the page number under the key execute
 * reads.
 */
package nz.co.talvavio.eo.database.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;

import nz.co.talvavio.core.AEApplication;
import nz.co.talvavio.eo.database.object.AEBookmark;
import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSALogUtil;

public class AERemoveBookmarkJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
  private static final String EXTRA_PAGENO = "extra_pageno";
  
  
  @Override
  public Boolean execute(Context context,Bundle parameters, Handler uiThreadHandler) throws Exception
  {
    if(AEApplication.isDebugging())
    {
      JSALogUtil.currentMethod();
    }
    
    Dao<AEBookmark, Integer> bookmarkDao = AEApplication.getDbHelper().getTable(AEBookmark.class);
    Integer pageNumber = (Integer) parameters.getSerializable(EXTRA_PAGENO);
    AEBookmark bookmarkToDelete = new AEBookmark(pageNumber);
    
    // The delete matches on the id field, the page number, and returns the count of rows removed,
    // so 0 means that page had no bookmark.
    int result = bookmarkDao.delete(bookmarkToDelete);
    
    // Only a real removal refreshes the model; otherwise false is returned and the list stays as
    // it was.
    if(result== 1)
    {
      AEApplication.getApplicationModel().setBookmarks(bookmarkDao.queryForAll());
      return true;
    }
    
    return false;
  }
  
  @Override
  public Boolean handleException(Context context,Bundle parameters, Exception exception, Handler uiThreadHandler)
  {
    exception.printStackTrace();
    return null;    
  }
  
  public static Bundle buildBundle(Integer pageNumber)
  {
    Bundle b = new Bundle();
    b.putInt(EXTRA_PAGENO, pageNumber);
    return b;
    
  }
}
