package org.daltato.grandfatherclock;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void launcherOpensTheSettingsScreen()
    {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("org.daltato.grandfatherclock");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals("Grandfather Clock",
                     ((TextView)activity.findViewById(R.id.program_name_textview)).getText().toString());
        assertEquals("1.0",
                     ((TextView)activity.findViewById(R.id.program_version_textview)).getText().toString());
        assertEquals("Start",
                     ((Button)activity.findViewById(R.id.toggle_service_button)).getText().toString());
        ListView settings = (ListView)activity.findViewById(R.id.settings_listview);
        assertEquals(4, settings.getAdapter().getCount());
    }
}
