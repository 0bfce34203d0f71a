/*
 * Shows the document's pages as a grid of thumbnails, either every page or only the bookmarked
 * ones, chosen by a static state that outlives the fragment. onStart opens the document and lists
 * every page index, and updateView copies either that list or the bookmark page numbers into the
 * list the adapter shows. For each row the adapter shows a cached bitmap, or the page number as a
 * placeholder while a BitmapWorkerTask renders the page off the UI thread and then fills the row
 * and the shared cache. A click asks the hosting activity to show a page, a long click inserts or
 * removes a bookmark through a service, and the model's bookmark event refreshes the grid.
 */
package nz.co.talvavio.ui.overview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import nz.co.talvavio.R;
import nz.co.talvavio.core.AEApplication;
import nz.co.talvavio.core.AEApplicationModel;
import nz.co.talvavio.eo.AEJobUtil;
import nz.co.talvavio.eo.database.object.AEBookmark;
import nz.co.talvavio.ui.AEOverviewActivity;
import nz.co.talvavio.util.AEFileUtil;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

/**
 * Fragment which displays a grid view of PDF pages.
 */
public class AEOverviewFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {
    /**
     * Opened in onStart and closed in onStop; the background tasks read it through render, so it
     * is usable only between those two calls.
     */
    private Document doc;
    private Page page                          = null;
    private GridView mGridView;
    /**
     * Every page index of the open document, 0 to count-1, rebuilt on each onStart.
     */
    private ArrayList<Integer> mAllPages       = new ArrayList<>();
    /**
     * The very list object handed to the adapter, so updateView changes it in place with clear and
     * addAll rather than replacing it.
     */
    private ArrayList<Integer> mAdapterPages   = new ArrayList<>();
    /**
     * First visible grid position of the other state, swapped in and out by toggleShowBookmarks.
     */
    private int mSavedIndex                    = 0;
    private int mSavedOffset                   = 0;
    private BaseAdapter mAdapter;
    /**
     * Started thumbnail tasks keyed by page number; onPostExecute removes an entry and onStop
     * cancels the ones still stored.
     */
    private SparseArray<BitmapWorkerTask> mTasks;
    private FragmentListener mFragmentListener;
    private boolean mViewsInitialised;
    /**
     * Static, so every instance shares one cache and keeps it across recreation; initialiseCache
     * builds a fresh one each time the activity is created.
     */
    private static LruCache<String, Bitmap> mMemoryCache;
    /**
     * Static as well, so the ALL or SAVED choice survives the fragment being recreated.
     */
    private static State mState                = State.ALL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.overview_fragment, container, false);
        
        mGridView = (GridView) v.findViewById(R.id.pdf_grid_view);
        
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Retains this instance across activity recreation such as rotation.
        super.setRetainInstance(true);
        
        if (getActivity() instanceof FragmentListener)
            mFragmentListener = (FragmentListener) getActivity();

        initialiseCache();
        
        mAdapter = new OverviewGridViewAdapter(getActivity(), mAdapterPages);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new GridItemClickListener());
        mGridView.setOnItemLongClickListener(new GridItemLongClickListener());

        mTasks = new SparseArray<>();

        // updateView does nothing until this is set, because it needs mAdapter.
        mViewsInitialised = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        
        if (AEApplication.isDebugging())
            JSALogUtil.currentMethod();

        // Registers for bookmark changes, which arrive in onEvent; onStop unregisters.
        AEApplication.getApplicationModel().registerListener(this);
        
        doc = new Document();
        String pathToFile = AEFileUtil.getPDFFilePath();
        doc.Open(pathToFile, null);

        // Cleared first so a second onStart does not append duplicates; a 12-page document gives 0
        // to 11.
        mAllPages.clear();
        for(int i = 0; i < doc.GetPageCount(); i++)
            mAllPages.add(i);

        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (AEApplication.isDebugging())
            JSALogUtil.currentMethod();

        AEApplication.getApplicationModel().unregisterListener(this);

        if (mTasks != null) {
            // Cancels thumbnail tasks still outstanding before the document they render closes.
            // onStart rebinds the rows, which starts them again.
            int nsize = mTasks.size();
            for(int i = 0; i < nsize; i++) {
                BitmapWorkerTask task = mTasks.valueAt(i);
                task.cancel(true);
            }
        }
        doc.Close();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (AEApplication.isDebugging())
            JSALogUtil.currentMethod();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (AEApplication.isDebugging())
            JSALogUtil.currentMethod();
    }

    /**
     * Update grid view when a bookmark is added or removed.
     */
    private void updateView() {
        // Skips the refresh when the fragment is not attached or the adapter does not exist yet.
        if (isAdded() && mViewsInitialised) {
            mAdapterPages.clear();
            mAdapterPages.addAll(mState.equals(State.ALL) ? mAllPages : AEApplication.getApplicationModel().getBookmarksIntegers());
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Only the bookmark update event refreshes the grid; any other event is ignored.
        if (event.equals(AEApplicationModel.UPDATE_BOOKMARKS))
            updateView();
    }

    /**
     * Draws one page into a bitmap of the thumbnail row size, first trying RenderThumb and
     * otherwise rendering the page scaled to fit and centred on a white rectangle. Returns null
     * when rendering fails or throws.
     */
    protected Bitmap render(int pageno, WeakReference<ImageView> imageViewReference) {
        Bitmap bitmap = null;
        page = doc.GetPage(pageno);
        //dimensions of the page
        float pageWidth = doc.GetPageWidth(pageno);
        float pageHeight = doc.GetPageHeight(pageno);

        final int imageWidth = (int) getResources().getDimension(R.dimen.overview_grid_rowwidth);
        final int imageHeight = (int) getResources().getDimension(R.dimen.overview_grid_rowheight);

        try {
            Bitmap bmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(0);
            float ratiox = imageWidth / pageWidth;
            float ratioy = imageHeight / pageHeight;
            // Keeps the smaller ratio so the whole page fits. Thumb 200x300, page 600x800: ratiox
            // 0.333, ratioy 0.375, so 0.333 gives 200x266.7 with a vertical margin of (300 -
            // 266.7) / 2 = 16.7 at top and bottom.
            ratiox = ratiox > ratioy ? ratioy : ratiox;

            if (!page.RenderThumb(bmp)) {
                Canvas canvas = new Canvas(bmp);
                Paint paint = new Paint();
                paint.setARGB(255, 255, 255, 255);
                canvas.drawRect((imageWidth - pageWidth * ratiox) / 2, (imageHeight - pageHeight * ratiox) / 2,
                        (imageWidth + pageWidth * ratiox) / 2, (imageHeight + pageHeight * ratiox) / 2, paint);
                // Matches the white rectangle: x starts at its left edge and y at its bottom edge
                // with a negative scale, so the page is drawn upward into the rectangle.
                Matrix mat = new Matrix(ratiox, -ratiox,
                        (imageWidth - pageWidth * ratiox) / 2, (imageHeight + pageHeight * ratiox) / 2);
                boolean is_render = page.RenderToBmp(bmp, mat);
                
                if (is_render)
                    bitmap = bmp;
                
                // Frees the matrix once rendering is done.
                mat.Destroy();

                if (!page.RenderIsFinished())
                    bmp.recycle();
            } else {
                bitmap = bmp;
            }
            page.Close();
        } catch (Exception e) { }
        return bitmap;
    }

    /** AsyncTask that performs the bitmap rendering outside the UI thread **/
    public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        /**
         * Weak references, so a pending task does not keep row views reachable after the grid
         * drops them.
         */
        private final WeakReference<ImageView> imageViewReference;
        private final WeakReference<TextView> textViewReference;
        private int position = 0;
        private AEOverviewActivity mActivity;

        public BitmapWorkerTask(AEOverviewActivity activity, ImageView imageView, TextView textView) {
            mActivity = activity;
            imageViewReference = new WeakReference<ImageView>(imageView);
            textViewReference = new WeakReference<TextView>(textView);
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            position = params[0];

            //Call the render method of the fragment
            AEOverviewFragment fragment = (AEOverviewFragment) mActivity.getSupportFragmentManager().getFragments().get(0);

            return fragment.render(position, imageViewReference);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task's result is dropped, so nothing is shown or cached.
            if (isCancelled())
                bitmap = null;
            try {
                if (imageViewReference != null && textViewReference != null && bitmap!=null) {
                    ImageView imageView = imageViewReference.get();
                    TextView textView = textViewReference.get();
                    // Rows are recycled, and updateRow sets this text to the page number, so a
                    // mismatch means the row now shows another page. A task for page 5 that ends
                    // after its row was rebound to page 17 is ignored.
                    if (textView.getText().equals(String.valueOf(position))) {
                        imageView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.GONE);
                        imageView.setImageBitmap(bitmap);
                        addBitmapToMemoryCache(String.valueOf(position), bitmap);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs whether or not the bitmap was used, so the entry is cleared once the task ends.
            mTasks.remove(position);
        }
    }

    /** Switches between all pages and bookmarked pages, restoring the previously saved grid position **/
    public void toggleShowBookmarks(int position) {
        // Position 0 shows all pages and 1 bookmarks. The index saved for the other state is
        // restored and the current first visible position is kept for the next switch: scrolled to
        // 40 in ALL, switching to SAVED restores 0 and saves 40, and switching back restores 40.
        toggleState(position);
        final int tempIndex = mSavedIndex;
        mSavedIndex = mGridView.getFirstVisiblePosition();
        updateView();
        // Posted so the selection runs after the grid has taken in the data change from
        // updateView.
        mGridView.post(new Runnable() {
            @Override
            public void run() {
                mGridView.setSelection(tempIndex);
            }
        });
    }

    private void toggleState(int position) {
        // Any position other than 0 or 1 leaves the state unchanged.
        switch(position) {
            case 0:
                mState = State.ALL;
                break;
            case 1:
                mState = State.SAVED;
                break;
        }
    }

    /**
     * Listener to handle click events on a grid row
     **/
    private class GridItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parentView, View v, int position, long id) {
            // In ALL the grid position equals the page number, since mAllPages is 0 to n-1.
            if (mState.equals(State.ALL)) {
                mFragmentListener.selectPage(position);
            } else {
                AEBookmark bookmark = AEApplication.getApplicationModel().getBookmarks().get(position);
                mFragmentListener.selectPage(bookmark.getPageNumber());
            }
        }
    }

    /**
     * Long Click Handler that adds or removes a bookmark
     */
    private class GridItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            List<Integer> bookmarkedPageNumbers = AEApplication.getApplicationModel().getBookmarksIntegers();

            // In ALL the position is the page number; in SAVED it indexes the bookmark list and is
            // mapped to that entry's page.
            Integer pageNumber = position;

            if (mState.equals(State.SAVED))
                pageNumber = bookmarkedPageNumbers.get(position);

            // A page already bookmarked is removed and any other page is inserted, so a long click
            // toggles it.
            if (bookmarkedPageNumbers.contains(pageNumber))
                AEJobUtil.RemoveBookmarkIntentService.startService(getActivity(), pageNumber);
            else
                AEJobUtil.InsertBookmarkIntentService.startService(getActivity(), pageNumber);
            return true;
        }
    }

    private enum State {
        ALL, SAVED;
    }

    public interface FragmentListener  {
        /**
         * Method forces main activity to change pages
         */
        public void selectPage(int pageNumber);
    }

    /**
     * Utility class to help reduce potential interaction with child views including
     * findViewById etc when rows are updated (which should be kept lightweight)
     */
    private static class GridViewWrapper extends JSACustomRowWrapper {
        /**
         * Child views looked up once per row, so updateRow does not search the row again.
         */
        ImageView imageView;
        ImageView bookmarkIcon;
        TextView textView;

        public GridViewWrapper(Context context, View row) {
            super(context, row);
            this.imageView = (ImageView) row.findViewById(R.id.thumbnail_imageview);
            this.bookmarkIcon = (ImageView) row.findViewById(R.id.thumbnail_bookmark);
            this.textView = (TextView) row.findViewById(R.id.thumbnail_textview);
        }
    }

    /**
     * Adapter used to provide the data to the UI for the grid view
     * extends {@link nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter} set up the rows of the grid view
     */
    private class OverviewGridViewAdapter extends JSACustomArrayAdapter<Integer, GridViewWrapper> {
        public OverviewGridViewAdapter(Context context, List<Integer> objects) {
            super(GridViewWrapper.class, context, R.layout.overview_grid_row, objects);
        }

        @Override
        protected void updateRow(GridViewWrapper wrapper, Integer item) {
            if (AEApplication.isDebugging())
                JSALogUtil.d("AEOverviewFragment.update row: " + item);

            Bitmap bitmap;
            final String imageKey = String.valueOf(item);
            List<Integer> bookmarksIntegers = AEApplication.getApplicationModel().getBookmarksIntegers();

            // Shows the bookmark icon only on pages in the bookmark list.
            wrapper.bookmarkIcon.setVisibility(bookmarksIntegers.contains(item) ? View.VISIBLE : View.GONE);

            // A cache hit is shown at once; on a miss the page number appears as placeholder text,
            // which onPostExecute also uses to check the row still belongs to the page.
            bitmap = getBitmapFromMemCache(imageKey);
            if (bitmap != null) {
                wrapper.imageView.setVisibility(View.VISIBLE);
                wrapper.textView.setVisibility(View.GONE);
                wrapper.imageView.setImageBitmap(bitmap);
            } else {
                wrapper.imageView.setVisibility(View.GONE);
                wrapper.textView.setVisibility(View.VISIBLE);
                wrapper.textView.setText(item.toString());
                
                BitmapWorkerTask task = new BitmapWorkerTask((AEOverviewActivity) getContext(), wrapper.imageView, wrapper.textView);
                // Recorded so onStop can cancel it if it is still stored.
                mTasks.append(item, task);
                task.execute(item);
            }
        }
    }

    /**
     * Method used to initiate the bitmap cache
     */
    private void initialiseCache() {
        // Sizes the cache at an eighth of the maximum heap in kilobytes, matching sizeOf. A 256 MB
        // heap gives 262144 KB and a cache of 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Adds the bitmap to the cache if no bitmap is stored under the key yet
     *
     * @param key key of image (<string>pageNumber</string>) 
     * @param bitmap the bitmap that is added to the cache
     */
    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry is kept; a second bitmap for the same page is not stored.
        if (getBitmapFromMemCache(key) == null)
            mMemoryCache.put(key, bitmap);
    }

    public static Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }
}
