/*
 * Shows an AlertDialog inside a support-library DialogFragment. The dialog is described by a
 * parcelable Builder kept in the fragment's arguments, so the dialog can be rebuilt after the
 * fragment is recreated. create() stores the Builder, setId/setData and the show variants add more
 * arguments, and onCreateDialog reads the Builder back to build the AlertDialog. Button and list
 * clicks pass through InternalDialogListener to dispatchDialogEvent. That method forwards each
 * event to the hosting activity only if the activity implements DialogFragmentEventListener and
 * callbacks were enabled when the dialog was shown.
 */
package nz.co.meldavia.android.widget.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.io.Serializable;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * A Dialog Fragment class that wraps around {@link android.app.AlertDialog}.
 * <p/>
 * To use, instantiate this using the {@link Builder} class and call {@link #show(FragmentActivity)}
 * or {@link #show(FragmentActivity, String)} and pass in the associated <code>FragmentActivity</code>.
 * Ensure this <code>FragmentActivity</code> implements {@link nz.co.meldavia.android.widget.dialog.JSADialog.DialogFragmentEventListener};
 * if this interface is not implemented, no callbacks are called.
 */
public class JSAAlertDialogFragment extends DialogFragment {

    /**
     * Arguments key for the parcelled Builder; onCreateDialogInternal reads it back under the same
     * key.
     */
    private static final String BUILDER = "builder";

    /**
     * Puts the Builder into a fresh arguments Bundle. The putArgument helpers reuse that same
     * Bundle, so setId/setData after create add keys beside the Builder and do not replace it.
     */
    public static JSAAlertDialogFragment create(final Builder builder) {
        if(builder == null) {
            throw new IllegalArgumentException();
        }

        JSAAlertDialogFragment dialogFragment = new JSAAlertDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(BUILDER, builder);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Stored under "dialog_id"; dispatchDialogEvent reads it with a default of 0, so a dialog
     * whose id was never set reports id 0.
     */
    public JSAAlertDialogFragment setId(final int id) {
        putArgumentInt("dialog_id", id);
        return this;
    }

    /**
     * Stored under "dialog_data" and passed to the listener with every event; if it was never set,
     * getSerializable yields null.
     */
    public JSAAlertDialogFragment setData(final Serializable data) {
        putArgumentSerializable("dialog_data", data);
        return this;
    }

    /**
     * Uses the default tag "dialog", commits with state loss allowed and turns callbacks on. The
     * generic bound makes the compiler check that the activity implements the listener.
     */
    public <F extends FragmentActivity & JSADialog.DialogFragmentEventListener> void showAllowingStateLoss(final F activity) {
        showInternal(activity, "dialog", true, true);
    }

    public <F extends FragmentActivity & JSADialog.DialogFragmentEventListener> void showAllowingStateLoss(final F activity, final String fragmentTag) {
        if(fragmentTag == null) {
            throw new IllegalArgumentException();
        }

        showInternal(activity, fragmentTag, true, true);
    }

    /**
     * Goes through DialogFragment.show(ft, tag), which commits normally, so it throws if the
     * activity has already saved its state.
     */
    public <F extends FragmentActivity & JSADialog.DialogFragmentEventListener> void show(final F activity) {
        showInternal(activity, "dialog", false, true);
    }

    public <F extends FragmentActivity & JSADialog.DialogFragmentEventListener> void show(final F activity, final String fragmentTag) {
        if(fragmentTag == null) {
            throw new IllegalArgumentException();
        }

        showInternal(activity, fragmentTag, false, true);
    }

    /**
     * Without event callback
     */
    public void showAllowingStateLossNoCallback(final FragmentActivity activity) {
        // No listener bound on the activity. Callbacks are turned off in the arguments, so
        // dispatchDialogEvent sends nothing even if the activity happens to implement the
        // listener.
        showInternal(activity, "dialog", true, false);
    }

    public void showAllowingStateLossNoCallback(final FragmentActivity activity, final String fragmentTag) {
        if(fragmentTag == null) {
            throw new IllegalArgumentException();
        }

        showInternal(activity, fragmentTag, true, false);
    }

    /**
     * Without event callback
     */
    public void showNoCallback(final FragmentActivity activity) {
        showInternal(activity, "dialog", false, false);
    }

    public void showNoCallback(final FragmentActivity activity, final String fragmentTag) {
        if(fragmentTag == null) {
            throw new IllegalArgumentException();
        }

        showInternal(activity, fragmentTag, false, false);
    }

    /**
     * The path shared by all eight public show methods: record the callback choice, then remove
     * any fragment with the same tag and add this one in a single transaction.
     */
    protected void showInternal(final FragmentActivity activity, final String fragmentTag, boolean allowStateLoss, boolean performCallback) {
        if(fragmentTag == null) {
            throw new IllegalArgumentException();
        }

        // Written into the arguments rather than a field so the choice survives recreation. Each
        // call overwrites it, so showing the same instance again with another variant replaces the
        // earlier choice.
        putArgumentBoolean("dialog_perform_callback", performCallback);

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(fragmentTag);
        if (prev != null) {
            // Remove any other fragments with this tag - prevents multiple shows from showing
            // more than 1 copy of the dialog
            ft.remove(prev);
        }

        // Both branches add this fragment under the tag. The else branch uses
        // commitAllowingStateLoss, which does not throw after onSaveInstanceState, but the commit
        // can be lost if the activity is later restored.
        if(!allowStateLoss) {
            // Throws Exception if state is already lost
            this.show(ft, fragmentTag);
        } else {
            ft.add(this, fragmentTag);
            ft.commitAllowingStateLoss();
        }

    }

    /**
     * Final, so every dialog comes from onCreateDialogInternal and getDialog's cast holds. Maps
     * the internal clicks to event names "ok", "cancel" and "neutral", or to a choice event. Each
     * click dismisses before it dispatches, except multi-choice, which keeps the dialog open so
     * several items can be toggled.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = onCreateDialogInternal(savedInstanceState, new InternalDialogListener() {
            @Override
            public void onPositiveButtonClick() {
                JSAAlertDialogFragment.this.dismiss();
                // The event's dialog argument is null because the fragment has no JSADialog to
                // pass.
                dispatchDialogEvent(new JSADialog.DialogEvent(null, "ok"));
            }

            @Override
            public void onNegativeButtonClick() {
                JSAAlertDialogFragment.this.dismiss();
                // Uses the same name, "cancel", that onCancel sends, so a listener sees a negative
                // click and a back-press cancel as the same event.
                dispatchDialogEvent(new JSADialog.DialogEvent(null, "cancel"));
            }

            @Override
            public void onNeutralButtonClick() {
                JSAAlertDialogFragment.this.dismiss();
                dispatchDialogEvent(new JSADialog.DialogEvent(null, "neutral"));
            }

            @Override
            public void onMultiChoiceItemClicked(int which, boolean isChecked) {
                dispatchDialogEvent(new MultiChoiceDialogEvent(null, which, isChecked));
            }

            @Override
            public void onSingleChoiceItemClicked(int which) {
                JSAAlertDialogFragment.this.dismiss();
                // The event carries the index of the clicked item in mSingleChoiceItems.
                dispatchDialogEvent(new SingleChoiceDialogEvent(null, which));
            }

        });
        return dialog;
    }

    /**
     * Dispatches a <code>DialogEvent</code> if applicable
     */
    private void dispatchDialogEvent(JSADialog.DialogEvent dialogEvent) {
        // Two gates. If the activity does not implement the listener, or getActivity() is null
        // after detach (instanceof is false for null), nothing is sent. The callback flag defaults
        // to true when the argument is absent, for example if the fragment was shown without
        // showInternal.
        if(getActivity() instanceof JSADialog.DialogFragmentEventListener) {
            if(getArguments().getBoolean("dialog_perform_callback", true)) {
                JSADialog.DialogFragmentEventListener listener = (JSADialog.DialogFragmentEventListener) getActivity();
                // Defaults match the setters being skipped: id 0 and null data.
                int dialogId =  getArguments().getInt("dialog_id", 0);
                Serializable dialogData = getArguments().getSerializable("dialog_data");

                listener.onDialogEvent(dialogId, dialogData, dialogEvent);
            }
        }
    }

    /**
     * The lint suppression covers the two-argument AlertDialog.Builder constructor, which is only
     * reached when the SDK check below passes.
     */
    @SuppressLint("NewApi")
    private Dialog onCreateDialogInternal(Bundle savedInstanceState, final InternalDialogListener listener) {
        if(listener == null) {
            throw new IllegalArgumentException();
        }

        // Builder fields are only read here. A Builder restored from a Parcel has a null mContext,
        // but its texts were already resolved to Strings.
        final Builder spec = getArguments().getParcelable(BUILDER);

        AlertDialog.Builder builder;

        // A theme of 0 means unset, so the default constructor is used; before Honeycomb a set
        // theme is ignored.
        if((spec.mTheme != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            builder = new AlertDialog.Builder(getActivity(), spec.mTheme);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        // Each part is applied only when set, so a null button text leaves that button out
        // entirely rather than showing an empty one.
        if(spec.mTitle != null) {
            builder.setTitle(spec.mTitle);
        }

        if(spec.mMessage != null) {
            builder.setMessage(spec.mMessage);
        }

        if(spec.mIconResId != 0) {
            builder.setIcon(spec.mIconResId);
        }

        if(spec.mPositiveButtonText != null) {
            builder.setPositiveButton(spec.mPositiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onPositiveButtonClick();
                }
            });
        }

        if(spec.mNegativeButtonText != null) {
            builder.setNegativeButton(spec.mNegativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNegativeButtonClick();
                }
            });
        }

        if(spec.mNeutralButtonText != null) {
            builder.setNeutralButton(spec.mNeutralButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNeutralButtonClick();
                }
            });
        }

        // The setters refuse a null checked array, so mCheckedItems is non-null here whenever
        // items were set through them.
        if(spec.mMultiChoiceItems != null) {
            builder.setMultiChoiceItems(spec.mMultiChoiceItems, spec.mCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    listener.onMultiChoiceItemClicked(which, isChecked);

                    // Does not dismiss dialog
                }
            });
        }

        if(spec.mSingleChoiceItems != null) {
            builder.setSingleChoiceItems(spec.mSingleChoiceItems, spec.mCheckedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onSingleChoiceItemClicked(which);
                }
            });
        }

        // Cancelability is set on both the fragment and the AlertDialog so the two agree. With
        // false, back press and outside touch do not cancel and onCancel is not reached from them.
        setCancelable(spec.mCancelable);
        builder.setCancelable(spec.mCancelable);
        builder.setInverseBackgroundForced(spec.mInverseBackgroundForced);

        return builder.create();
    }

    /**
     * Runs when the dialog is cancelled, such as by back press while cancelable, and reports
     * "cancel" like the negative button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        dispatchDialogEvent(new JSADialog.DialogEvent(null, "cancel"));
    }

    /**
     * Narrows the return type. The cast holds because the final onCreateDialog always returns an
     * AlertDialog; before the dialog exists, super returns null.
     */
    @Override
    public AlertDialog getDialog() {
        return (AlertDialog) super.getDialog();
    }

    /**
     * Every putArgument helper follows one pattern: reuse the existing arguments Bundle or start a
     * new one, add one key, and set it back. Earlier keys such as the Builder are kept.
     */
    protected Bundle putArgumentString(String key, String value) {
        Bundle bundle;
        if(getArguments() != null) {
            bundle = getArguments();
        } else {
            bundle = new Bundle();
        }

        bundle.putString(key, value);
        setArguments(bundle);
        return bundle;
    }

    protected Bundle putArgumentInt(String key, int value) {
        Bundle bundle;
        if(getArguments() != null) {
            bundle = getArguments();
        } else {
            bundle = new Bundle();
        }

        bundle.putInt(key, value);
        setArguments(bundle);
        return bundle;
    }

    protected Bundle putArgumentBoolean(String key, boolean value) {
        Bundle bundle;
        if(getArguments() != null) {
            bundle = getArguments();
        } else {
            bundle = new Bundle();
        }

        bundle.putBoolean(key, value);
        setArguments(bundle);
        return bundle;
    }

    protected Bundle putArgumentSerializable(String key, Serializable value) {
        Bundle bundle;
        if(getArguments() != null) {
            bundle = getArguments();
        } else {
            bundle = new Bundle();
        }

        bundle.putSerializable(key, value);
        setArguments(bundle);
        return bundle;
    }

    protected Bundle putArgumentCharSequence(String key, CharSequence value) {
        Bundle bundle;
        if(getArguments() != null) {
            bundle = getArguments();
        } else {
            bundle = new Bundle();
        }

        bundle.putCharSequence(key, value);
        setArguments(bundle);
        return bundle;
    }

    /**
     * A parcelable description of the dialog, from which the DialogFragment creates its
     * {@link android.app.AlertDialog}. The Context is not parcelled.
     */
    public static class Builder implements Parcelable {

        /**
         * Texts are held as resolved Strings, not resource ids, because the Context is not
         * parcelled and would be missing after restore.
         */
        private String mTitle;
        private String mMessage;
        private int mIconResId;
        private String mPositiveButtonText;
        private String mNegativeButtonText;
        private String mNeutralButtonText;

        private String[] mMultiChoiceItems;
        private boolean[] mCheckedItems;

        private String[] mSingleChoiceItems;
        private int mCheckedItem;

        /**
         * Defaults apply when a setter is not called: cancelable true, theme 0 (unset), icon 0
         * (none).
         */
        private boolean mCancelable = true;
        private int mTheme;
        private boolean mInverseBackgroundForced;

        /**
         * Used only by the resource-id setters. Builder(Parcel) leaves it null, so those setters
         * need a Builder made with a Context.
         */
        Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Resolves the resource at once, so the String, not the id, is what gets parcelled.
         */
        public Builder setTitle(int textId) {
            mTitle = mContext.getString(textId);
            return this;
        }
        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(int textId) {
            mMessage = mContext.getString(textId);
            return this;
        }
        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setIcon(int iconResId) {
            mIconResId = iconResId;
            return this;
        }

        public Builder setPositiveButton(int textId) {
            mPositiveButtonText = mContext.getString(textId);
            return this;
        }
        public Builder setPositiveButton(String text) {
            mPositiveButtonText = text;
            return this;
        }

        public Builder setNegativeButton(int textId) {
            mNegativeButtonText = mContext.getString(textId);
            return this;
        }
        public Builder setNegativeButton(String text) {
            mNegativeButtonText = text;
            return this;
        }

        public Builder setNeutralButton(int textId) {
            mNeutralButtonText = mContext.getString(textId);
            return this;
        }
        public Builder setNeutralButton(String text) {
            mNeutralButtonText = text;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setTheme(int theme) {
            mTheme = theme;
            return this;
        }

        public Builder setInverseBackgroundForced(boolean inverseBackgroundForced) {
            mInverseBackgroundForced = inverseBackgroundForced;
            return this;
        }

        // Multi-Choice Items

        public Builder setMultiChoiceItems(int itemsId, boolean[] checkedItems) {
            // Checks checkedItems before the resource lookup. The item texts then follow the
            // CharSequence path to Strings.
            if(checkedItems == null) {
                throw new IllegalArgumentException();
            }

            return setMultiChoiceItems(mContext.getResources().getTextArray(itemsId), checkedItems);
        }
        /**
         * Maps each string resource id to its text. For example, ids {a, b} whose strings are "X"
         * and "Y" become the list ["X", "Y"].
         */
        public Builder setMultiChoiceItems(int[] itemIds, boolean[] checkedItems) {
            // Map string resource ids to Strings
            List<String> items = JSAArrayUtil.map(JSAArrayUtil.fromPrimitive(itemIds), new JSAArrayUtil.MapFunction<Integer, String>() {
                @Override
                public String map(Integer itemId) {
                    return mContext.getString(itemId);
                }
            });

            return setMultiChoiceItems(items, checkedItems);
        }
        /**
         * Converts CharSequence to String with toString, since only Strings are parcelled; any
         * styling spans on the items are dropped.
         */
        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems) {
            if(items == null || checkedItems == null) {
                throw new IllegalArgumentException();
            }

            // Map CharSequence to String
            List<String> list = JSAArrayUtil.map(items, new JSAArrayUtil.MapFunction<CharSequence, String>() {
                @Override
                public String map(CharSequence item) {
                    return item.toString();
                }
            });

            return setMultiChoiceItems(list, checkedItems);
        }
        /**
         * Every multi-choice overload ends at the String[] version, which stores both arrays by
         * reference.
         */
        public Builder setMultiChoiceItems(List<String> items, boolean[] checkedItems) {
            return setMultiChoiceItems(JSAArrayUtil.toArray(items, String.class), checkedItems);
        }
        public Builder setMultiChoiceItems(String[] items, boolean[] checkedItems) {
            if(items == null || checkedItems == null) {
                throw new IllegalArgumentException();
            }

            mMultiChoiceItems = items;
            mCheckedItems = checkedItems;
            return this;
        }

        // Single-Choice Items

        public Builder setSingleChoiceItems(int itemsId, int checkedItem) {
            // Reads the text array from resources, then continues through the CharSequence path.
            return setSingleChoiceItems(mContext.getResources().getTextArray(itemsId), checkedItem);
        }
        public Builder setSingleChoiceItems(int[] itemIds, int checkedItem) {
            // Map string resource ids to Strings
            List<String> items = JSAArrayUtil.map(JSAArrayUtil.fromPrimitive(itemIds), new JSAArrayUtil.MapFunction<Integer, String>() {
                @Override
                public String map(Integer itemId) {
                    return mContext.getString(itemId);
                }
            });

            return setSingleChoiceItems(items, checkedItem);
        }
        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem) {
            if(items == null) {
                throw new IllegalArgumentException();
            }

            // Map CharSequence to String
            List<String> list = JSAArrayUtil.map(items, new JSAArrayUtil.MapFunction<CharSequence, String>() {
                @Override
                public String map(CharSequence item) {
                    return item.toString();
                }
            });

            return setSingleChoiceItems(list, checkedItem);
        }
        public Builder setSingleChoiceItems(List<String> items, int checkedItem) {
            if(items == null) {
                throw new IllegalArgumentException();
            }

            return setSingleChoiceItems(JSAArrayUtil.toArray(items, String.class), checkedItem);
        }
        /**
         * All single-choice overloads end here. checkedItem is stored unchanged and handed to
         * AlertDialog.Builder as the preselected index.
         */
        public Builder setSingleChoiceItems(String[] items, int checkedItem) {
            if(items == null) {
                throw new IllegalArgumentException();
            }

            mSingleChoiceItems = items;
            mCheckedItem = checkedItem;
            return this;
        }


        /**
         * PARCELABLE
         */

        public static final Creator<Builder> CREATOR = new Creator<Builder>() {
            @Override
            public Builder[] newArray(int size) {
                return new Builder[size];
            }

            @Override
            public Builder createFromParcel(Parcel source) {
                // Rebuilds a Builder through the protected Parcel constructor.
                return new Builder(source);
            }
        };

        /**
         * Reads fields in exactly the order writeToParcel writes them; a new field must go at the
         * same position in both. mContext stays null.
         */
        protected Builder(Parcel in) {
            mTitle = in.readString();
            mMessage = in.readString();
            mPositiveButtonText = in.readString();
            mNegativeButtonText = in.readString();
            mNeutralButtonText = in.readString();
            mMultiChoiceItems = in.createStringArray();
            mSingleChoiceItems = in.createStringArray();
            mCheckedItem = in.readInt();
            mTheme = in.readInt();
            mIconResId = in.readInt();
            // Booleans travel as ints, 1 for true and anything else for false.
            mCancelable = in.readInt() == 1;
            mInverseBackgroundForced = in.readInt() == 1;
            mCheckedItems = in.createBooleanArray();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Null Strings and arrays are written as Parcel null markers and read back as null, so
         * parts that were never set stay absent after restore.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mTitle);
            dest.writeString(mMessage);
            dest.writeString(mPositiveButtonText);
            dest.writeString(mNegativeButtonText);
            dest.writeString(mNeutralButtonText);
            dest.writeStringArray(mMultiChoiceItems);
            dest.writeStringArray(mSingleChoiceItems);
            dest.writeInt(mCheckedItem);
            dest.writeInt(mTheme);
            dest.writeInt(mIconResId);
            dest.writeInt(mCancelable ? 1 : 0);
            dest.writeInt(mInverseBackgroundForced ? 1 : 0);
            dest.writeBooleanArray(mCheckedItems);
        }

    }


    /**
     * Internal Implementations
     */


    private interface InternalDialogListener {

        /**
         * Fragment-side callbacks that keep the click wiring in onCreateDialogInternal apart from
         * the dismiss-and-dispatch rules in onCreateDialog.
         */
        void onPositiveButtonClick();
        void onNegativeButtonClick();
        void onNeutralButtonClick();

        void onMultiChoiceItemClicked(int which, boolean isChecked);
        void onSingleChoiceItemClicked(int which);

    }

    /**
     * Sent each time a multi-choice item is toggled, under the event name "multichoice".
     */
    public static final class MultiChoiceDialogEvent extends JSADialog.DialogEvent {

        public static final String EVENT_MULTI_CHOICE = "multichoice";

        private final int mWhich;
        private final boolean mIsChecked;

        /**
         * which is the item's index in mMultiChoiceItems; isChecked is its new state after the
         * click.
         */
        protected MultiChoiceDialogEvent(JSADialog dialog, int which, boolean isChecked) {
            super(dialog, EVENT_MULTI_CHOICE);
            mWhich = which;
            mIsChecked = isChecked;
        }

        public int getWhich() {
            return mWhich;
        }

        public boolean getIsChecked() {
            return mIsChecked;
        }
    }

    /**
     * Sent once for a single-choice pick, under "singlechoice", after the dialog is dismissed.
     */
    public static final class SingleChoiceDialogEvent extends JSADialog.DialogEvent {

        public static final String EVENT_SINGLE_CHOICE = "singlechoice";

        private final int mWhich;

        protected SingleChoiceDialogEvent(JSADialog dialog, int which) {
            super(dialog, EVENT_SINGLE_CHOICE);
            mWhich = which;
        }

        public int getWhich() {
            return mWhich;
        }
    }
}
