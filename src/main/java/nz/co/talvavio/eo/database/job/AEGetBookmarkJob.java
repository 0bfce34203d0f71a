/*
 * Runs as a background job that loads every stored bookmark through the ORMLite DAO and hands the
 * list to the application model, which the insert and remove jobs also refresh after they change
 * the table.
 */
package nz.co.talvavio.eo.database.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;

import java.util.List;

import nz.co.talvavio.core.AEApplication;
import nz.co.talvavio.eo.database.object.AEBookmark;
import nz.co.meldavia.android.background.JSABackgroundJob;

public class AEGetBookmarkJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{

  @Override
  public Boolean execute(Context context , Bundle parameters , Handler uiThreadHandler) throws Exception
  {
    
    Dao<AEBookmark, Integer> bookmarkDao = AEApplication.getDbHelper().getTable(AEBookmark.class);
    
    List<AEBookmark> bookmarks = bookmarkDao.queryForAll();
    
    AEApplication.getApplicationModel().setBookmarks(bookmarks);
    
    return null;
  }

  @Override
  public Boolean handleException(Context context,Bundle parameters ,Exception exception,Handler uiThreadHandler)
  {
    // Failures are only logged, so the model keeps whatever bookmark list it held before.
    exception.printStackTrace();
    return null;
  }

}
