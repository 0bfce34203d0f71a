/*
 * Background job that stores a bookmark for one page and, only when a new row was added, reloads
 * all bookmarks into the application model. Callers build the parameters with buildBundle so the
 * page number sits under the key that execute reads.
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

public class AEInsertBookmarkJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{

  private static final String EXTRA_PAGENO = "extra_pageno";

  
  
  @Override
  public Boolean execute(Context context , Bundle parameters , Handler uiThreadHandler) throws Exception
  {
    if(AEApplication.isDebugging())
    {
      JSALogUtil.currentMethod();
    }
    
    Dao<AEBookmark, Integer> bookmarkDao = AEApplication.getDbHelper().getTable(AEBookmark.class);
    Integer pageNumber = (Integer) parameters.getSerializable(EXTRA_PAGENO);
    AEBookmark newBookmark = new AEBookmark(pageNumber);
    
    // ORMLite returns the given object when it inserts a row and the row it found otherwise;
    // AEBookmark shows no equals override, so any other object here means the page was already
    // bookmarked.
    AEBookmark result =  bookmarkDao.createIfNotExists(newBookmark);
    
    // A duplicate returns false without touching the model, since the stored list has not changed.
    if(result.equals(newBookmark) == false)
    {
      return false;
    }
    
    AEApplication.getApplicationModel().setBookmarks(bookmarkDao.queryForAll());
    return true;
 
  }

  @Override
  public Boolean handleException(Context context,Bundle parameters ,Exception exception,Handler uiThreadHandler)
  {
    exception.printStackTrace();
    return null;
  }
  
  /**
   * The key must match the one execute reads, or the page number comes back null.
   */
  public static Bundle buildBundle(Integer pageNumber)
  {
    Bundle b = new Bundle();
    b.putInt(EXTRA_PAGENO, pageNumber);
    return b;
  }

}
