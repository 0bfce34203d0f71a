/*
 * Drives JSAAlertDialogFragment and JSAButtonDialog in a Robolectric FragmentActivity host. The
 * host implements DialogFragmentEventListener and turns each event into a string of dialog id,
 * data, event name and any choice positions, added to a shared list. Each test compares that list
 * with the expected order. show() gives every fragment id 7 and data "page 3", and idles the main
 * looper so the dialog exists before it is returned. click() also idles after each press, so
 * posted work finishes before checks.
 */
package nz.co.meldavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.widget.dialog.JSAAlertDialogFragment;
import nz.co.meldavia.android.widget.dialog.JSAAlertDialogFragment.MultiChoiceDialogEvent;
import nz.co.meldavia.android.widget.dialog.JSAAlertDialogFragment.SingleChoiceDialogEvent;
import nz.co.meldavia.android.widget.dialog.JSAButtonDialog;
import nz.co.meldavia.android.widget.dialog.JSADialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The alert dialog fragment and what it reports to its host, and the button dialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    /**
     * Static so events reach the list even from a host rebuilt by recreation; setUp clears it.
     */
    static final List<String> events = new ArrayList<String>();

    public static class Host extends FragmentActivity implements JSADialog.DialogFragmentEventListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(android.R.style.Theme_Material_Light);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onDialogEvent(int dialogId, Serializable data, JSADialog.DialogEvent event) {
            // A DialogEvent equals a String of its name, so the loop finds it; with no match name
            // stays null and the entry reads "null".
            String name = null;
            for (String candidate : Arrays.asList("ok", "cancel", "neutral", "multichoice", "singlechoice"))
                if (event.equals(candidate))
                    name = candidate;
            // For example, the first click in the multi-choice test gives "multichoice 0 true".
            if (event instanceof MultiChoiceDialogEvent)
                name += " " + ((MultiChoiceDialogEvent) event).getWhich() + " " + ((MultiChoiceDialogEvent) event).getIsChecked();
            if (event instanceof SingleChoiceDialogEvent)
                name += " " + ((SingleChoiceDialogEvent) event).getWhich();
            events.add(dialogId + " " + data + " " + name);
        }
    }

    private ActivityController<Host> controller;
    private Host host;

    @Before
    public void setUp() {
        events.clear();
        // setup takes the host through create, start and resume so it can show fragments.
        controller = Robolectric.buildActivity(Host.class).setup();
        host = controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSAAlertDialogFragment.Builder buttons() {
        return new JSAAlertDialogFragment.Builder(host).setTitle("Delete bookmark?").setMessage("It cannot be undone.")
                .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton("Delete").setNegativeButton("Keep").setNeutralButton("Later");
    }

    /** Shows the dialog with callback, id 7 and data "page 3", and returns its AlertDialog. */
    private AlertDialog show(JSAAlertDialogFragment.Builder builder) {
        JSAAlertDialogFragment fragment = JSAAlertDialogFragment.create(builder).setId(7).setData("page 3");
        fragment.show(host);
        // Showing commits a fragment transaction that runs on the main looper, so the dialog
        // exists only after idling.
        idle();
        return fragment.getDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void alertDialogFragmentShowsBuilderAndReportsOkToHost() {
        AlertDialog dialog = show(buttons());
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("Delete bookmark?", shadow.getTitle().toString());
        assertEquals("It cannot be undone.", shadow.getMessage().toString());
        assertEquals(android.R.drawable.ic_dialog_alert, shadow.getIconId());
        assertEquals("Delete", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Keep", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("7 page 3 ok"), events);
    }

    @Test
    public void negativeNeutralAndBackEachReportOneEvent() {
        click(show(buttons()), AlertDialog.BUTTON_NEGATIVE);
        click(show(buttons()), AlertDialog.BUTTON_NEUTRAL);
        AlertDialog dialog = show(buttons());
        // Back cancels the dialog and reports "cancel", like the negative button.
        dialog.onBackPressed();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("7 page 3 cancel", "7 page 3 neutral", "7 page 3 cancel"), events);
        // not cancelable: back leaves it showing and reports nothing
        dialog = show(buttons().setCancelable(false));
        dialog.onBackPressed();
        idle();
        assertTrue(dialog.isShowing());
        // The count stays at the three earlier events.
        assertEquals(3, events.size());
    }

    @Test
    public void choiceItemsReportTheirPositions() {
        AlertDialog dialog = show(new JSAAlertDialogFragment.Builder(host).setTitle("Show")
                .setMultiChoiceItems(new String[] {"Chapters", "Flowcharts", "Conditions"}, new boolean[] {false, true, false}));
        // Item 0 goes from unchecked to checked and item 1 from checked to unchecked; each click
        // reports its position and new state.
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(1);
        idle();
        assertTrue("multi-choice stays open", dialog.isShowing());
        // -1 starts with no item checked; one click picks an item and closes the dialog.
        dialog = show(new JSAAlertDialogFragment.Builder(host).setTitle("Sort").setSingleChoiceItems(new String[] {"Page", "Name"}, -1));
        shadowOf(dialog).clickOnItem(1);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("7 page 3 multichoice 0 true", "7 page 3 multichoice 1 false", "7 page 3 singlechoice 1"), events);
    }

    @Test
    public void alertDialogFragmentIsRebuiltAfterRecreation() {
        show(buttons());
        // Recreation rebuilds the activity. The fragment comes back under tag "dialog" and must
        // rebuild its dialog, with title and buttons, from saved state and still report to the new
        // host.
        controller.recreate();
        host = controller.get();
        idle();
        JSAAlertDialogFragment fragment = (JSAAlertDialogFragment) host.getSupportFragmentManager().findFragmentByTag("dialog");
        AlertDialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Delete bookmark?", shadowOf(dialog).getTitle().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("7 page 3 ok"), events);
    }

    @Test
    public void noCallbackSendsNothing() {
        JSAAlertDialogFragment fragment = JSAAlertDialogFragment.create(buttons()).setId(7);
        // Even with an id set, the no-callback variants report nothing to the host.
        fragment.showNoCallback(host);
        idle();
        click(fragment.getDialog(), AlertDialog.BUTTON_POSITIVE);
        fragment = JSAAlertDialogFragment.create(buttons());
        fragment.showAllowingStateLossNoCallback(host);
        idle();
        fragment.getDialog().onBackPressed();
        idle();
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    public void buttonDialogSendsEventNamedByClickedLabel() {
        final List<JSADialog.DialogEvent> received = new ArrayList<JSADialog.DialogEvent>();
        JSAButtonDialog dialog = JSAButtonDialog.create(host, "Share", "Mail", "Message");
        // The listener receives each DialogEvent directly, with no fragment or host in between.
        dialog.setListener(received::add);
        dialog.show();
        idle();
        LinearLayout buttons = dialog.findViewById(nz.co.meldavia.android.R.id.linearlayout);
        // The first string is not turned into a button; the two labels after it become buttons, in
        // order.
        assertEquals(2, buttons.getChildCount());
        assertEquals("Mail", ((Button) buttons.getChildAt(0)).getText().toString());
        buttons.getChildAt(1).performClick();
        assertEquals(1, received.size());
        // The event equals the label of the button clicked.
        assertTrue(received.get(0).equals("Message"));
    }
}
