/*
 * For each launch-widget provider and its layout, creates a widget through Robolectric's
 * AppWidgetManager shadow, checks that its image is visible, taps its layout and checks that the
 * started intent targets ActivityMain.
 */
package com.renrilin.advantage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.renrilin.advantage.zone10.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Both home-screen launch widgets show their image and open the app when tapped. */
@RunWith(RobolectricTestRunner.class)
public class LaunchWidgetTest {

    @Test
    public void bothWidgetsOpenTheApp() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Paired with providers by index, so both arrays must stay the same length and order.
        int[][] kinds = {{R.layout.widget_layout}, {R.layout.widget_layout_smaller_image}};
        Class<?>[] providers = {LaunchWidgetProvider.class, LaunchWidgetProviderSmallerImage.class};
        for (int i = 0; i < providers.length; i++) {
            @SuppressWarnings("unchecked")
            int id = widgets.createWidget((Class) providers[i], kinds[i][0]);
            View widget = widgets.getViewFor(id);
            assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_image).getVisibility());
            widget.findViewById(R.id.layout).performClick();
            // The tap starts the activity through the application context, so the intent is read
            // from the application's shadow.
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(ActivityMain.class.getName(), opened.getComponent().getClassName());
        }
    }
}
