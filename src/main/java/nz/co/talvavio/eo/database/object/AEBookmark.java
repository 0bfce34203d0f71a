/*
 * One bookmarked page stored by ORMLite, keyed by its page number so each page can be stored once.
 */
package nz.co.talvavio.eo.database.object;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class AEBookmark implements Serializable {

  @DatabaseField(id = true)
	private int mPageNumber;
	
	/**
	 * ORMLite needs a no-argument constructor to build rows it reads.
	 */
	public AEBookmark() {
		super();
	}

	public AEBookmark(int pageNumber) {
		super();
		this.mPageNumber = pageNumber;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	
}
