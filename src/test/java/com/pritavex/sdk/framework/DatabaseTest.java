package com.pritavex.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Rows, export, size limit and repair of the SDK database.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private static final String STAND_IN = "http://127.0.0.1:18080";
    private Application app;
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SdkState.setContext(app);
        SdkState.setConfig(new ConfigurationContainer());
        SdkState.setInitialized(true);
        SdkSettings.setStringPref(app, "ServerURL", STAND_IN);
        IntentFilter filter = new IntentFilter(BroadcastActionNames.getExportComplete_Action());
        filter.addAction(BroadcastActionNames.getAutoRepairDbAction());
        filter.addAction(BroadcastActionNames.getMaximumDBFileSizeLimitExceeded_Action());
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        DbUtility.initDatabases();
    }

    @After
    public void tearDown() {
        SdkState.setRunning(false);
        AutomatedCollector.cancelExportTimer();
        DbWriter.closeInstance();
        SdkState.setDbHelper(null);
        SdkState.setDatabase(null);
    }

    @Test
    public void deviceAndConnectionRowsAreStoredAndReadBack() throws Exception {
        long now = System.currentTimeMillis();
        AutomatedCollector.insertDeviceInfo(AppInfo2.roundMillisToSeconds(now), false);
        InsertDataHelper.insertConnection(connection(NetworkType.Wifi, now), now, false, false);
        waitForDb();

        String[][] device = DbRetrieval.getDeviceDataAsStringArray();
        assertEquals(1, device.length);
        assertEquals(PreferenceStore.getDeviceId(app), device[0][column(DbRetrieval.getDeviceDataColumnNames(), "UID")]);
        String[][] conn = DbRetrieval.getConnectionDataAsStringArray();
        String[] cols = DbRetrieval.getConnectionDataColumnNames();
        assertEquals(1, conn.length);
        assertEquals("TestNet", conn[0][column(cols, "C9")]);
        assertEquals("0", conn[0][column(cols, "C5")]);
        assertEquals(1, SdkState.getLastConnectionId());

        // The next connection ends the open one at its own start.
        long later = now + 60000;
        InsertDataHelper.insertConnection(connection(NetworkType.Mobile, later), later, false, false);
        waitForDb();
        conn = DbRetrieval.getConnectionDataAsStringArray();
        assertEquals(2, conn.length);
        assertEquals(String.valueOf(AppInfo2.roundMillisToSeconds(later)), conn[0][column(cols, "C5")]);
        assertEquals(2, SdkState.getLastConnectionId());
    }

    @Test
    public void exportUploadsTheZippedRowsAndClearsTheDatabase() throws Exception {
        seedRows();
        new ExportTask(true, false, false).run();

        Intent done = last(BroadcastActionNames.getExportComplete_Action());
        assertTrue(done.getBooleanExtra(BroadcastActionNames.getExportCompleteSuccess_Extra(), false));
        assertEquals(1, lastExportQosRows());
        assertTrue(DbUtility.isTableEmpty(QosTable.tableName));
        assertFalse(new File(app.getFilesDir(), "TEMPZIP.zip").exists());
    }

    @Test
    public void refusedExportKeepsTheRowsAndSchedulesTheRetry() throws Exception {
        seedRows();
        SdkState.setRunning(true);
        java.net.HttpURLConnection refuse = (java.net.HttpURLConnection) new java.net.URL(STAND_IN + "/refuse-next-export").openConnection();
        refuse.setRequestMethod("POST");
        assertEquals(200, refuse.getResponseCode());
        new ExportTask(true, false, false).run();

        Intent done = last(BroadcastActionNames.getExportComplete_Action());
        assertFalse(done.getBooleanExtra(BroadcastActionNames.getExportCompleteSuccess_Extra(), true));
        assertTrue(PreferenceStore.isLastExportFailed(app));
        assertEquals(1, qosRowsInZip(new File(app.getFilesDir(), "TEMPZIP.zip")));
    }

    @Test
    public void exportThatCannotEndTheOpenConnectionClearsItsInProgressFlag() throws Exception {
        seedRows();
        SdkState.getDatabase().execSQL("CREATE TRIGGER no_end BEFORE UPDATE ON " + DatabaseTableNames.ConnTableName
                + " BEGIN SELECT RAISE(ABORT, 'no end'); END");
        new ExportTask(true, false, false).run();

        assertFalse(last(BroadcastActionNames.getExportComplete_Action())
                .getBooleanExtra(BroadcastActionNames.getExportCompleteSuccess_Extra(), true));
        // While the flag stays set, every insert and test is dropped.
        assertFalse(PreferenceStore.isExportInProgress(app));
    }

    @Test
    public void recordOverTheHardSizeLimitEndsTheConnectionAndFlagsAnExport() throws Exception {
        long now = System.currentTimeMillis();
        InsertDataHelper.insertConnection(connection(NetworkType.Wifi, now), now, false, false);
        waitForDb();
        // The archive zip counts toward the limit.
        RandomAccessFile archive = new RandomAccessFile(new File(app.getFilesDir(), "TEMPZIP.zip"), "rw");
        archive.setLength(DatabaseUtils.getHardFileSizeLimit());
        archive.close();

        InsertDataHelper.insertConnection(connection(NetworkType.Mobile, now + 60000), now + 60000, false, false);
        waitForDb();

        assertTrue(PreferenceStore.isPendingExport(app));
        assertTrue(last(BroadcastActionNames.getMaximumDBFileSizeLimitExceeded_Action())
                .getBooleanExtra(BroadcastActionNames.getSoftOrHard(), false));
        String[][] conn = DbRetrieval.getConnectionDataAsStringArray();
        assertNotEquals("0", conn[0][column(DbRetrieval.getConnectionDataColumnNames(), "C5")]);
    }

    @Test
    public void eachRepairTakesItsPathAndBroadcastsItsResult() throws Exception {
        // Deleting (malformed, I/O) and dropping (disk full) lose the rows; the others reopen.
        DbErrorType[] clearing = {DbErrorType.DB_DISK_MALFORMED, DbErrorType.DB_DISK_IO_ERROR, DbErrorType.DB_DISK_FULL};
        DbErrorType[] keeping = {DbErrorType.DB_CANTOPEN, DbErrorType.DB_READ_ONLY, DbErrorType.DB_LOCKED,
                DbErrorType.DB_SQL_EXCEPTION};
        for (DbErrorType type : clearing) {
            assertEquals(type.name(), 1, repair(type));
        }
        for (DbErrorType type : keeping) {
            assertEquals(type.name(), 0, repair(type));
        }
        assertFalse(PreferenceStore.isDbFailure(app));
    }

    /** Runs the repair on a database holding a row; returns isDatabaseEmpty afterwards. */
    private int repair(DbErrorType type) {
        long now = System.currentTimeMillis();
        InsertDataHelper.insertConnectionRow(0, 0, "op", AppInfo2.roundMillisToSeconds(now), 0, -1, -1, "b", "s", 0, 0,
                -1, -1, 0, -1, -1, 2412, -1);
        broadcasts.clear();
        new DbErrorHandler.RepairRunnable(app, type).run();
        assertTrue(type.name(), last(BroadcastActionNames.getAutoRepairDbAction())
                .getBooleanExtra(BroadcastActionNames.getAutoRepairDbActionAlt(), false));
        return DatabaseUtils.isDatabaseEmpty(SdkState.getDatabase());
    }

    private void seedRows() throws Exception {
        long now = System.currentTimeMillis();
        long seconds = AppInfo2.roundMillisToSeconds(now);
        AutomatedCollector.insertDeviceInfo(seconds, false);
        InsertDataHelper.insertConnection(connection(NetworkType.Wifi, now), now, false, false);
        waitForDb();
        InsertDataHelper.insertQos(new ThroughputTestResult(1, false, seconds, seconds, true, 1, 2, 3, 4,
                TriggerType.OnThroughputTimer.getRepNumber(), 0, -60, 0, 0, 0, 0, 0), true, false);
    }

    private static ConnectionInfoContainer connection(NetworkType type, long time) {
        return new ConnectionInfoContainer(type, 0, "op", time, -1, -1, "aa:bb:cc:dd:ee:ff", "TestNet", 10, 20,
                -1, -1, 0, -1, -1, 2412, -1);
    }

    private static void waitForDb() throws Exception {
        SdkState.getDbExecutor().submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
    }

    private Intent last(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    private static int column(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no column " + name);
    }

    /** Counts the QoS rows in the last export the stand-in stored. */
    private static int lastExportQosRows() throws Exception {
        String last = null;
        for (String line : new String(read(STAND_IN + "/received"), "UTF-8").split("\n")) {
            if (line.split("\t").length > 1 && line.split("\t")[1].equals("/export")) {
                last = line.split("\t")[0];
            }
        }
        return qosRowsInZip(new java.io.ByteArrayInputStream(read(STAND_IN + "/received/" + last)));
    }

    private static byte[] read(String url) throws Exception {
        InputStream in = new java.net.URL(url).openStream();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Counts the QoS rows of every database file in an export zip. */
    static int qosRowsInZip(File zip) throws Exception {
        return qosRowsInZip(new java.io.FileInputStream(zip));
    }

    static int qosRowsInZip(InputStream zip) throws Exception {
        int rows = 0;
        ZipInputStream in = new ZipInputStream(zip);
        for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
            File copy = File.createTempFile("export", ".sqlite");
            FileOutputStream out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            out.close();
            SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            rows += DatabaseUtils.getRowCount(db, DatabaseTableNames.QOSTableName);
            db.close();
        }
        in.close();
        return rows;
    }
}
