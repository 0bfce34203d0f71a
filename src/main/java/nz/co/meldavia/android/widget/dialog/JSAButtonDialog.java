/*
 * Shows a JSADialog whose body is a vertical list of full-width buttons, one per label, inflated
 * from a layout. A click on any button sends a DialogEvent to getListener(), named with that
 * button's label. Labels can be set before the dialog is created: updateButtonLabels does nothing
 * until onCreate has found the LinearLayout, and onCreate then fills it.
 */
package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAArrayUtil;

public class JSAButtonDialog extends JSADialog {

    /**
     * Null means no buttons. The order of the list is the top-to-bottom order of the buttons.
     */
    protected List<String> mButtonLabels;

    protected LinearLayout mLinearLayout;

    protected JSAButtonDialog(Context context) {
        super(context);
    }

    protected JSAButtonDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected JSAButtonDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Cancelable, with no cancel listener; the configurator is passed through to JSADialog.
     */
    protected JSAButtonDialog(Context context, JSADialog.DialogConfigurator dialogConfigurator) {
        super(context, true, null, dialogConfigurator);
    }

    /**
     * Creates a new Dialog instance with the specified title.
     */
    public static JSAButtonDialog create(Context context, String title) {
        JSAButtonDialog dialog = new JSAButtonDialog(context);
        dialog.setTitle(title);
        return dialog;
    }

    /**
     * Creates a new Dialog instance with the specified button labels and title.
     */
    public static JSAButtonDialog create(Context context, String title, String... buttonLabels) {
        JSAButtonDialog dialog = new JSAButtonDialog(context);
        dialog.setTitle(title);
        // Turns the varargs labels into a list, so create(ctx, "T", "Yes", "No") gives two
        // buttons.
        dialog.setButtonLabels(JSAArrayUtil.toArrayList(buttonLabels));
        return dialog;
    }

    /**
     * Creates a new Dialog instance with the specified button labels and title.
     */
    public static JSAButtonDialog create(Context context, String title, List<String> buttonLabels) {
        JSAButtonDialog dialog = new JSAButtonDialog(context);
        dialog.setTitle(title);
        dialog.setButtonLabels(buttonLabels);
        return dialog;
    }

    /**
     * Creates a new Dialog instance with the specified button labels, title and dialog configurator.
     */
    public static JSAButtonDialog create(Context context, String title, List<String> buttonLabels, JSADialog.DialogConfigurator dialogConfigurator) {
        JSAButtonDialog dialog = new JSAButtonDialog(context, dialogConfigurator);
        dialog.setTitle(title);
        dialog.setButtonLabels(buttonLabels);
        return dialog;
    }

    /**
     * Buttons are added before setView, so the view handed over already holds them. Labels set
     * earlier by the create methods are applied here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        final Context context = getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);

        final View view = inflater.inflate(R.layout.jsa__button_dialog, null);
        mLinearLayout = (LinearLayout) view.findViewById(R.id.linearlayout);
        updateButtonLabels();

        setView(view);

        super.onCreate(savedInstanceState);
    }

    /**
     * Rebuilds every button from scratch. All existing views are removed first so that repeated
     * calls do not duplicate buttons; before onCreate the method does nothing.
     */
    protected void updateButtonLabels() {
        if(mLinearLayout != null) {
            mLinearLayout.removeAllViews();
            if(mButtonLabels != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                for(String label : mButtonLabels) {
                    mLinearLayout.addView(createButton(label), params);
                }
            }
        }
    }

    /**
     * The label doubles as the event name, so two buttons with the same label produce events that
     * cannot be told apart.
     */
    protected Button createButton(final String label) {
        Button button = new Button(mLinearLayout.getContext());
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onEvent(new JSADialog.DialogEvent(JSAButtonDialog.this, label));
            }
        });

        return button;
    }

    /**
     * Skips the rebuild when the lists are equal by List.equals, compared element by element. For
     * example, a new ["A","B"] against a stored ["A","B"] changes nothing, while a null argument
     * always clears the buttons.
     */
    private JSAButtonDialog setButtonLabels(List<String> buttonLabels) {
        if(buttonLabels == null || !buttonLabels.equals(mButtonLabels)) {
            mButtonLabels = buttonLabels;
            updateButtonLabels();
        }
        return this;
    }
}
