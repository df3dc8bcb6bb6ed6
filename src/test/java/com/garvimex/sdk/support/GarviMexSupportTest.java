/*
 * Tests the support SDK against a local `SupportStandInServer` bound to the port of the SDK's own
 * server URL resource. `setUp` clears the SDK's static instance, then starts the server. The
 * `initialize` helpers call `preInitialize` and then `initialize`, and they block until the result
 * callback fires. `waitFor` idles the main looper so callbacks posted there can run. The tests
 * then check the features enabled from the fetched config and the intents that Robolectric records
 * when the call or app-callout feature is used.
 */
package com.garvimex.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import supportstandin.SupportStandInServer;

/** The support SDK initialized from the config server stand-in, then its call, chat and app callout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GarviMexSupportTest {
    private Application app;
    private SupportStandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The SDK keeps one instance per process; each test starts from an uninitialized SDK.
        Field instance = GarviMexSupport.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        int port = Uri.parse(app.getString(R.string.pocket_geek_support_server_url)).getPort();
        server = SupportStandInServer.start(port, Paths.get("stubs/supportstandin"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private boolean initialize() {
        return initialize(app.getString(R.string.technical_support_api_key));
    }

    private boolean initialize(String apiKey) {
        // The reference stays null until the SDK reports a result, which gives `waitFor` its
        // condition.
        AtomicReference<Boolean> result = new AtomicReference<>();
        // The helper always calls `preInitialize` before `initialize` on the same application.
        GarviMexSupport.preInitialize(app);
        GarviMexSupport.initialize(app, "TORISETSU", apiKey, result::set);
        waitFor(() -> result.get() != null);
        // Unboxes the reported result; this is reached only after `waitFor` has seen it set.
        return result.get();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for up to 10 seconds, idling the main looper every 20 ms so results posted to the
        // main thread can arrive. The final assert fails with "timed out" if the condition never
        // held.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private void handledByAnApp(String action, String url) {
        // Registers an activity for exactly this action and URI, so the package manager resolves
        // the matching intent to it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action, Uri.parse(url)), info);
    }

    @Test
    public void initializeFetchesTheConfigurationAndEnablesItsFeatures() {
        // Before initialisation, the call feature reports itself disabled.
        assertFalse(GarviMexSupport.getFeatures().getCall().isEnabled());

        assertTrue(initialize());

        GarviMexSupport.FeatureSet features = GarviMexSupport.getFeatures();
        assertTrue(features.getCall().isEnabled());
        assertTrue(features.getChat().isEnabled());
        assertTrue(features.getZaltaRo().isEnabled());
        assertTrue(features.getAppCallout().isEnabled());
        GarviMexSupport.Hours hours = GarviMexSupport.getConfig().getHours();
        assertEquals("Asia/Tokyo", hours.getTimeZone());
        assertEquals(7, hours.getRanges().size());
        assertEquals(GarviMexSupport.Day.MONDAY, hours.getRanges().get(1).getStartDay());
        assertEquals(GarviMexSupport.State.AVAILABLE, GarviMexSupport.getState());
    }

    @Test
    public void anotherKeyThanTheAppsIsRefused() {
        assertFalse(initialize("wrong-key"));
        // A refused key leaves the features as disabled as before initialisation.
        assertFalse(GarviMexSupport.getFeatures().getCall().isEnabled());
    }

    @Test
    public void aSavedConfigurationIsUsedWithinADayWithoutTheServer() throws Exception {
        assertTrue(initialize());
        // With the server stopped and the instance cleared, the second initialisation can succeed
        // only from the configuration saved by the first.
        server.stop();
        Field instance = GarviMexSupport.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        assertTrue(initialize());
        assertTrue(GarviMexSupport.getFeatures().getChat().isEnabled());
        // Restarts a server so that `tearDown` has one to stop; port 0 lets the system pick a free
        // port.
        server = SupportStandInServer.start(0, Paths.get("stubs/supportstandin"));
    }

    @Test
    public void callOpensTheDialerWithTheConfiguredNumber() throws Exception {
        assertTrue(initialize());
        handledByAnApp(Intent.ACTION_DIAL, "tel:0120-000-111");

        GarviMexSupport.getFeatures().getCall().start();

        // Robolectric records the started intent instead of running a dialer, so the action and
        // number can be read back.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0120-000-111", dial.getDataString());
    }

    @Test
    public void chatOpensASessionOnTheChatServerWithTheUsersData() throws Exception {
        assertTrue(initialize());
        // A plain activity is enough as the host from which chat starts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        GarviMexSupport.getFeatures().getChat().start(activity, "user@example.com", "+81 90-1234-5678",
                null, "Brand", "Maker", "M-1", "Variation", "Category");

        waitFor(() -> !server.chatSessions().isEmpty());
        JsonObject session = server.chatSessions().get(0);
        assertEquals("org-1", session.get("organizationId").getAsString());
        assertEquals("button-1", session.get("buttonId").getAsString());
        assertEquals("deployment-1", session.get("deploymentId").getAsString());
        String userData = session.get("chatUserData").toString();
        assertTrue(userData, userData.contains("\"user@example.com\""));
        // The phone number "+81 90-1234-5678" is sent as "9012345678": the +81 prefix, the spaces
        // and the dashes are dropped.
        assertTrue(userData, userData.contains("\"9012345678\""));
        assertEquals(3, session.getAsJsonArray("chatEntities").size());
    }

    @Test
    public void appCalloutOpensTheStorePageWhenTheAppIsMissing() throws Exception {
        assertTrue(initialize());
        // With the store URL resolvable, launching the callout takes the store path.
        handledByAnApp(Intent.ACTION_VIEW, "market://details?id=com.example.supportapp");

        GarviMexSupport.AppCalloutFeature callout = GarviMexSupport.getFeatures().getAppCallout();
        assertEquals("Support App", callout.getAppName());
        callout.launch();

        assertEquals("market://details?id=com.example.supportapp", shadowOf(app).getNextStartedActivity().getDataString());
        // Only the store page is started, and no other intent follows it.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
