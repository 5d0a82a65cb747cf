/*
 * Robolectric tests that drive the page bridge end to end. Each test starts the activity through
 * the Harness base, sends actions as the page would, and checks the replies, the intents started,
 * notifications, scheduled alarms and provider writes. Features are switched on per test by
 * writing config keys with set or allow, and runtime permissions are granted up front. One fake
 * content provider, Rows, stands in for the contacts, call log, calendar and document providers.
 */
package com.torritix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Vibrator;

import androidx.webkit.WebMessageCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends Harness {

    /** A content provider's rows, as the phone's contacts, call log, calendar or documents give them. */
    public static class Rows extends ContentProvider {
        /**
         * Shared by every authority the tests register, so any provider that is queried returns
         * the rows from the last rows() call.
         */
        static MatrixCursor rows;
        /**
         * Records every insert in order; the list is synchronized so that it can be reached from
         * more than one thread.
         */
        static final List<ContentValues> inserted = Collections.synchronizedList(new ArrayList<>());
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return rows; }
        /**
         * Returned ids count up from 41: the first insert after rows() gets 40 + 1, which is the
         * id that calendar.add reports.
         */
        @Override public Uri insert(Uri u, ContentValues v) { inserted.add(v); return ContentUris.withAppendedId(u, 40 + inserted.size()); }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Replaces the shared cursor and clears the recorded inserts, so insert counts in a test start
     * from zero at this point.
     */
    private static void rows(String[] columns, Object[]... values) {
        Rows.rows = new MatrixCursor(columns);
        for (Object[] v : values) Rows.rows.addRow(v);
        Rows.inserted.clear();
    }

    /**
     * Switches on the named capabilities by writing them as the config's "permissions" list.
     */
    private void allow(String... keys) throws Exception { set("permissions", new JSONArray(keys)); }

    @Test public void shareVibrateAppInfoAndSwitchedOffDeviceActions() throws Exception {
        start();
        // share starts a chooser; the intent wrapped inside it carries the text and the url joined
        // by one space.
        assertEquals("true", call("share", "{\"text\":\"Look\",\"url\":\"https://example.com/a\"}"));
        Intent shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look https://example.com/a", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("true", call("vibrate", "{\"ms\":300}"));
        assertTrue(shadowOf(act.getSystemService(Vibrator.class)).isVibrating());
        assertEquals("com.torritix.app", new JSONObject(call("appInfo", "{}")).getString("package"));
        // The remaining checks cover actions that are not switched on in config, and an action
        // name that the bridge does not know.
        assertEquals("false", call("flashlight", "{\"on\":true}"));
        assertEquals("false", call("print", "{}"));
        assertEquals("true", call("askPush", "{}"));
        assertEquals("{\"error\":\"scanner not enabled\"}", call("scan", "{}"));
        assertEquals("{\"error\":\"unknown\"}", call("nope", "{}"));
    }

    @Test public void toastAndClipboard() throws Exception {
        start();
        assertEquals("true", call("toast", "{\"text\":\"Saved\"}"));
        // The toast is read back from the shadow, and clip.read returns the written text as a JSON
        // string.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("true", call("clip.write", "{\"text\":\"copied\"}"));
        assertEquals("\"copied\"", call("clip.read", "{}"));
    }

    @Test public void pageStorage() throws Exception {
        start();
        // A missing key answers the JSON literal null, and a stored one answers a quoted string;
        // remove drops one key and clear drops them all.
        assertEquals("null", call("prefs.get", "{\"key\":\"a\"}"));
        call("prefs.set", "{\"key\":\"a\",\"value\":\"1\"}");
        call("prefs.set", "{\"key\":\"b\",\"value\":\"2\"}");
        assertEquals("\"1\"", call("prefs.get", "{\"key\":\"a\"}"));
        assertEquals(2, new JSONArray(call("prefs.keys", "{}")).length());
        call("prefs.remove", "{\"key\":\"a\"}");
        assertEquals("[\"b\"]", call("prefs.keys", "{}"));
        call("prefs.clear", "{}");
        assertEquals("[]", call("prefs.keys", "{}"));
    }

    @Test public void secureStoreEncryptsWithTheKeystore() throws Exception {
        // Before "keystore" is allowed, secure.set is refused; after that, a test provider
        // registered as AndroidKeyStore stands in for the device keystore.
        assertTrue(call0("secure.set").contains("not switched on"));
        allow("keystore");
        java.security.Security.addProvider(new TestKeystore());
        // The provider is removed by name in finally, so it does not reach other tests.
        try {
            start();
            assertEquals("true", call("secure.set", "{\"key\":\"token\",\"value\":\"s3cret\"}"));
            String stored = app.getSharedPreferences("w2d_secure", 0).getString("token", "");
            // The value stored in w2d_secure must not contain the plain text, which shows that it
            // was encrypted.
            assertFalse(stored.contains("s3cret"));
            assertEquals("\"s3cret\"", call("secure.get", "{\"key\":\"token\"}"));
            call("secure.remove", "{\"key\":\"token\"}");
            assertEquals("null", call("secure.get", "{\"key\":\"token\"}"));
        } finally { java.security.Security.removeProvider("AndroidKeyStore"); }
    }

    /**
     * Starts the activity and sends the action with a single key, for checking a refusal.
     */
    private String call0(String action) throws Exception {
        start();
        return call(action, "{\"key\":\"k\"}");
    }

    @Test public void contactsPickListAndAdd() throws Exception {
        allow("contacts", "contacts_edit");
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(Rows.class, "com.android.contacts");
        start();
        rows(new String[]{"display_name", "data1"}, new Object[]{"Ana", "+1 555"});
        // send is used where the answer comes later: after the picker result is fed back, the
        // W2D._resolve script is read through lastJs.
        send("contacts.pick", "{}", "p");
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/5")));
        assertTrue(lastJs().contains("{\"name\":\"Ana\",\"phone\":\"+1 555\"}"));
        rows(new String[]{"contact_id", "display_name", "data1"}, new Object[]{"1", "Ana", "+1 555"}, new Object[]{"2", "Bo", "+1 556"});
        // The fake provider ignores the query, so the list length is simply the two rows given.
        assertEquals(2, new JSONArray(call("contacts.list", "{\"query\":\"a\"}")).length());
        assertEquals("true", call("contacts.add", "{\"name\":\"Cy\",\"phone\":\"+1 557\"}"));
        // Adding one contact takes three inserts, and the phone number is in the third.
        assertEquals(3, Rows.inserted.size());
        assertEquals("+1 557", Rows.inserted.get(2).getAsString("data1"));
    }

    @Test public void folderPickListReadWrite() throws Exception {
        allow("folder");
        String auth = "com.android.externalstorage.documents";
        Robolectric.setupContentProvider(Rows.class, auth);
        start();
        Uri tree = Uri.parse("content://" + auth + "/tree/primary%3ADocs");
        // The tree is picked with persistable read and write grants, and the answer is its URI
        // string.
        send("folder.pick", "{}", "p");
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertTrue(lastJs().contains(JSONObject.quote(tree.toString())));
        rows(new String[]{"document_id", "_display_name", "mime_type", "_size", "last_modified"},
                new Object[]{"primary:Docs/notes.txt", "notes.txt", "text/plain", 5, 1L});
        // Each listed entry carries a document URI, which the read and write below use.
        JSONObject entry = new JSONArray(call("folder.list", "{\"uri\":" + JSONObject.quote(tree.toString()) + "}")).getJSONObject(0);
        assertEquals("notes.txt", entry.getString("name"));
        Uri file = Uri.parse(entry.getString("uri"));
        shadowOf(app.getContentResolver()).registerInputStream(file, new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)));
        assertEquals("\"hello\"", call("folder.read", "{\"uri\":" + JSONObject.quote(file.toString()) + "}"));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(file, written);
        // Rows naming notes.txt are set before the write. The write answers with that same file's
        // URI, and the bytes arrive in the registered output stream.
        rows(new String[]{"document_id", "_display_name"}, new Object[]{"primary:Docs/notes.txt", "notes.txt"});
        assertEquals(JSONObject.quote(file.toString()),
                call("folder.write", "{\"uri\":" + JSONObject.quote(tree.toString()) + ",\"name\":\"notes.txt\",\"data\":\"new\"}"));
        assertEquals("new", written.toString("UTF-8"));
        // A URI from a tree that was never picked is refused with "no access".
        assertTrue(call("folder.read", "{\"uri\":\"content://" + auth + "/tree/other/document/x\"}").contains("no access"));
    }

    @Test public void batteryAndNetwork() throws Exception {
        set("battery", true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The shadow's active network is given Wi-Fi with internet, which the network action
        // reports as connectionType "wifi".
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        start();
        JSONObject b = new JSONObject(call("battery.status", "{}"));
        assertTrue(b.has("level") && b.has("charging") && !b.getBoolean("unrestricted"));
        // battery.ask answers false and opens the system's request to ignore battery
        // optimizations.
        assertEquals("false", call("battery.ask", "{}"));
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStarted().getAction());
        assertEquals("{\"connected\":true,\"connectionType\":\"wifi\"}", call("network", "{}"));
    }

    @Test public void phoneSmsAndLinks() throws Exception {
        allow("phone");
        grant(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        start();
        // Only "phone" is allowed here, so sending SMS is refused while calls, dialling and
        // compose still work.
        assertEquals("{\"error\":\"SMS is not switched on for this app\"}", call("sms.send", "{\"number\":\"1\"}"));
        assertEquals("true", call("phone.call", "{\"number\":\"*21#\"}"));
        Intent i = nextStarted();
        assertEquals(Intent.ACTION_CALL, i.getAction());
        // The number is URI-encoded: # becomes %23, and further on the & in the SMS body becomes
        // %26.
        assertEquals("tel:*21%23", i.getDataString());
        call("phone.dial", "{\"number\":\"123\"}");
        assertEquals("tel:123", nextStarted().getDataString());
        call("sms.compose", "{\"number\":\"123\",\"text\":\"a&b\"}");
        assertEquals("smsto:123?body=a%26b", nextStarted().getDataString());
        // A URL on another host is handed out as a started intent whose data is that URL.
        call("openUrl", "{\"url\":\"https://other.org/\"}");
        assertEquals("https://other.org/", nextStarted().getDataString());
    }

    @Test public void statusBarMinimizeAndExit() throws Exception {
        start();
        // The colour is given as #AARRGGBB and applied to the window; pip is refused because it is
        // not switched on, and exit finishes the activity.
        assertEquals("true", call("statusbar", "{\"color\":\"#FF112233\"}"));
        assertEquals(0xFF112233, act.getWindow().getStatusBarColor());
        assertEquals("{\"error\":\"Picture-in-picture is not switched on for this app\"}", call("pip", "{}"));
        assertEquals("true", call("minimize", "{}"));
        assertEquals("true", call("exit", "{}"));
        assertTrue(act.isFinishing());
    }

    private Intent firedIntent() {
        // Takes the next alarm on the shadow AlarmManager and unwraps the intent its PendingIntent
        // would deliver, so the test can hand it to the receiver directly.
        ShadowAlarmManager.ScheduledAlarm a = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        return shadowOf(a.operation).getSavedIntent();
    }

    private NotificationManager notes() { return app.getSystemService(NotificationManager.class); }

    @Test public void alarmRingsOnItsScreenUntilStopped() throws Exception {
        allow("alarm");
        start();
        long at = System.currentTimeMillis() + 60_000;
        assertTrue(call("alarm.add", "{\"id\":\"wake\",\"at\":" + at + ",\"title\":\"Wake up\",\"url\":\"/today\"}")
                .startsWith("{\"id\":\"wake\""));
        // Firing the alarm posts notification 7700 and starts AlarmActivity.
        new ReminderReceiver().onReceive(app, firedIntent());
        assertNotNull(shadowOf(notes()).getNotification(7700));
        Intent ring = nextStarted();
        assertEquals(AlarmActivity.class.getName(), ring.getComponent().getClassName());
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, ring).setup().get();
        android.view.View screen = alarm.findViewById(android.R.id.content);
        assertTrue(text(screen).contains("Wake up"));
        // Open sends the link, given as "/today" and delivered resolved against the site; it also
        // clears 7700 and finishes the screen.
        assertTrue(tap(screen, "Open"));
        assertEquals("https://example.com/today", nextStarted().getStringExtra("link"));
        assertNull(shadowOf(notes()).getNotification(7700));
        assertTrue(alarm.isFinishing());
        // A one-shot alarm that has fired is no longer listed.
        assertEquals("[]", call("remind.list", "{}"));
    }

    @Test public void backEndsTheAlarmAsStopDoes() throws Exception {
        allow("alarm");
        start();
        call("alarm.add", "{\"id\":\"wake\",\"at\":" + (System.currentTimeMillis() + 60_000) + "}");
        new ReminderReceiver().onReceive(app, firedIntent());
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, nextStarted()).setup().get();
        // Back goes through the dispatcher callback, so it clears the notification and finishes
        // just as Stop does.
        alarm.getOnBackPressedDispatcher().onBackPressed();
        assertNull(shadowOf(notes()).getNotification(7700));
        assertTrue(alarm.isFinishing());
    }

    @Test public void remindersAddListFireRepeatAndCancel() throws Exception {
        allow("reminders");
        start();
        long at = System.currentTimeMillis() + 60_000;
        // at - 120_000 lies a minute in the past, which remind.add refuses.
        assertTrue(call("remind.add", "{\"at\":" + (at - 120_000) + "}").contains("future time"));
        call("remind.add", "{\"id\":\"pill\",\"at\":" + at + ",\"title\":\"Pill\",\"repeat\":\"daily\"}");
        call("remind.add", "{\"id\":\"call\",\"at\":" + at + ",\"title\":\"Call\"}");
        assertEquals(2, new JSONArray(call("remind.list", "{}")).length());
        // Rewriting the saved JSON text moves both stored "at" values a minute back, so they are
        // due when the receiver fires.
        Prefs.p(app).edit().putString("sched", Prefs.p(app).getString("sched", "").replace(String.valueOf(at), String.valueOf(at - 60_000))).apply();
        Intent fire = new Intent(app, ReminderReceiver.class).putExtra("id", "pill");
        new ReminderReceiver().onReceive(app, fire);
        // The notification id is the hash of the reminder id.
        assertEquals("Pill", shadowOf(notes()).getNotification("pill".hashCode()).extras.getString("android.title"));
        // A daily repeat moves "at" one day past its due time: at - 60_000 + 86_400_000.
        assertEquals(at - 60_000 + 86_400_000L, Scheduler.get(app, "pill").getLong("at"));
        assertEquals("true", call("remind.cancel", "{\"id\":\"call\"}"));
        assertEquals("pill", new JSONArray(call("remind.list", "{}")).getJSONObject(0).getString("id"));
    }

    @Test public void rebootRearmsStoredRemindersAndShowsMissedOnes() throws Exception {
        long now = System.currentTimeMillis();
        // One reminder due in a minute and one a minute overdue are written directly, as if left
        // over from before the reboot.
        Prefs.p(app).edit().putString("sched", new JSONObject()
                .put("soon", new JSONObject().put("id", "soon").put("kind", "remind").put("at", now + 60_000).put("title", "Soon"))
                .put("gone", new JSONObject().put("id", "gone").put("kind", "remind").put("at", now - 60_000).put("title", "Missed"))
                .toString()).apply();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Every receiver registered for BOOT_COMPLETED is run, so the test does not depend on
        // which class handles it.
        for (android.content.BroadcastReceiver r : shadowOf(app).getReceiversForIntent(boot)) r.onReceive(app, boot);
        // The future reminder is armed again, while the overdue one is shown at once.
        assertEquals("soon", firedIntent().getStringExtra("id"));
        assertEquals("Missed", shadowOf(notes()).getNotification("gone".hashCode()).extras.getString("android.title"));
    }

    @Test public void missedOneShotIsShownOnceAfterReboots() throws Exception {
        allow("reminders");
        Prefs.p(app).edit().putString("sched", new JSONObject().put("gone", new JSONObject().put("id", "gone")
                .put("kind", "remind").put("at", System.currentTimeMillis() - 60_000).put("title", "Missed")).toString()).apply();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The first boot shows the missed reminder once and drops it from the stored list.
        new ReminderReceiver().onReceive(app, boot);
        assertEquals(1, shadowOf(notes()).size());
        start();
        assertEquals("[]", call("remind.list", "{}"));
        notes().cancelAll();
        // With the shade cleared, a second boot shows nothing.
        new ReminderReceiver().onReceive(app, boot);
        assertEquals(0, shadowOf(notes()).size());
    }

    @Test public void callLogAndCalendar() throws Exception {
        allow("calllog", "calendar");
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Robolectric.setupContentProvider(Rows.class, "call_log");
        Robolectric.setupContentProvider(Rows.class, "com.android.calendar");
        start();
        rows(new String[]{"number", "name", "type", "date", "duration"}, new Object[]{"123", null, 3, 9L, 0L});
        JSONObject c = new JSONArray(call("calllog.list", "{}")).getJSONObject(0);
        // The row's type 3 is reported as "missed".
        assertEquals("missed", c.getString("type"));
        // Of the two calendars, the one flagged isPrimary, id 9, gets the event even though it is
        // listed second.
        rows(new String[]{"_id", "isPrimary", "calendar_access_level"}, new Object[]{7, 0, 700}, new Object[]{9, 1, 700});
        // The id 41 is the fake provider's 40 plus one insert; with no end given, dtend is start
        // plus one hour, 1000 + 3,600,000.
        assertEquals("{\"id\":41}", call("calendar.add", "{\"title\":\"Dentist\",\"start\":1000,\"remindMinutes\":10}"));
        assertEquals(9L, (long) Rows.inserted.get(0).getAsLong("calendar_id"));
        assertEquals(3600000L + 1000, (long) Rows.inserted.get(0).getAsLong("dtend"));
        rows(new String[]{"event_id", "title", "begin", "end", "eventLocation", "allDay"}, new Object[]{41, "Dentist", 1000, 2000, null, 0});
        assertEquals("Dentist", new JSONArray(call("calendar.list", "{}")).getJSONObject(0).getString("title"));
    }

    @Test public void bluetoothAndNfc() throws Exception {
        allow("bluetooth", "nfc");
        grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice speaker = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        android.bluetooth.BluetoothAdapter ba = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(ba).setBondedDevices(Collections.singleton(speaker));
        shadowOf(ba).setEnabled(true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        start();
        assertTrue(call("bt.paired", "{}").contains("\"address\":\"00:11:22:33:44:55\""));
        // A three-second scan: the device found during it is reported with its rssi once 3100 ms
        // have passed.
        send("bt.scan", "{\"seconds\":3}", "s");
        idle(0);
        act.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40));
        idle(3100);
        assertTrue(lastJs().contains("\"rssi\":-40"));
        // s2 starts 2000 ms into s1's scan. A device found 1100 ms later must appear in s2's
        // answer when that scan ends.
        send("bt.scan", "{\"seconds\":3}", "s1");
        idle(2000);
        send("bt.scan", "{\"seconds\":3}", "s2");
        idle(1100);
        act.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        idle(2000);
        assertTrue(lastJs().contains("W2D._resolve(\"s2\"") && lastJs().contains("\"rssi\":-50"));
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(act);
        shadowOf(nfc).setEnabled(true);
        // NFC reports supported and enabled once the hardware, the feature and the adapter are set
        // up.
        assertEquals("{\"supported\":true,\"enabled\":true}", call("nfc.status", "{}"));
        send("nfc.read", "{\"seconds\":5}", "n");
        idle(0);
        shadowOf(nfc).dispatchTagDiscovered(ShadowNfcAdapter.createMockTag());
        idle(0);
        // A read that waits up to five seconds answers the mock tag with an empty records list.
        assertTrue(lastJs().contains("\"records\":[]"));
    }

    @Test public void mediaControlsPostAndReportActions() throws Exception {
        set("media_controls", true);
        start();
        assertEquals("true", call("media.set", "{\"title\":\"Song\",\"artist\":\"Band\",\"playing\":true}"));
        // media.set posts notification 7702 with the track as its title.
        assertEquals("Song", shadowOf(notes()).getNotification(7702).extras.getString("android.title"));
        app.sendBroadcast(new Intent("w2d.MEDIA").setPackage(app.getPackageName()).putExtra("a", "pause"));
        idle(0);
        // A pause broadcast from the notification reaches the page as a w2dmedia event.
        assertTrue(lastJs().contains("w2dmedia\",{\"action\":\"pause\"}"));
        assertEquals("true", call("media.clear", "{}"));
        // media.clear removes notification 7702.
        assertNull(shadowOf(notes()).getNotification(7702));

        // A late download of an older track's artwork leaves the newer track's art
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        // A local server sends a 1x1 old.png only after the latch is released, and a 2x2 new.png
        // at once, so the older artwork arrives last.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        s.createContext("/", x -> {
            int side = x.getRequestURI().getPath().equals("/old.png") ? 1 : 2;
            try { if (side == 1) held.await(); } catch (InterruptedException ignored) {}
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(side, side, 1), "png", png);
            x.sendResponseHeaders(200, png.size());
            x.getResponseBody().write(png.toByteArray());
            x.close();
        });
        s.start();
        String base = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        // Threads that already exist are recorded, so that only threads started by the two
        // media.set calls are joined below.
        java.util.Set<Thread> others = Thread.getAllStackTraces().keySet();
        call("media.set", "{\"title\":\"One\",\"artwork\":\"" + base + "old.png\"}");
        call("media.set", "{\"title\":\"Two\",\"artwork\":\"" + base + "new.png\"}");
        // Waits up to 300 × 10 ms for the newer art before releasing the older download.
        for (int i = 0; i < 300 && shadowOf(notes()).getNotification(7702).getLargeIcon() == null; i++) Thread.sleep(10);
        held.countDown();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!others.contains(t) && t.getName().startsWith("Thread-")) t.join(5000);
        s.stop(0);
        // Width 2 means the late 1x1 image did not replace the newer track's art.
        assertEquals(2, shadowOf(notes()).getNotification(7702).getLargeIcon().getBitmap().getWidth());
    }

    @Test public void doNotDisturbNeedsAccessThenSetsTheMode() throws Exception {
        allow("dnd");
        start();
        // Without policy access, dnd.set answers allowed false and opens the access settings; once
        // access is granted, the mode is set and dnd.status reports it.
        assertEquals("{\"allowed\":false}", call("dnd.set", "{\"mode\":\"priority\"}"));
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextStarted().getAction());
        shadowOf(act.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        assertEquals("{\"allowed\":true,\"mode\":\"priority\"}", call("dnd.set", "{\"mode\":\"priority\"}"));
        assertEquals("{\"allowed\":true,\"mode\":\"priority\"}", call("dnd.status", "{}"));
    }

    @Test public void integrityAnswersTheRootCheck() throws Exception {
        set("integrity", true);
        start();
        // With no signs found, the answer is RootCheck's JSON with rooted false; setting the build
        // tags to test-keys gives exactly that one sign.
        assertEquals("{\"rooted\":false,\"signs\":[]}", call("integrity", "{\"nonce\":\"n\"}"));
        ShadowBuild.setTags("test-keys");
        assertEquals("{\"rooted\":true,\"signs\":[\"test-keys\"]}", call("integrity", "{\"nonce\":\"n\"}"));
    }

    @Test public void servicesNotInThisBuildAnswerAsTheirHelpersSay() throws Exception {
        for (String k : new String[]{"health", "fb_login", "revenuecat", "iap", "ocr", "bg_tasks"}) set(k, true);
        start();
        assertEquals("false", call("health.available", "{}"));
        assertTrue(call("health.request", "{}").contains("Health Connect is not in this app"));
        assertTrue(call("fb.login", "{}").contains("error"));
        assertTrue(call("rc.offerings", "{}").contains("RevenueCat is not in this app"));
        assertEquals("false", call("iap.premium", "{}"));
        assertEquals("[]", call("iap.owned", "{}"));
        assertTrue(call("iap.buy", "{\"id\":\"x\"}").contains("error"));
        assertTrue(call("ocr.image", "{\"image\":\"bm90IGFuIGltYWdl\"}").contains("error"));
        assertTrue(call("task.add", "{}").contains("not in this app"));
        // task.cancel answers true even though adding a task is refused.
        assertEquals("true", call("task.cancel", "{}"));
    }

    @Test public void otherHostsCannotCallTheBridge() throws Exception {
        start();
        // Once a page from an unconfigured host has finished loading, bridge calls are refused; a
        // subdomain of the configured site is allowed again.
        pageFinished("https://evil.example.org/");
        assertEquals("{\"error\":\"not allowed on this page\"}", call("device.id", "{}"));
        pageFinished("https://shop.example.com/");
        // device.id answers a quoted 32-character hex string.
        assertTrue(call("device.id", "{}").matches("\"[0-9a-f]{32}\""));
    }

    @Test @org.robolectric.annotation.Config(shadows = {ShadowWebViewCompat.class, ShadowWebViewCompat.Features.class})
    public void onlyFramesFromOwnOriginsGetTheBridge() throws Exception {
        start();
        // When WebViewCompat's message listener is in use, no W2DNative JavaScript interface is
        // added.
        assertNull(shadowOf(web).getJavascriptInterface("W2DNative"));
        // The listener is limited to the asset domain, the site and the site's subdomains.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("https://appassets.androidplatform.net",
                "https://example.com", "https://*.example.com")), ShadowWebViewCompat.origins);
        pageFinished(Config.startUrl(app));
        // A message shaped like the one the page script sends, a JSON array of action, args text
        // and callback id, is answered through W2D._resolve with the same id.
        ShadowWebViewCompat.listener.onPostMessage(web, new WebMessageCompat("[\"device.id\",\"{}\",\"f1\"]"),
                Uri.parse("https://example.com"), false, null);
        idle(0);
        assertTrue(lastJs().contains("W2D._resolve(\"f1\",\""));
    }
}
