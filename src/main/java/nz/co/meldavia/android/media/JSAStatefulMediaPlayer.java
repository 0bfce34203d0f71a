/*
 * Wraps the Android MediaPlayer so that most calls are checked against a tracked playback state
 * before they reach the framework. Each guarded operation locks the player and checks a matching
 * can* predicate or a state test. If the current state does not allow the call, it skips it or
 * returns 0. Otherwise it calls the superclass and records the result through setState. The
 * framework's callbacks are caught by inner listener classes registered in the constructor; they
 * update the state and buffering fields, then forward to the client listeners kept by the
 * overridden setters. State and buffering changes reach clients through a Handler bound to a
 * looper chosen at construction.
 */
package nz.co.meldavia.android.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 * The player instance itself is the monitor for every field it guards. Java monitors are
 * reentrant, so setState, setDataSourceOrigin and the synchronized can* predicates can be called
 * from inside the operations' own synchronized blocks without deadlock.
 */
public class JSAStatefulMediaPlayer extends MediaPlayer {

    private static final boolean DEBUG = false;

    /**
     * Listener used to established callbacks.
     */
    public interface OnStateChangeListener {
        /**
         * Notification that the state of the wrapped media player changed.
         *
         * @param mp
         *            the media player whose state changed
         * @param oldState
         *            the state that the media player was in
         * @param newState
         *            the new state of the media player
         */
        public void onStateChange(JSAStatefulMediaPlayer mp, State oldState, State newState);
    }

    /**
     * Listener used to established callbacks.
     */
    public interface OnBufferingChangeListener {
        /**
         * Notification that the buffering state of the wrapped media player changed.
         *
         * @param mp
         *            the media player whose buffering state changed
         * @param buffering
         *            the new buffering state of the media player
         */
        public void onBufferingChange(MediaPlayer mp, boolean buffering);
    }

    /**
     * State of the JSAStatefulMediaPlayer.
     */
    public static enum State {
        /**
         * PREPARING_TO_STARTED is written straight to the state field by start() and replaced by
         * onPrepared, so it never reaches setState or a state listener; getState reports it as
         * STARTED.
         */
        IDLE, INITIALIZED, PREPARING, PREPARED, PREPARING_TO_STARTED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED, END, ERROR;

        public boolean isIdle() {
            return this == IDLE;
        }

        public boolean isInitialized() {
            return this == INITIALIZED;
        }

        public boolean isPreparing() {
            return this == PREPARING;
        }

        public boolean isPrepared() {
            return this == PREPARED;
        }

        /**
         * Only STARTED matches here, whereas the player's own isStarted() also counts
         * PREPARING_TO_STARTED.
         */
        public boolean isStarted() {
            return this == STARTED;
        }

        public boolean isPaused() {
            return this == PAUSED;
        }

        public boolean isStopped() {
            return this == STOPPED;
        }

        public boolean isPlaybackCompleted() {
            return this == PLAYBACK_COMPLETED;
        }

        public boolean isEnd() {
            return this == END;
        }

        public boolean isError() {
            return this == ERROR;
        }
    }

    /**
     * The nature of the data source that was used to set up the media player.
     * There are three overloaded setDataSource methods of the wrapped Android
     * MediaPlayer, each taking a different argument type:
     * <ul>
     * <li>String which in most cases be an HTTP URL
     * <li>Uri which can be an HTTP URL, a file Uri, or content Uri
     * <li>FileDescriptor which is a raw file descriptor
     * </ul>
     * This information may be useful when the media player encounters an error.
     * e.g. String and Uri can be written down or otherwise logged but
     * FileDescriptor cannot.
     */

    public enum DataSourceOrigin {
        URI, FILE_DESCRIPTOR, STRING
    }

    /**
     * Current state, guarded by this player's monitor; starts as IDLE and, once END is reached,
     * release and reset do nothing more.
     */
    private State mState;
    /**
     * Read without locking by the log helpers; when false, logState, logError and logInfo write
     * nothing.
     */
    private boolean mLogStateChange;
    /**
     * Null until a setDataSource overload succeeds, and set back to null by reset and release.
     */
    private DataSourceOrigin mDataSourceOrigin;

    /**
     * The internal listeners go to the superclass setters because this class overrides those
     * setters to store only the client's listener. Registering them here means every framework
     * callback passes through the inner classes first, whatever the client registers later.
     */
    public JSAStatefulMediaPlayer(boolean logStateChange) {

        mState = State.IDLE;

        super.setOnErrorListener(new InternalOnErrorListener());
        super.setOnCompletionListener(new InternalOnCompletionListener());
        super.setOnPreparedListener(new InternalOnPreparedListener());
        super.setOnBufferingUpdateListener(new InternalOnBufferingUpdateListener());
        super.setOnInfoListener(new InternalOnInfoListener());

        mLogStateChange = logStateChange;
        if (mLogStateChange) {
            logState();
        }

        // callbacks go to the creating thread's looper, or to the main looper
        // when the creating thread has none
        if (Looper.myLooper() != null) {
            mCallbackHandler = new Handler(Looper.myLooper());
        } else {
            mCallbackHandler = new Handler(Looper.getMainLooper());
        }

    }

