package com.pritavex.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The SDK's own log: coded lines in the log file, the error budget and the log export; the form POST client.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    private static final String STAND_IN = "http://127.0.0.1:18080";
    private static final String TAG = "LoggingTest";

    private Application app;
    private int sdkInt;
    private File logFile;

    @Before
    public void setUp() {
        sdkInt = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        app = RuntimeEnvironment.getApplication();
        SdkState.setApplication(app);
        SdkState.setConfig(new ConfigurationContainer());
        SdkSettings.setStringPref(app, "ServerURL", STAND_IN);
        Logger.clearLoggers();
        logFile = new File(app.getFilesDir(), "TLogs/TNATLogs/TNATLogs.tlog");
    }

    @After
    public void tearDown() {
        SdkState.setRunning(false);
        SdkState.setLoggerInitialized(false);
        Logger.clearLoggers();
        Logger.setListener(null);
        DbWriter.closeInstance();
        SdkState.setDbHelper(null);
        SdkState.setDatabase(null);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
    }

    /** Startup behind a passed licence check: the stored deployment key, then the startup task. */
    private void startBehindLicenceCheck() {
        SdkSettings.setStringPref(app, "DeploymentKey", "stored-deployment-key");
        new AutomatedCollector.StartupRunnable(app, false).run();
        assertTrue(SdkState.isLoggerInitialized());
    }

    @Test
    public void codedLogLinesReachTheLogFile() throws Exception {
        startBehindLicenceCheck();

        Logger.log(LogLevel.ERROR.minCode, TAG, "coded error", null);

        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return logFile.exists() && read(logFile).contains("coded error");
            }
        });
        // time|code|message|trace|tag|lat|lon|alt; the tag carries the period's error count.
        String[] fields = lineWith(read(logFile), "coded error").split("\\|");
        assertEquals(8, fields.length);
        assertEquals(String.valueOf(LogLevel.ERROR.minCode), fields[1]);
        assertEquals(TAG + ": 1", fields[4]);
    }

    @Test
    public void aDrainRightAfterTheBufferWrapsHoldsOnlyTheNewLine() {
        // Eleven slots; a drain gives the ten most recent lines.
        LogBuffer buffer = new LogBuffer();
        for (int i = 0; i <= 10; i++) {
            buffer.add("line " + i);
        }
        assertEquals(10, buffer.drainLogs().size());
        buffer.add("after the wrap");
        assertEquals(Collections.singletonList("after the wrap"), buffer.drainLogs());
    }

    @Test
    public void thirdErrorInAPeriodStopsTheSdkAndTheNextPeriodClearsTheKillSwitch() throws Exception {
        startBehindLicenceCheck();

        Logger.log(LogLevel.ERROR.minCode, TAG, "error 1", null);
        Logger.log(LogLevel.ERROR.minCode, TAG, "error 2", null);
        assertFalse(PreferenceStore.isKillSwitchActivated(app));
        Logger.log(LogLevel.ERROR.minCode, TAG, "error 3", null);
        SdkState.getMainExecutor().submit(new Runnable() {
            public void run() {
            }
        }).get();

        assertTrue(PreferenceStore.isKillSwitchActivated(app));
        assertFalse(SdkState.isInitialized());

        PreferenceStore.setErrorPeriodStart(app, System.currentTimeMillis() - 86400000L);
        Logger.log(LogLevel.ERROR.minCode, TAG, "error in the next period", null);
        assertFalse(PreferenceStore.isKillSwitchActivated(app));
    }

    @Test
    public void errorLogIsArchivedUploadedAndTheLogFolderCleared() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        startBehindLicenceCheck();
        final String before = received();

        Logger.log(LogLevel.ERROR.minCode, TAG, "error to export", null);

        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return received().length() > before.length();
            }
        });
        String[] item = lineWith(received(), "TNATLogs.tlog_").split("\t");
        assertEquals("/export", item[1]);
        assertTrue(item[2].endsWith(".zip"));
        assertTrue(zipText(new URL(STAND_IN + "/received/" + item[0])).contains("error to export"));

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !logFile.exists() && !((TULoggerImpl) Logger.getLogger("TNATLogs")).hasArchive();
            }
        });
        assertFalse(Logger.hasPendingExportLogs(app));
    }

    @Test
    public void aPostedFormValueHoldingAmpersandEqualsAndNonAsciiArrivesWhole() throws Exception {
        ResponseData reply = new HttpPostClient().fetch(new URL(STAND_IN + "/report/form"),
                Collections.singletonMap("note", "a&b=\u00fc"), app);

        assertEquals(200, reply.getResponseCode());
        String[] item = lineWith(received(), "/report/form").split("\t");
        InputStream body = new URL(STAND_IN + "/received/" + item[0]).openStream();
        assertEquals("note=a%26b%3D%C3%BC", new String(readAll(body), StandardCharsets.UTF_8));
        body.close();
    }

    @Test
    public void aWrongSignatureIsRefusedAndAMalformedOneFailsTheSecurityCheck() throws Exception {
        assertFalse(CertVerifier.verifyDeploymentSignature("{}", "key", "c2FsdA==", "AAAA"));
        try {
            CertVerifier.verifyDeploymentSignature("{}", "key", "c2FsdA==", "not*base64");
            fail("expected TUException");
        } catch (TUException e) {
            assertEquals(TUException.SECURITY_CHECK_FAILED, e.getMessage());
        }
    }

    private static String received() throws Exception {
        InputStream in = new URL(STAND_IN + "/received").openStream();
        try {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static String zipText(URL body) throws Exception {
        StringBuilder text = new StringBuilder();
        ZipInputStream zip = new ZipInputStream(body.openStream());
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
            text.append(new String(readAll(zip), StandardCharsets.UTF_8));
        }
        zip.close();
        return text.toString();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The last line holding part. */
    private static String lineWith(String text, String part) {
        String found = null;
        for (String line : text.split("\n")) {
            if (line.contains(part)) {
                found = line;
            }
        }
        if (found == null) {
            throw new AssertionError("no line with " + part + " in:\n" + text);
        }
        return found;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("condition not met in 10 s");
    }
}
