/*
 * Shared Robolectric base for the app's tests. The server and APK folder are static, so every test
 * class in the JVM shares one server. Because of that, the server's recorded requests must be
 * emptied before each test. resetApp runs before any subclass @Before, and subclasses may then
 * change the defaults it sets.
 */
package testing;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import app.core.AppState;
import app.update.UpdateManager;
import appserver.StubServer;
import flavor.BuildFlavor;
import jp.co.obranix.consumer.ifilter.blocker.BlockerManager;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the stub server once and points the app at it, trusting its certificate; resets the
 * app's singletons per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static StubServer server;
    protected static File apkFolder;

    @BeforeClass
    public static void startServer() throws IOException {
        // @BeforeClass runs once per subclass, while the static field lives for the whole JVM, so
        // only the first class starts a server.
        if (server == null) {
            apkFolder = Files.createTempDirectory("apks").toFile();
            // Port 0 lets the system pick a free port, which port() then reports for the
            // server.host value.
            server = StubServer.start(0, apkFolder);
            System.setProperty("server.host", "localhost:" + server.port() + "/");
            // The default factory is process-wide, so every HttpsURLConnection opened afterwards
            // uses this TLS context.
            HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.tls().getSocketFactory());
        }
    }

    @Before
    public void resetApp() {
        // The cached instances are cleared so a manager built in one test does not carry into the
        // next.
        ReflectionHelpers.setStaticField(UpdateManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BlockerManager.class, "instance", null);
        BuildFlavor.flavor = BuildFlavor.SMARTPHONE;
        BuildFlavor.debug = false;
        AppState.foreground = false;
        // The server is shared across tests, so each test must start with empty lists and count
        // only its own requests.
        server.blockOffRequests().clear();
        server.updateChecks().clear();
        // FileProvider caches the roots of the first test's folders.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Runs the main looper until the condition holds, as worker threads post back to it. */
    protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The loop gives up after 500 rounds of 10 ms, about 5 seconds, without failing, so
        // callers must assert the condition themselves.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }
}