    /**
     * Same as passing false, so state changes are not logged until setLogStateChange(true).
     */
    public JSAStatefulMediaPlayer() {
        this(false);
    }

    /**
     * Hides the internal PREPARING_TO_STARTED step: a player that start() deferred during
     * preparation is already reported as started.
     */
    public State getState() {

        if (mState == State.PREPARING_TO_STARTED) {
            return State.STARTED;
        } else {
            return mState;
        }
    }

    /**
     * Changes the state under the lock and logs it, then notifies the state listener outside the
     * lock. The listener is read when the Runnable runs, so a listener replaced in between
     * receives the change.
     */
    private void setState(State newState) {

        // Null is rejected before the lock, so a null state can never be stored and later equals
        // calls on mState stay valid.
        if (newState == null) {
            throw new IllegalArgumentException("state cannot be null");
        }

        final State oldState;
        synchronized (this) {

            // Setting the current state again is a no-op, so listeners only see real transitions
            // (e.g. a second pause() while PAUSED sends nothing).
            if (newState == mState) {
                return;
            }

            // Captured under the lock so the old and new pair handed to the listener describe one
            // atomic change.
            oldState = mState;
            mState = newState;

            logState();

        }

        // When the caller already runs on the handler's looper, the listener runs inline; if that
        // caller holds this player's monitor, as the guarded operations do, the listener runs with
        // the monitor held.
        runOnCallbackHandler(new Runnable() {

            @Override
            public void run() {

                OnStateChangeListener onStateChangeListener = mOnStateChangeListener;
                if (onStateChangeListener != null) {
                    onStateChangeListener.onStateChange(JSAStatefulMediaPlayer.this, oldState,
                            newState);
                }
            }
        });
    }

    public DataSourceOrigin getDataSourceOrigin() {
        return mDataSourceOrigin;
    }

