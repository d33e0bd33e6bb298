/*
 * Robolectric tests that each statically imported helper gives back what the platform call it
 * wraps would give. The overloads share the name m and are chosen by argument type, so every
 * argument keeps its exact static type.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static unnamed.NotificationHelper$$ExternalSyntheticApiModelOutline0.getCompoundDrawableTintMode;
import static unnamed.NotificationHelper$$ExternalSyntheticApiModelOutline0.m;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.WindowManager;
import android.view.inspector.InspectionCompanion;
import android.widget.TextView;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OutlineHelperTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own set-up Activity to use
     * as the context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ColorStateList tint = ColorStateList.valueOf(Color.RED);

    /**
     * Sets both tint values through TextView's own setters so the getters under test have known
     * values; the type parameter keeps each view's concrete class, so the matching m overload is
     * chosen.
     */
    private <T extends TextView> T tinted(T view) {
        view.setCompoundDrawableTintList(tint);
        view.setCompoundDrawableTintMode(PorterDuff.Mode.SCREEN);
        return view;
    }

    @Test
    public void platformObjectsCarryTheirArguments() {
        NotificationChannel channel = m("news", "News", NotificationManager.IMPORTANCE_LOW);
        // A channel built by m(id, name, importance) must report back the same three values.
        assertEquals(List.of("news", "News", NotificationManager.IMPORTANCE_LOW),
                List.of(channel.getId(), channel.getName(), channel.getImportance()));
        Intent work = new Intent("work");
        // assertSame: the object m(Intent) builds must hold the very Intent passed, not an equal
        // one.
        assertSame(work, m(work).getIntent());
        // The builder from m(context, id) gets a short label before build(), and the built
        // object's id must be the one passed in.
        assertEquals("shortcut", m(activity, "shortcut").setShortLabel("Play").build().getId());
    }

    @Test
    public void eachWidgetGivesBackItsTintListAndMode() {
        AppCompatAutoCompleteTextView autoComplete = tinted(new AppCompatAutoCompleteTextView(activity));
        AppCompatButton button = tinted(new AppCompatButton(activity));
        AppCompatCheckBox checkBox = tinted(new AppCompatCheckBox(activity));
        AppCompatCheckedTextView checked = tinted(new AppCompatCheckedTextView(activity));
        AppCompatEditText edit = tinted(new AppCompatEditText(activity));
        AppCompatMultiAutoCompleteTextView multi = tinted(new AppCompatMultiAutoCompleteTextView(activity));
        AppCompatRadioButton radio = tinted(new AppCompatRadioButton(activity));
        AppCompatTextView text = tinted(new AppCompatTextView(activity));
        AppCompatToggleButton toggle = tinted(new AppCompatToggleButton(activity));
        // All nine getters must give back the list set in tinted().
        assertEquals(List.of(tint, tint, tint, tint, tint, tint, tint, tint, tint), List.of(m(autoComplete),
                m(button), m(checkBox), m(checked), m(edit), m(multi), m(radio), m(text), m(toggle)));
        // distinct() folds the nine modes into one entry, so the list equals [SCREEN] only when
        // every getter returns SCREEN; a single other mode would leave two entries.
        assertEquals(List.of(PorterDuff.Mode.SCREEN), List.of(getCompoundDrawableTintMode(autoComplete),
                getCompoundDrawableTintMode(button), getCompoundDrawableTintMode(checkBox),
                getCompoundDrawableTintMode(checked), getCompoundDrawableTintMode(edit),
                getCompoundDrawableTintMode(multi), getCompoundDrawableTintMode(radio),
                getCompoundDrawableTintMode(text), getCompoundDrawableTintMode(toggle)).stream().distinct().toList());
    }

    @Test
    public void exceptionDispatcherAndInPlaceWrites() {
        // getClass() is compared exactly, so m() must return an instance of this class and not of
        // a subclass.
        assertEquals(InspectionCompanion.UninitializedPropertyMapException.class, m().getClass());
        ComponentDialog dialog = new ComponentDialog(activity);
        // m(dialog) must hand back the dispatcher of the dialog's own window, the same object.
        assertSame(dialog.getWindow().getOnBackInvokedDispatcher(), m(dialog));

        Configuration configuration = new Configuration();
        // This m returns nothing that is used: it writes colorMode into the Configuration given,
        // which the next line reads back; the LayoutParams overload below does the same for the
        // cutout mode.
        m(configuration, Configuration.COLOR_MODE_HDR_YES);
        assertEquals(Configuration.COLOR_MODE_HDR_YES, configuration.colorMode);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        m(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                params.layoutInDisplayCutoutMode);
    }
}
