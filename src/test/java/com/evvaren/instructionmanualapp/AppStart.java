package com.evvaren.instructionmanualapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.evvaren.instructionmanualapp.stub.BackendServer;
import com.mivilin.rescuesdk.internal.session.BareSession;
import com.mivilin.rescuesdk.stub.SessionServerStub;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (see README): the program as its host runs it. It starts the backend stand-in (and the
 * support SDK's stand-ins that are in the build) on this machine, then Robolectric boots the app from
 * its manifest (TorisetsuApplication, then the launcher activity from a launcher intent); inside it, the
 * remote-session server stand-in starts on loopback with the SDK's site and the trust store pointed at
 * it, as the tests' fixture does. It follows the activities that start on their own (running the
 * services that the app starts, as the system would) and prints what the first screen shows: its
 * visible texts, and a PNG of the window when Robolectric's native graphics renders on this machine
 * (else it boots again with the legacy graphics and prints the texts only). Not a test: run it with main().
 */
public final class AppStart {
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static int startId;
    private static final File PNG = new File(System.getProperty("start.png", "target/start/first-screen.png"));

    /** Stand-ins of the support SDK, started by their main() when they are in the build. */
    private static final String[] OTHER_STAND_INS = {"supportstandin.SupportStandInServer"};

    public static void main(String[] args) throws Exception {
        BackendServer backend = BackendServer.start(Integer.getInteger("backend.port", BackendServer.DEFAULT_PORT), null);
        System.setProperty("backend.root", backend.rootUrl());
        System.out.println("Backend stand-in: " + backend.rootUrl());
        for (String standIn : OTHER_STAND_INS) {
            try {
                Class.forName(standIn).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            } catch (ClassNotFoundException e) {
                System.out.println("Not in this build: " + standIn);
            }
        }
        Result result = JUnitCore.runClasses(NativeGraphics.class);
        if (!result.wasSuccessful()) {
            System.out.println("The boot with native graphics failed (" + result.getFailures().get(0).getMessage()
                    + "); booting again with the legacy graphics, texts only.");
            result = JUnitCore.runClasses(LegacyGraphics.class);
            result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class NativeGraphics {
        @Test
        public void start() throws Exception {
            run(true);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public static class LegacyGraphics {
        @Test
        public void start() throws Exception {
            run(false);
        }
    }

    static void run(boolean png) throws Exception {
        // Started inside the test environment, as the tests' fixture does, so a PIN reaches it and not the live site.
        SessionServerStub sessionServer = new SessionServerStub();
        System.setProperty("javax.net.ssl.trustStore", sessionServer.getTrustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stubpass");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty(BareSession.SITE_PROPERTY, sessionServer.getSite());
        System.out.println("Remote-session server stand-in: " + sessionServer.getSite());
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        if (!ApplicationData.Companion.serverRootURL().equals(System.getProperty("backend.root"))) {
            System.out.println("The app's server root " + ApplicationData.Companion.serverRootURL() + " is not the stand-in's; start with -Dbackend.port=");
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity screen = null;
        // Each activity that the previous one starts on its own becomes the screen shown.
        for (int i = 0; i < 10 && intent != null; i++) {
            if (intent.getComponent() == null) {
                System.out.println("Started outside the app: " + intent);
                break;
            }
            System.out.println("Activity: " + intent.getComponent().getClassName());
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            settle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("First screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView(), "");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
            }
        }
        if (png) {
            View decor = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            PNG.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(PNG)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("PNG of the window: " + PNG.getAbsolutePath());
        }
    }

    /**
     * Runs the main looper while the app's requests to the stand-ins come back, and starts the
     * services the app starts, as the system would (one instance per class while it runs).
     */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + Long.getLong("start.waitMs", 3000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                ServiceController<? extends Service> service = SERVICES.get(intent.getComponent().getClassName());
                if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                    service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
                    SERVICES.put(intent.getComponent().getClassName(), service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            Thread.sleep(20);
        }
    }

    private static void print(View view, String indent) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
