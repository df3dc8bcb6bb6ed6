package app.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.analytics.AnalyticsEvent;
import app.choice.UserRole;
import app.remote.ShareType;
import com.garvimex.sdk.support.GarviMexSupport;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** An SDK event reaches the host app as an ACTION_EVENT broadcast carrying the event's JSON. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventBroadcasterTest {

    @Test
    public void anEventIsBroadcastAsJson() {
        // Robolectric's shadow of this application records broadcasts instead of delivering them.
        Application app = RuntimeEnvironment.getApplication();

        new EventBroadcaster(app).broadcastEvent(new AnalyticsEvent.SessionEnded(ShareType.CAMERA_SHARE, UserRole.ANALYST));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly one recorded intent shows that one event gives one broadcast.
        assertEquals(1, sent.size());
        assertEquals(GarviMexSupport.ACTION_EVENT, sent.get(0).getAction());
        // The expected JSON is compared as a plain string, so key order and labels matter.
        // CAMERA_SHARE must appear as "Camera share" and ANALYST as "Analyst", and the From field
        // is not taken from the event's arguments.
        assertEquals("{\"Name\":\"Mivilin session ended\",\"Extras\":{\"Which\":\"Camera share\",\"Who\":\"Analyst\",\"From\":\"In-App\"}}",
                sent.get(0).getStringExtra(GarviMexSupport.EXTRA_EVENT));
    }
}
