/*
 * Static one-line wrappers around platform and AppCompat calls. They build a NotificationChannel,
 * a JobWorkItem, a ShortcutInfo.Builder and an InspectionCompanion exception, read compound
 * drawable tint lists and modes from nine AppCompat widget types, get a ComponentDialog's back
 * dispatcher, and set two public fields. No method keeps state; each forwards its arguments to a
 * single call or field. Most share the overloaded name m and are told apart by parameter types
 * only.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.view.WindowManager;
import android.view.inspector.InspectionCompanion;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.ComponentDialog;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.AppCompatToggleButton;

public final class NotificationHelper$$ExternalSyntheticApiModelOutline0 {
    /**
     * Passes id, name and importance straight to the constructor. The channel is only built here,
     * not registered with a NotificationManager.
     */
    public static NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void m_11() {
    }

    /**
     * Wraps the intent in a new JobWorkItem without enqueuing it anywhere.
     */
    public static JobWorkItem m(Intent intent) {
        return new JobWorkItem(intent);
    }

    /**
     * Returns an unbuilt builder; the caller sets further fields and calls build().
     */
    public static ShortcutInfo.Builder m(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }

    /**
     * First of nine overloads that differ only in widget type. Each returns the compound drawable
     * tint list set on that widget, which is null when no tint list has been set.
     */
    public static ColorStateList m(AppCompatAutoCompleteTextView appCompatAutoCompleteTextView) {
        return appCompatAutoCompleteTextView.getCompoundDrawableTintList();
    }

    public static ColorStateList m(AppCompatButton appCompatButton) {
        return appCompatButton.getCompoundDrawableTintList();
    }

    public static ColorStateList m(AppCompatCheckBox appCompatCheckBox) {
        return appCompatCheckBox.getCompoundDrawableTintList();
    }

    public static ColorStateList m(AppCompatCheckedTextView appCompatCheckedTextView) {
        return appCompatCheckedTextView.getCompoundDrawableTintList();
    }

    public static ColorStateList m(AppCompatEditText appCompatEditText) {
        return appCompatEditText.getCompoundDrawableTintList();
    }

    public static ColorStateList m(AppCompatMultiAutoCompleteTextView appCompatMultiAutoCompleteTextView) {
        return appCompatMultiAutoCompleteTextView.getCompoundDrawableTintList();
    }

    public static ColorStateList m(AppCompatRadioButton appCompatRadioButton) {
        return appCompatRadioButton.getCompoundDrawableTintList();
    }

    public static ColorStateList m(AppCompatTextView appCompatTextView) {
        return appCompatTextView.getCompoundDrawableTintList();
    }

    public static ColorStateList m(AppCompatToggleButton appCompatToggleButton) {
        return appCompatToggleButton.getCompoundDrawableTintList();
    }

    /**
     * The tint mode getters take a name of their own. An overload m with the same parameter type as
     * a tint list getter would differ only by return type, which Java rejects.
     */
    public static PorterDuff.Mode getCompoundDrawableTintMode(AppCompatAutoCompleteTextView appCompatAutoCompleteTextView) {
        // Returns the widget's tint mode, which is null when none has been set.
        return appCompatAutoCompleteTextView.getCompoundDrawableTintMode();
    }

    public static PorterDuff.Mode getCompoundDrawableTintMode(AppCompatButton appCompatButton) {
        return appCompatButton.getCompoundDrawableTintMode();
    }

    public static PorterDuff.Mode getCompoundDrawableTintMode(AppCompatCheckBox appCompatCheckBox) {
        return appCompatCheckBox.getCompoundDrawableTintMode();
    }

    public static PorterDuff.Mode getCompoundDrawableTintMode(AppCompatCheckedTextView appCompatCheckedTextView) {
        return appCompatCheckedTextView.getCompoundDrawableTintMode();
    }

    public static PorterDuff.Mode getCompoundDrawableTintMode(AppCompatEditText appCompatEditText) {
        return appCompatEditText.getCompoundDrawableTintMode();
    }

    public static PorterDuff.Mode getCompoundDrawableTintMode(AppCompatMultiAutoCompleteTextView appCompatMultiAutoCompleteTextView) {
        return appCompatMultiAutoCompleteTextView.getCompoundDrawableTintMode();
    }

    public static PorterDuff.Mode getCompoundDrawableTintMode(AppCompatRadioButton appCompatRadioButton) {
        return appCompatRadioButton.getCompoundDrawableTintMode();
    }

    public static PorterDuff.Mode getCompoundDrawableTintMode(AppCompatTextView appCompatTextView) {
        return appCompatTextView.getCompoundDrawableTintMode();
    }

    public static PorterDuff.Mode getCompoundDrawableTintMode(AppCompatToggleButton appCompatToggleButton) {
        return appCompatToggleButton.getCompoundDrawableTintMode();
    }

    /**
     * Only constructs the exception; whether it is thrown is left to the caller.
     */
    public static InspectionCompanion.UninitializedPropertyMapException m() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }

    /**
     * Returns the dialog's dispatcher, on which callers register back-navigation callbacks.
     */
    public static OnBackInvokedDispatcher m(ComponentDialog componentDialog) {
        return componentDialog.getOnBackInvokedDispatcher();
    }

    /**
     * Writes the public colorMode field directly. The value is a bit mask of Configuration
     * COLOR_MODE_ constants, and it changes only this Configuration object until something applies
     * it.
     */
    public static void m(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }

    /**
     * Changes only the given LayoutParams. The window sees the new mode once these params are
     * applied to it.
     */
    public static void m(WindowManager.LayoutParams layoutParams, int layoutInDisplayCutoutMode) {
        layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }
}
