/*
 * Checks isBoolean for primitive, boxed and other types, and the in-place logic operations of
 * BooleanWrapper and SynchronisedBooleanWrapper. It also shows that the synchronised variant
 * updates and reads under its own monitor: the test holds that monitor while another thread tries
 * to use the wrapper and must block.
 */
package nz.co.meldavia;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import nz.co.meldavia.android.util.JSABooleanUtil;
import nz.co.meldavia.android.util.JSABooleanUtil.BooleanWrapper;
import nz.co.meldavia.android.util.JSABooleanUtil.SynchronisedBooleanWrapper;

import org.junit.Test;

/** Boolean helpers. */
public class BooleanUtilTest {

    @Test
    public void isBooleanAndWrapperOperations() {
        assertTrue(JSABooleanUtil.isBoolean(boolean.class));
        assertTrue(JSABooleanUtil.isBoolean(Boolean.class));
        assertFalse(JSABooleanUtil.isBoolean(Integer.class));
        for (BooleanWrapper value : new BooleanWrapper[] {new BooleanWrapper(), new SynchronisedBooleanWrapper()}) {
            // Each call returns the new value. Starting from false, the three ors give false,
            // true, true; the ands give true, false; the xors give true, true, false; and the two
            // nots give true, false.
            String steps = "" + value.orValue(false) + value.orValue(true) + value.orValue(false) + value.andValue(true) + value.andValue(false)
                    + value.xorValue(true) + value.xorValue(false) + value.xorValue(true) + value.notValue(false) + value.notValue(true);
            assertEquals(value.getClass().getSimpleName(), "falsetruetruetruefalsetruetruefalsetruefalse", steps);
            value.setValue(true);
            // A plain wrapper holding true equals either variant holding true.
            assertEquals(new BooleanWrapper(true), value);
        }
    }

    @Test
    public void synchronisedWrapperUpdatesUnderItsOwnLock() throws Exception {
        final SynchronisedBooleanWrapper value = new SynchronisedBooleanWrapper();
        // From false, these give true, false, true, false, true, so each step flips the value
        // before it.
        List<Consumer<BooleanWrapper>> updates = Arrays.asList(v -> v.orValue(true), v -> v.andValue(false), v -> v.xorValue(true),
                v -> v.notValue(true), v -> v.setValue(true));
        // each update flips the value, but not while the caller holds the wrapper
        for (final Consumer<BooleanWrapper> update : updates) {
            Thread writer = new Thread(() -> update.accept(value));
            boolean before;
            synchronized (value) {
                before = value.getValue();
                writer.start();
                // BLOCKED means the writer waits on the monitor held here, so the value cannot
                // have changed yet.
                Await.until("the update waits for the wrapper's lock", () -> writer.getState() == Thread.State.BLOCKED);
                assertEquals(before, value.getValue());
            }
            // After the block is left the writer gets the lock; join waits until its update is
            // done.
            writer.join();
            assertEquals(!before, value.getValue());
        }
        // a read waits for the caller's steps too, so another thread sees no value half-way
        Thread reader = new Thread(value::getValue);
        synchronized (value) {
            reader.start();
            // Either state ends the wait. BLOCKED then shows getValue needs the monitor, rather
            // than having already read the value.
            Await.until("the read blocks or ends", () -> reader.getState() == Thread.State.BLOCKED || reader.getState() == Thread.State.TERMINATED);
            assertEquals(Thread.State.BLOCKED, reader.getState());
        }
        reader.join();
    }
}
