/*
 * Covers two parts: JSAModel dispatching events to registered listeners, and JSACustomArrayAdapter
 * building its row wrapper from a class. The event test dispatches from a worker thread and idles
 * the main looper itself, so delivery is seen to be posted rather than direct. The adapter tests
 * use two Row subclasses that differ only in which constructors they offer, and adapter gives both
 * the same layout and two items.
 */
package nz.co.meldavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;
import nz.co.talvavio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Model events reach listeners on the UI thread, and row adapters build and reuse row wrappers. */
@RunWith(RobolectricTestRunner.class)
public class ModelAndAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dispatchedEventReachesEveryRegisteredListenerOnUiThread() throws Exception {
        final JSAModel model = new JSAModel(app);
        final List<String> received = new ArrayList<String>();
        // Records whether the event equals the dispatched key and whether it runs on the main
        // looper's thread.
        JSAOnEventListener<JSAPropertyChangeEvent> first = event -> received.add("first " + event.equals("title") + " " + Looper.getMainLooper().isCurrentThread());
        JSAOnEventListener<JSAPropertyChangeEvent> second = event -> received.add("second " + event.equals("title"));
        JSAOnEventListener<JSAPropertyChangeEvent> gone = event -> received.add("gone");
        model.registerListener(first);
        // Registered twice but expected once in received, so a duplicate registration adds no
        // second delivery.
        model.registerListener(first);
        model.registerListener(second);
        model.registerListener(gone);
        model.unregisterListener(gone);
        Thread worker = new Thread(() -> model.dispatchEvent("title"));
        worker.start();
        worker.join();
        // After the worker has finished, nothing has arrived yet: dispatchEvent only posts to the
        // UI thread.
        assertTrue("delivered on the UI thread, not the worker", received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("first true true", "second true"), received);
    }

    static abstract class Row extends JSACustomRowWrapper {
        final TextView title;

        Row(Context context, View row) {
            super(context, row);
            // The row view itself is the title, so it is cast to TextView.
            title = (TextView) row;
        }

        Row(View row) {
            super(row);
            title = (TextView) row;
        }
    }

    /** Built through its (View) constructor, which is private. */
    static class ViewRow extends Row {
        /**
         * Counts constructor runs; it is static, so it is reset before the check.
         */
        static int built;

        private ViewRow(View row) {
            super(row);
            built++;
        }
    }

    /** Built through its (Context, View) constructor, which wins when both exist. */
    static class ContextRow extends Row {
        ContextRow(Context context, View row) {
            super(context, row);
        }

        ContextRow(View row) {
            // Passes no context, so a non-null context proves the other constructor was used.
            super(null, row);
        }

        Context context() {
            return mContext;
        }
    }

    private static <W extends Row> JSACustomArrayAdapter<String, W> adapter(Class<W> wrapper, Context context) {
        return new JSACustomArrayAdapter<String, W>(wrapper, context, R.layout.glossary_header_row, Arrays.asList("Asthma", "Burns")) {
            @Override
            protected void updateRow(W row, String item) {
                row.title.setText(item);
            }
        };
    }

    @Test
    public void adapterBuildsRowWrapperOnceAndUpdatesEachItem() {
        FrameLayout parent = new FrameLayout(app);
        JSACustomArrayAdapter<String, ViewRow> adapter = adapter(ViewRow.class, app);
        ViewRow.built = 0;
        // With no view to reuse, the adapter inflates one, builds a wrapper and keeps it as the
        // view's tag.
        View row = adapter.getView(0, null, parent);
        ViewRow wrapper = (ViewRow) row.getTag();
        assertEquals("Asthma", wrapper.title.getText().toString());
        // Passing the row back as convertView reuses both the view and the wrapper and only
        // updates the text, so the wrapper is built once.
        assertSame(row, adapter.getView(1, row, parent));
        assertSame(wrapper, row.getTag());
        assertEquals("Burns", wrapper.title.getText().toString());
        assertEquals(1, ViewRow.built);

        ContextRow contextRow = (ContextRow) adapter(ContextRow.class, app).getView(0, null, parent).getTag();
        assertSame(app, contextRow.context());
        assertEquals("Asthma", contextRow.title.getText().toString());
    }
}