    /**
     * Only callers that already hold the monitor or take it here write this field; readers through
     * getDataSourceOrigin do not lock.
     */
    protected void setDataSourceOrigin(DataSourceOrigin dataSourceOrigin) {
        synchronized (this) {

            if (dataSourceOrigin != mDataSourceOrigin) {
                mDataSourceOrigin = dataSourceOrigin;
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void attachAuxEffect(int effectId) {

        synchronized (this) {

            // In a state that disallows it the call is silently dropped; an IllegalStateException
            // from the framework is logged with the state and rethrown unchanged.
            if (canAttachAuxEffect()) {

                try {
                    super.attachAuxEffect(effectId);
                } catch (IllegalStateException e) {
                    JSALogUtil.e("error calling attachAuxEffect in state: " + mState);
                    throw e;
                }
            }
        }

    }

    @Override
    public int getCurrentPosition() {

        synchronized (this) {

            // Returns 0 instead of calling the framework in IDLE, PREPARING, PREPARING_TO_STARTED,
            // ERROR or END, so a caller cannot tell "not allowed" from position zero.
            if (!canGetCurrentPosition()) {
                return 0;
            }

            try {
                return super.getCurrentPosition();
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling getCurrentPosition in state: " + mState);
                throw e;
            }
        }

    }

    @Override
    public int getDuration() {

        synchronized (this) {

            // Duration is only read in PREPARED, STARTED, STOPPED, PAUSED or PLAYBACK_COMPLETED;
            // anywhere else, including PREPARING_TO_STARTED, the result is 0.
            if (!canGetDuration()) {
                return 0;
            }

            try {
                return super.getDuration();
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling getDuration in state: " + mState);
                throw e;
            }
        }
    }

    @Override
    public int getVideoHeight() {

        synchronized (this) {

            // Same state set as getDuration; outside it the reported height is 0.
            if (!canGetVideoSize()) {
                return 0;
            }

            try {
                return super.getVideoHeight();
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling getVideoHeight in state: " + mState);
                throw e;
            }
        }
    }

    @Override
    public int getVideoWidth() {

        synchronized (this) {

            // Uses the same guard as getVideoHeight, so width and height are either both real or
            // both 0.
            if (!canGetVideoSize()) {
                return 0;
            }

            try {
                return super.getVideoWidth();
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling getVideoWidth in state: " + mState);
                throw e;
            }
        }
    }

    @Override
    public boolean isPlaying() {

        synchronized (this) {

            // IDLE, ERROR and END answer false without touching the framework; every other state,
            // including STOPPED and PREPARING, asks the superclass.
            if (mState == State.IDLE || mState == State.ERROR || mState == State.END) {
                return false;
            }

            try {
                return super.isPlaying();
            } catch (IllegalStateException e) {
                JSALogUtil.e("error calling isPlaying in state: " + mState);
                throw e;
            }
        }
    }

    @Override
    public void pause() throws IllegalStateException {

        synchronized (this) {

            // Allowed only in STARTED or PAUSED; pausing while PAUSED reaches the framework but
            // setState then sends no notification.
            if (!canPause()) {
                return;
            }

            try {
                super.pause();
            } catch (IllegalStateException e) {
                // let the caller handle this
                JSALogUtil.e("error calling pause in state: " + mState);
                throw e;
            }

            // Runs only after super.pause() returned normally; on an exception the tracked state
            // is left as it was.
            setState(State.PAUSED);
        }

        // Called outside the lock because it posts a buffering-false notice; pausing ends any
        // buffering episode that onInfo had opened.
        internalResetBuffering();
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {

        synchronized (this) {

            // Synchronous preparation from INITIALIZED or STOPPED goes straight to PREPARED
            // without a PREPARING step; in other states the call does nothing. An IOException from
            // super.prepare() propagates and leaves the state unchanged.
            if (canPrepare()) {

                try {
                    super.prepare();
                } catch (IllegalStateException e) {
                    // let the caller handle this
                    JSALogUtil.e("error calling prepare in state: " + mState);
                    throw e;
                }

                setState(State.PREPARED);
            }
        }
    }

    /**
     * Opaque value handed to prepareAsync(Object) and read back through getOnPreparedData; nothing
     * in this class interprets it.
     */
    private Object mOnPreparedData;

    /**
     * The value is stored before the state check, so it is kept even when prepareAsync() then
     * skips the call.
     */
    public void prepareAsync(Object onPreparedData) {
        mOnPreparedData = onPreparedData;
        prepareAsync();
    }

    @Override
    public void prepareAsync() throws IllegalStateException {

        synchronized (this) {

            // Moves to PREPARING; the later framework callback in InternalOnPreparedListener is
            // what moves it on to PREPARED.
            if (canPrepare()) {

                try {
                    super.prepareAsync();
                } catch (IllegalStateException e) {
                    // let the caller handle this
                    JSALogUtil.e("error calling prepareAsync in state: " + mState);
                    throw e;
                }

                setState(State.PREPARING);
            }

        }
    }

    @Override
    public void release() {

        synchronized (this) {

            // END is terminal: a second release() returns at once instead of calling the framework
            // on a released player.
            if (mState == State.END) {
                return;
            }

            try {
                super.release();
            } catch (IllegalStateException e) {
                // let the caller handle this
                JSALogUtil.e("error calling release in state: " + mState);
                throw e;
            }

            // The state becomes END before the origin is cleared and before the buffering fields
            // are reset outside the lock.
            setState(State.END);

            setDataSourceOrigin(null);
        }

        // Both resets post notifications only if there was something to clear: a buffering flag
        // that was true or a percentage above 0.
        internalResetBuffering();
        internalResetBufferPercent();
    }

    @Override
    public void reset() {

        synchronized (this) {

            // reset() after release() is ignored, so a released player can never come back to
            // IDLE.
            if (mState == State.END) {
                return;
            }

            try {
                super.reset();
            } catch (IllegalStateException e) {
                // let the caller handle this
                JSALogUtil.e("error calling reset in state: " + mState);
                throw e;
            }

            // Back to IDLE, the only state in which the setDataSource overloads and
            // setAudioSessionId act.
            setState(State.IDLE);
            setDataSourceOrigin(null);
        }

        internalResetBuffering();
        internalResetBufferPercent();

    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {

        synchronized (this) {

            // Seeking is allowed in PREPARED, STARTED, PAUSED or PLAYBACK_COMPLETED; a seek during
            // preparation or after stop() is dropped without error.
            if (!canSeekTo()) {
                return;
            }

            try {
                super.seekTo(msec);
            } catch (IllegalStateException e) {
                // let the caller handle this
                JSALogUtil.e("error calling seekTo in state: " + mState);
                throw e;
            }
        }

    }

    @SuppressLint("NewApi")
    @Override
    public void setAudioSessionId(int sessionId) throws IllegalArgumentException,
            IllegalStateException {

        synchronized (this) {

            // Only honoured in IDLE, i.e. before a data source is set.
            if (!canSetAudioSessionId()) {
                return;
            }

            try {
                super.setAudioSessionId(sessionId);
            } catch (IllegalStateException e) {
                // let the caller handle this
                JSALogUtil.e("error calling setAudioSessionId in state: " + mState);
                throw e;
            }
        }
    }

    @Override
    public void setAudioStreamType(int streamtype) {

        synchronized (this) {

            // Accepted in every state except ERROR and END.
            if (!canSetAudioStreamType()) {
                return;
            }

            try {
                super.setAudioStreamType(streamtype);
            } catch (IllegalStateException e) {
                // let the caller handle this
                JSALogUtil.e("error calling setAudioStreamType in state: " + mState);
                throw e;
            }
        }

    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {

        synchronized (this) {

            // Outside IDLE the new source is ignored without error and the current source stays.
            // An IOException, IllegalArgumentException or SecurityException from the framework
            // propagates before setState, leaving the player IDLE.
            if (mState == State.IDLE) {

                try {
                    super.setDataSource(context, uri);
                } catch (IllegalStateException e) {
                    // let the caller handle this
                    JSALogUtil.e("error calling setDataSource in state: " + mState + " with uri: "
                            + uri);
                    throw e;
                }

                // The state listener is told INITIALIZED before the origin below is stored.
                setState(State.INITIALIZED);
                // we have a data source, store it in case there's an error
                // stemming from it
                setDataSourceOrigin(DataSourceOrigin.URI);

            }

        }

    }

    @SuppressLint("NewApi")
    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {

        synchronized (this) {

            // Behaves like the two-argument Uri overload; the headers are passed to the framework
            // unchanged and are not logged on failure.
            if (mState == State.IDLE) {
                try {
                    super.setDataSource(context, uri, headers);
                } catch (IllegalStateException e) {
                    // let the caller handle this
                    JSALogUtil.e("error calling setDataSource in state: " + mState + " with uri: "
                            + uri);
                    throw e;
                }

                setState(State.INITIALIZED);
                // we have a data source, store it in case there's an error
                // stemming from it
                setDataSourceOrigin(DataSourceOrigin.URI);

            }
        }

    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException,
            IllegalStateException {

        synchronized (this) {

            // Recorded as FILE_DESCRIPTOR, so an error handler can tell it cannot log the source
            // the way it can a string or Uri.
            if (mState == State.IDLE) {
                try {
                    super.setDataSource(fd);
                } catch (IllegalStateException e) {
                    // let the caller handle this
                    JSALogUtil.e("error calling setDataSource in state: " + mState
                            + " with file descriptor: " + fd);
                    throw e;
                }

                setState(State.INITIALIZED);
                // we have a data source, store it in case there's an error
                // stemming from it
                setDataSourceOrigin(DataSourceOrigin.FILE_DESCRIPTOR);

            }
        }
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException,
            IllegalArgumentException, IllegalStateException {

        synchronized (this) {

            // Offset and length go to the framework as given; only the descriptor appears in the
            // failure log.
            if (mState == State.IDLE) {
                try {
                    super.setDataSource(fd, offset, length);
                } catch (IllegalStateException e) {
                    // let the caller handle this
                    JSALogUtil.e("error calling setDataSource in state: " + mState
                            + " with file descriptor: " + fd);
                    throw e;
                }

                setState(State.INITIALIZED);
                // we have a data source, store it in case there's an error
                // stemming from it
                setDataSourceOrigin(DataSourceOrigin.FILE_DESCRIPTOR);

            }

        }

    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException,
            IllegalStateException {

        synchronized (this) {

            // Any string path is recorded as STRING, whether it is a URL or a local path.
            if (mState == State.IDLE) {
                try {
                    super.setDataSource(path);
                } catch (IllegalStateException e) {
                    // let the caller handle this
                    JSALogUtil.e("error calling setDataSource in state: " + mState + " with path: "
                            + path);
                    throw e;
                }

                setState(State.INITIALIZED);
                // we have a data source, store it in case there's an error
                // stemming from it
                setDataSourceOrigin(DataSourceOrigin.STRING);
            }

        }
    }

    @Override
    public void setLooping(boolean looping) {

        synchronized (this) {

            // Accepted in every state except ERROR and END.
            if (!canSetLooping()) {
                return;
            }

            try {
                super.setLooping(looping);
            } catch (IllegalStateException e) {
                // let the caller handle this
                JSALogUtil.e("error calling setLooping in state: " + mState);
                throw e;
            }

        }

    }

    /**
     * Client completion listener; the framework only ever sees InternalOnCompletionListener.
     */
    private OnCompletionListener mOnCompletionListener;

    private class InternalOnCompletionListener implements OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {

            synchronized (JSAStatefulMediaPlayer.this) {

                // A completion arriving after release() is swallowed and the client listener is
                // not called.
                if (mState == State.END) {
                    return;
                }

                setState(State.PLAYBACK_COMPLETED);
            }

            // The client is called outside the lock, after the state is already
            // PLAYBACK_COMPLETED, so it may call start() or seekTo() from inside the callback.
            OnCompletionListener listener = mOnCompletionListener;
            if (listener != null) {
                listener.onCompletion(mp);
            }
        }

    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    private OnErrorListener mOnErrorListener;

    /**
     * While the client's onError runs, this holds the state the player was in before ERROR; with
     * no client listener it is never cleared.
     */
    private State mPriorToErrorState;

    private class InternalOnErrorListener implements OnErrorListener {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {

            boolean response = false;

            synchronized (JSAStatefulMediaPlayer.this) {

                // Returning true marks the error as handled, so the framework does not go on to
                // call the completion listener for a released player.
                if (mState == State.END) {
                    return true;
                }

                // kept until the client's onError has returned
                setPriorToErrorState(mState);
                // The prior state is saved first so it is already set when the listener triggered
                // by this change runs.
                setState(State.ERROR);
            }

            OnErrorListener listener = mOnErrorListener;
            if (listener != null) {

                // The client's answer becomes the framework's answer; with no client listener the
                // result stays false, which lets the framework go on to call the completion
                // listener.
                response = listener.onError(mp, what, extra);

                // Cleared once the client has returned, so getPriorToErrorState is only non-null
                // during the callback or when no client listener is set.
                setPriorToErrorState(null);

                logError(what, extra);

            }

            return response;
        }
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {

        mOnErrorListener = listener;
    }

    private void setPriorToErrorState(State state) {
        mPriorToErrorState = state;
    }

    public State getPriorToErrorState() {
        return mPriorToErrorState;
    }

    /**
     * Set by subclasses through setIsNextMediaPlayer; it is the only case in which start() during
     * PREPARING is deferred rather than dropped.
     */
    private boolean mIsNextMediaPlayer;
    /**
     * Last percentage from onBufferingUpdate; reset to 0 by stop, reset and release.
     */
    private int mBufferPercent;
    /**
     * True between a MEDIA_INFO_BUFFERING_START and the next END, or until pause, start, stop,
     * reset or release clears it.
     */
    private boolean mBuffering;
    /**
     * Final and set in the constructor; every state notice and every buffering reset posted by
     * this class goes through it.
     */
    private final Handler mCallbackHandler;

    private OnPreparedListener mOnPreparedListener;

    private class InternalOnPreparedListener implements OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {

            boolean preparingToStarted;

            synchronized (JSAStatefulMediaPlayer.this) {

                // Compared under the lock because start() may change PREPARING to
                // PREPARING_TO_STARTED on another thread.
                preparingToStarted = mState.equals(State.PREPARING_TO_STARTED);
                boolean loaded = mState.equals(State.PREPARING);

                // Any other state means the preparation is stale, for example reset() ran
                // meanwhile, so the callback is dropped without notifying the client.
                if (loaded || preparingToStarted) {

                    // The direct write skips notification so the listener sees PREPARING then
                    // PREPARED, never the hidden PREPARING_TO_STARTED.
                    if (preparingToStarted) {
                        // report the transition as PREPARING -> PREPARED
                        mState = State.PREPARING;
                    }

                    // always transition to PREPARED first
                    setState(State.PREPARED);

                    if (preparingToStarted) {

                        try {
                            // Calls the superclass start because this class's start() would see
                            // PREPARED and go through canStart again; the exception path leaves
                            // the state PREPARED.
                            JSAStatefulMediaPlayer.super.start();
                        } catch (IllegalStateException e) {
                            // let the caller handle this
                            JSALogUtil.e("error calling start in state: " + mState
                                    + " after prepared to started");
                            throw e;
                        }
                    }

                    // Example: start() during PREPARING on a next player gives the listener
                    // PREPARING→PREPARED, then PREPARED→STARTED.
                    if (preparingToStarted) {
                        setState(State.STARTED);
                    }

                } else {

                    return;
                }

            }

            OnPreparedListener listener = mOnPreparedListener;

            // When start was deferred, the client's onPrepared is skipped, since playback already
            // began on its behalf.
            if (!preparingToStarted && listener != null) {
                listener.onPrepared(mp);
            }
        }
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    private OnBufferingUpdateListener mOnBufferingUpdateListener;

    private class InternalOnBufferingUpdateListener implements OnBufferingUpdateListener {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {

            boolean invokeClient;

            // invoke the client only when the percentage crosses a notify step
            synchronized (JSAStatefulMediaPlayer.this) {
                // Despite the names, the first value is the old percentage's step and the second
                // the new one's. Division by the step size puts percentages into buckets. With a
                // step of 10, 37 and 42 fall in steps 3 and 4, so the client is called; 41 and 42
                // both fall in step 4, so it is not. The default of 1 calls the client on any
                // change, and a repeated percentage never calls it.
                int newBufferPercent = mBufferPercent / mOnBufferingUpdateNotifyPercent;
                int currentBufferPercent = percent / mOnBufferingUpdateNotifyPercent;
                invokeClient = newBufferPercent != currentBufferPercent;
                // Stored even when the client is not called, so the next comparison uses the
                // latest framework value.
                mBufferPercent = percent;
            }

            // Called directly on the framework's callback thread, not through mCallbackHandler.
            OnBufferingUpdateListener listener = mOnBufferingUpdateListener;
            if (invokeClient && listener != null) {
                listener.onBufferingUpdate(mp, percent);
            }
        }
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    private static final int DEFAULT_ON_BUFFERING_UPDATE_NOTIFY_PERCENT = 1;
    /**
     * Divisor for the bucket test in onBufferingUpdate; it must stay above zero.
     */
    private int mOnBufferingUpdateNotifyPercent = DEFAULT_ON_BUFFERING_UPDATE_NOTIFY_PERCENT;

    private OnInfoListener mOnInfoListener;

    private class InternalOnInfoListener implements OnInfoListener {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {

            boolean mustInvoke;
            boolean newBuffering;
            boolean response = false;

            synchronized (JSAStatefulMediaPlayer.this) {

                // only buffering start and end are tracked here

                if (what == MEDIA_INFO_BUFFERING_START) {
                    // A repeated BUFFERING_START while already buffering does not notify again.
                    mustInvoke = !mBuffering;
                    newBuffering = true;
                    mBuffering = newBuffering;
                } else if (what == MEDIA_INFO_BUFFERING_END) {
                    // An END without a preceding START, or after pause or start already cleared
                    // the flag, sends no notice.
                    mustInvoke = mBuffering;
                    newBuffering = false;
                    mBuffering = newBuffering;
                } else {
                    // Other info codes leave the buffering flag as it is and only reach the
                    // client's info listener.
                    mustInvoke = false;
                    newBuffering = false;
                }

            }

            // Unlike internalResetBuffering, this notice runs inline on the framework's callback
            // thread rather than through the callback handler.
            OnBufferingChangeListener bufferingListener = mOnBufferingChangeListener;
            if (mustInvoke && bufferingListener != null) {
                bufferingListener.onBufferingChange(JSAStatefulMediaPlayer.this, newBuffering);
            }

            // Every info event reaches the client, buffering ones included, and the client's
            // result is returned to the framework.
            OnInfoListener listener = mOnInfoListener;
            if (listener != null) {
                response = listener.onInfo(mp, what, extra);
            }

            return response;

        }
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // Accepted in every state except ERROR and END.
        synchronized (this) {

            if (!canSetVolume()) {
                return;
            }

            try {
                super.setVolume(leftVolume, rightVolume);
            } catch (IllegalStateException e) {
                // let the caller handle this
                JSALogUtil.e("error calling setVolume in state: " + mState);
                throw e;
            }

        }

    }

    /**
     * Wraps start() in a Runnable for JSAThreadUtil.runOnUiThread; state checks happen when that
     * Runnable runs, not when this method is called.
     */
    public void startOnUiThread() {

        JSAThreadUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                start();
            }

        });

    }

    protected boolean isNextMediaPlayer() {
        return mIsNextMediaPlayer;
    }

    /**
     * Not synchronized; it decides only how a later start() behaves during PREPARING.
     */
    protected void setIsNextMediaPlayer(boolean isNextMediaPlayer) {
        mIsNextMediaPlayer = isNextMediaPlayer;

    }

    @Override
    public void start() throws IllegalStateException {

        synchronized (this) {

            // The direct write skips setState, so no listener hears of it; onPrepared later starts
            // the player and reports PREPARED then STARTED.
            if (mIsNextMediaPlayer && isPreparing()) {
                // this is the one case we're tracking
                mState = State.PREPARING_TO_STARTED;
                return;
            }

            boolean canStart = canStart();

            // Outside PREPARED, STARTED, PAUSED or PLAYBACK_COMPLETED the call is dropped; for
            // example start() during PREPARING on a player not marked as next does nothing.
            if (!canStart) {
                return;
            }

            try {
                super.start();
            } catch (IllegalStateException e) {
                // let the caller handle this
                JSALogUtil.e("error calling start in state: " + mState);
                throw e;
            }

            setState(State.STARTED);

        }

        // Outside the lock: starting clears any buffering flag and posts a buffering-false notice.
        internalResetBuffering();
    }

    @Override
    public void stop() throws IllegalStateException {

        synchronized (this) {

            // stop() is allowed from STOPPED too, but then setState sends nothing; from IDLE,
            // INITIALIZED or PREPARING it is dropped.
            if (!canStop()) {
                return;
            }

            try {
                super.stop();
            } catch (IllegalStateException e) {
                // let the caller handle this
                JSALogUtil.e("error calling stop in state: " + mState);
                throw e;
            }

            setState(State.STOPPED);
        }

        // After a stop, both the buffering flag and the percentage start over, so a later prepare
        // reports buffering from zero.
        internalResetBuffering();
        internalResetBufferPercent();

    }

    /**
     * Set only after the framework accepted it; a call skipped by the state check leaves the
     * previous reference in place.
     */
    private MediaPlayer mNextMediaPlayer;

    protected MediaPlayer getNextMediaPlayer() {
        return mNextMediaPlayer;
    }

    @SuppressLint("NewApi")
    @Override
    public void setNextMediaPlayer(MediaPlayer next) {

        synchronized (this) {

            // Allowed in every state except IDLE and END.
            if (!canSetNextMediaPlayer()) {
                return;
            }

            try {
                super.setNextMediaPlayer(next);
            } catch (IllegalStateException e) {
                // let the caller handle this
                JSALogUtil.e("error calling setNextMediaPlayer in state: " + mState);
                throw e;
            }

            mNextMediaPlayer = next;
        }

    }

    /**
     * Read without the lock; the value may already be stale when the caller uses it.
     */
    public boolean isBuffering() {
        return mBuffering;
    }

    public int getBufferPercent() {
        return mBufferPercent;
    }

    /**
     * These checks test the raw state field, unlike getState, so PREPARING_TO_STARTED can be seen
     * only through isStarted.
     */
    public synchronized boolean isIdle() {
        return mState == State.IDLE;
    }

    public synchronized boolean isInitialized() {
        return mState == State.INITIALIZED;
    }

    public synchronized boolean isPreparing() {
        return mState == State.PREPARING;
    }

    public synchronized boolean isPrepared() {
        return mState == State.PREPARED;
    }

    /**
     * Counts a deferred start as started, matching what getState reports.
     */
    public synchronized boolean isStarted() {
        return mState == State.PREPARING_TO_STARTED || mState == State.STARTED;
    }

    public synchronized boolean isPaused() {
        return mState == State.PAUSED;
    }

    public synchronized boolean isStopped() {
        return mState == State.STOPPED;
    }

    public synchronized boolean isPlaybackCompleted() {
        return mState == State.PLAYBACK_COMPLETED;
    }

    public synchronized boolean isEnd() {
        return mState == State.END;
    }

    public synchronized boolean isError() {
        return mState == State.ERROR;
    }

    /**
     * Same state set as canGetCurrentPosition: anything except IDLE, PREPARING,
     * PREPARING_TO_STARTED, ERROR and END, so INITIALIZED passes.
     */
    public synchronized boolean canAttachAuxEffect() {

        return mState != State.IDLE && mState != State.PREPARING
                && mState != State.PREPARING_TO_STARTED && mState != State.ERROR
                && mState != State.END;

    }

    public synchronized boolean canGetCurrentPosition() {

        return mState != State.IDLE && mState != State.PREPARING
                && mState != State.PREPARING_TO_STARTED && mState != State.ERROR
                && mState != State.END;

    }

    /**
     * INITIALIZED, PREPARING and PREPARING_TO_STARTED fail here, since the media has not been
     * prepared yet.
     */
    public synchronized boolean canGetDuration() {

        return mState == State.PREPARED || mState == State.STARTED || mState == State.STOPPED
                || mState == State.PAUSED || mState == State.PLAYBACK_COMPLETED;

    }

    public synchronized boolean canGetVideoSize() {

        return mState == State.PREPARED || mState == State.STARTED || mState == State.STOPPED
                || mState == State.PAUSED || mState == State.PLAYBACK_COMPLETED;

    }

    public synchronized boolean canSetLooping() {

        return mState != State.ERROR && mState != State.END;
    }

    /**
     * PREPARING_TO_STARTED is not accepted, so pause() on a deferred start is dropped and playback
     * still begins once prepared.
     */
    public synchronized boolean canPause() {

        return mState == State.STARTED || mState == State.PAUSED;
    }

    /**
     * INITIALIZED or STOPPED only; a prepared or playing player is not prepared again.
     */
    public synchronized boolean canPrepare() {

        return mState == State.INITIALIZED || mState == State.STOPPED;
    }

    public synchronized boolean canSeekTo() {

        return mState == State.PREPARED || mState == State.STARTED || mState == State.PAUSED
                || mState == State.PLAYBACK_COMPLETED;
    }

    public synchronized boolean canSetAudioSessionId() {

        return mState == State.IDLE;
    }

    public synchronized boolean canSetAudioStreamType() {

        return mState != State.ERROR && mState != State.END;
    }

    public synchronized boolean canSetVolume() {

        return mState != State.ERROR && mState != State.END;
    }

    /**
     * PREPARING_TO_STARTED is excluded here; start() handles that case before this check.
     */
    public synchronized boolean canStart() {

        return mState == State.PREPARED || mState == State.STARTED || mState == State.PAUSED
                || mState == State.PLAYBACK_COMPLETED;
    }

    public synchronized boolean canStop() {

        return mState == State.PREPARED || mState == State.STARTED || mState == State.STOPPED
                || mState == State.PAUSED || mState == State.PLAYBACK_COMPLETED;

    }

    /**
     * Everything except IDLE and END passes, including ERROR and PREPARING.
     */
    public synchronized boolean canSetNextMediaPlayer() {

        return mState != State.IDLE && mState != State.END;

    }

    public boolean getLogStateChange() {
        // synchronize if you really want; the result might anyway change
        // immediately afterwards
        return mLogStateChange;
    }

    /**
     * Takes effect on the next log call; no lock is taken.
     */
    public void setLogStateChange(boolean logStateChange) {
        mLogStateChange = logStateChange;
    }

    /**
     * Called by setState while the monitor is held, and once from the constructor to log the
     * initial IDLE.
     */
    protected void logState() {
        if (mLogStateChange) {
            JSALogUtil.v(this + " " + mState.toString() + " - " + System.identityHashCode(this),
                    JSAStatefulMediaPlayer.class);
        }

    }

    protected void logError(int what, int extra) {
        // players are told apart by their identity hash code
        if (mLogStateChange) {
            // The what and extra codes are logged as raw numbers; this is reached only after a
            // client error listener returned.
            JSALogUtil.v(this + " error " + what + " " + extra + " - " + System.identityHashCode(this),
                    JSAStatefulMediaPlayer.class);
        }
    }

    /**
     * Same format as logState, with the free-form message in place of the state.
     */
    protected void logInfo(String message) {
        if (mLogStateChange) {
            JSALogUtil.v(this + " " + message + " - " + System.identityHashCode(this),
                    JSAStatefulMediaPlayer.class);
        }
    }

    /**
     * Read by the posted Runnable in setState when it runs, not when the change happened.
     */
    private OnStateChangeListener mOnStateChangeListener;

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        mOnStateChangeListener = onStateChangeListener;
    }

    private OnBufferingChangeListener mOnBufferingChangeListener;

    public void setOnBufferingChangeListener(OnBufferingChangeListener onBufferingChangeListener) {
        mOnBufferingChangeListener = onBufferingChangeListener;
    }

    /**
     * Clears the flag under the lock and then notifies outside it; if it was already false,
     * nothing is posted, so listeners never get two false notices in a row from here.
     */
    private void internalResetBuffering() {

        // We do post onto the callback handler to maintain the same call order
        // as
        // we do with the other callbacks

        synchronized (this) {

            if (!mBuffering) {
                return;
            }
            mBuffering = false;
        }

        runOnCallbackHandler(new Runnable() {

            @Override
            public void run() {

                OnBufferingChangeListener bufferingListener = mOnBufferingChangeListener;
                if (bufferingListener != null) {
                    bufferingListener.onBufferingChange(JSAStatefulMediaPlayer.this, false);
                }
            }
        });

    }

    /**
     * Posts onBufferingUpdate with 0 only if the stored percentage was above 0. It bypasses the
     * notify-step check in InternalOnBufferingUpdateListener, so the client always learns the
     * percentage dropped to zero.
     */
    private void internalResetBufferPercent() {

        synchronized (this) {

            if (mBufferPercent == 0) {
                return;
            }
            mBufferPercent = 0;
        }

        runOnCallbackHandler(new Runnable() {

            @Override
            public void run() {

                OnBufferingUpdateListener bufferingListener = mOnBufferingUpdateListener;
                if (bufferingListener != null) {
                    bufferingListener.onBufferingUpdate(JSAStatefulMediaPlayer.this,
                            0);
                }
            }
        });

    }

    /**
     * Still returns the value passed to the last prepareAsync(Object); reset and release do not
     * clear it.
     */
    public Object getOnPreparedData() {
        return mOnPreparedData;
    }

    private void runOnCallbackHandler(Runnable runnable) {
        // If the current thread already runs the handler's looper, the Runnable runs inline and in
        // order with the caller; any other thread, including one with no looper, posts it for
        // later.
        if (mCallbackHandler.getLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            mCallbackHandler.post(runnable);
        }
    }

    /**
     * Returns the monitor used by every synchronized block here, so a caller can hold it to make a
     * sequence such as a canStart check followed by start atomic against callbacks.
     */
    public Object getLock() {
        return this;
    }

}
