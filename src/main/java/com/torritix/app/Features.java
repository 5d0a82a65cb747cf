/*
 * Turns action names sent by the web page into Android calls and answers each one with a JSON text
 * through a Reply callback. handle() is the single entry point. It checks the app's config switch
 * or permission flag for the action, then answers at once, hands the work to a new thread, or
 * parks a continuation until a system screen returns. Three result launchers registered in the
 * constructor resume that parked work: permLauncher runs the one pending afterPerms step, while
 * picker and takePhoto answer the stored pickReply. Each of these is a single slot, so a second
 * request started before the first returns replaces the earlier one. Location, Bluetooth and NFC
 * keep state across calls in screenTracker, btReceiver and delayed handler callbacks.
 */
package com.torritix.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.telephony.SmsManager;
import android.util.Base64;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native features the page asks for. Most of them sit behind a switch in the
 * app's config.
 */
final class Features {

    /** Name of the Keystore key that protects the secure store. */
    private static final String KS_ALIAS = "w2d_secure";

    /**
     * The host activity. Every system service, content resolver, intent and dialog here goes
     * through it, and its noLock is called before most of the screens this class opens outside the
     * page.
     */
    private final MainActivity activity;
    /**
     * Main-thread handler for the location deadline, the end of a Bluetooth scan, the NFC timeout
     * and NFC results. Because these run on the main looper, the plain flags and maps they share
     * need no locking against the other main-thread callbacks.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /** Fires once the user has answered the permission dialog. */
    private Runnable afterPerms;
    /**
     * Registered in the constructor because AndroidX only allows registerForActivityResult before
     * the activity reaches STARTED, so this object has to be built while the activity is being
     * created. The result map is ignored, and each continuation checks the grants again itself.
     */
    private final ActivityResultLauncher<String[]> permLauncher;

    /** Set while we wait for a file the user picks or photographs. */
    private Reply pickReply;
    /**
     * The kind of the current pick: "contact", "folder" or "ocr". onPicked reads it to decide what
     * to do with the returned URI. It is never cleared, so it keeps the value from the last
     * launch.
     */
    private String pickKind = "";
    /**
     * Runs the contact, folder-tree and image pickers; all three share this launcher and are told
     * apart only by pickKind.
     */
    private final ActivityResultLauncher<Intent> picker;
    /**
     * TakePicture writes the full-size photo to the URI passed in and reports only a success flag,
     * so the image is read back from photoUri afterwards.
     */
    private final ActivityResultLauncher<Uri> takePhoto;
    /**
     * Content URI for the file ocr.jpg in the cache. Every camera request reuses the same file, so
     * each photo overwrites the one before it.
     */
    private Uri photoUri;

    /**
     * Receiver of the Bluetooth scan that is running, or null. btScan unregisters any older one
     * before registering a new one. The scan timeout and destroy() unregister it.
     */
    private BroadcastReceiver btReceiver;

    /** Tracker that runs only while the app is on screen. */
    private LocTracker screenTracker;

    /**
     * Wires the three result launchers to the shared continuation fields. It has to run during
     * activity creation (see permLauncher).
     */
    Features(MainActivity activity) {
        this.activity = activity;

        // Takes afterPerms and clears it before running it. A step can then start another request
        // that sets its own afterPerms, as need() followed by notifPerm does in geo.add, without
        // the new step being wiped when the first one returns.
        permLauncher = activity.registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), r -> {
                Runnable next = afterPerms;
                afterPerms = null;
                if (next != null) next.run();
            });

        picker = activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Clears the waiting reply first, so each pick is answered once. If nothing was
                // waiting, the result is dropped.
                Reply reply = pickReply;
                pickReply = null;
                if (reply == null) return;
                Intent data = result.getData();
                // Cancelling the picker, or a result without a URI, answers with the JSON literal
                // null rather than an error.
                if (result.getResultCode() != android.app.Activity.RESULT_OK
                        || data == null || data.getData() == null) {
                    reply.send("null");
                    return;
                }
                // pickKind is read only here; it was set by launchPicker just before this picker
                // was opened.
                onPicked(pickKind, data.getData(), reply);
            });

        takePhoto = activity.registerForActivityResult(
            new ActivityResultContracts.TakePicture(), saved -> {
                Reply reply = pickReply;
                pickReply = null;
                if (reply == null) return;
                // saved is false or null when the user backs out of the camera app, and that is
                // reported as null like a cancelled pick.
                if (!Boolean.TRUE.equals(saved) || photoUri == null) {
                    reply.send("null");
                    return;
                }
                // Scales the photo down so its longest side is no more than 2000 pixels before
                // recognition. See loadBitmap for the halving.
                Bitmap bitmap = loadBitmap(photoUri, 2000);
                if (bitmap == null) reply.send(err("could not read the photo"));
                else OcrHelper.recognize(bitmap, reply);
            });
    }

    // -- feature switches --

    private boolean on(String feature) { return Config.bool(activity, feature); }
    /**
     * Reads a permission flag from the app config. Actions check it before asking Android for the
     * matching runtime permission, so a feature left off never shows a system dialog.
     */
    private boolean perm(String key) { return Config.hasPermission(activity, key); }

    /** Handles one action from the page; returns false if it is not one of these. */
    boolean handle(String action, JSONObject args, Reply reply) throws Exception {
        // Every handled case returns true, even when it replies with an error, so false means only
        // "not an action of this class". Each path sends its reply directly or from a
        // continuation. JSON and Base64 exceptions thrown directly in a case propagate to the
        // caller.
        switch (action) {
            case "toast":
                // The "long" flag picks the long toast duration; when it is missing, optBoolean
                // gives false and the toast is short.
                Toast.makeText(activity, args.optString("text"),
                    args.optBoolean("long") ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                reply.send("true");
                return true;

            case "contacts.pick":
                // Picking from the Phone data table means the returned row carries a number. The
                // picking app grants read access to that one row, so no contacts permission is
                // requested here.
                launchPicker(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
                    "contact", reply);
                return true;

            case "folder.pick":
                if (!perm("folder")) {
                    reply.send(err("Folder access is not switched on for this app"));
                    return true;
                }
                // onPicked takes a persistable permission on the chosen tree. inPickedTree later
                // requires that permission before any list, read or write.
                launchPicker(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), "folder", reply);
                return true;

            case "folder.list":
                if (!perm("folder")) {
                    reply.send(err("Folder access is not switched on"));
                    return true;
                }
                // The folder operations run on a worker thread because they query a document
                // provider. Their reply is sent from that thread.
                runInBackground(() -> reply.send(folderList(args.optString("uri"))), reply);
                return true;

            case "folder.read":
                if (!perm("folder")) {
                    reply.send(err("Folder access is not switched on"));
                    return true;
                }
                runInBackground(() -> reply.send(
                    folderRead(args.optString("uri"), args.optBoolean("base64"))), reply);
                return true;

            case "folder.write":
                if (!perm("folder")) {
                    reply.send(err("Folder access is not switched on"));
                    return true;
                }
                runInBackground(() -> reply.send(folderWrite(args)), reply);
                return true;

            case "battery.ask":
                batteryAsk(reply);
                return true;

            case "ocr.camera":
                if (!on("ocr")) {
                    reply.send(err("Text recognition is not switched on for this app"));
                    return true;
                }
                // A content URI from the FileProvider with authority package name plus ".w2dfiles"
                // is handed to the camera app. getUriForFile throws when the cache path is not
                // covered by that provider, and the catch turns this into an error reply.
                Runnable openCamera = () -> {
                    try {
                        File pic = new File(activity.getCacheDir(), "ocr.jpg");
                        photoUri = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".w2dfiles", pic);
                        pickReply = reply;
                        // noLock is called before the camera opens, as it is before every launch
                        // that leaves the page.
                        activity.noLock();
                        takePhoto.launch(photoUri);
                    } catch (Exception e) {
                        reply.send(err(String.valueOf(e.getMessage())));
                    }
                };
                // When the config declares the camera, CAMERA is requested first. Android refuses
                // image-capture intents from an app that declares CAMERA without holding it.
                // Otherwise the camera app is opened directly.
                if (perm("camera")) need(new String[]{Manifest.permission.CAMERA}, reply, openCamera);
                else openCamera.run();
                return true;

            case "ocr.pick":
                if (!on("ocr")) {
                    reply.send(err("Text recognition is not switched on for this app"));
                    return true;
                }
                launchPicker(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), "ocr", reply);
                return true;

            case "ocr.image":
                if (!on("ocr")) {
                    reply.send(err("Text recognition is not switched on for this app"));
                    return true;
                }
                String data = args.optString("image");
                // Accepts a data URL or bare Base64. For "data:image/png;base64,iVBO…" everything
                // after the first comma is decoded; with no comma the whole string is decoded.
                // Input that is not Base64 throws out of handle. Bytes that do not form an image
                // make decodeByteArray return null, which is answered with "not an image".
                int comma = data.indexOf(',');
                byte[] bytes = Base64.decode(
                    comma >= 0 ? data.substring(comma + 1) : data, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap == null) reply.send(err("not an image"));
                else OcrHelper.recognize(bitmap, reply);
                return true;

            case "prefs.get":
                // Replies with a JSON-quoted string, or the literal null when the key is absent,
                // so the page can tell a missing key from an empty value.
                String value = Prefs.page(activity).getString(args.optString("key"), null);
                reply.send(value == null ? "null" : JSONObject.quote(value));
                return true;
            case "prefs.set":
                // A missing "value" is stored as an empty string, because optString returns ""
                // rather than null. apply() updates memory at once and writes to disk later.
                Prefs.page(activity).edit().putString(args.optString("key"), args.optString("value")).apply();
                reply.send("true");
                return true;
            case "prefs.remove":
                Prefs.page(activity).edit().remove(args.optString("key")).apply();
                reply.send("true");
                return true;
            case "prefs.clear":
                Prefs.page(activity).edit().clear().apply();
                reply.send("true");
                return true;
            case "prefs.keys":
                // Replies with the stored keys as a JSON array. The map from getAll() has no
                // defined order, so the page should not rely on one.
                reply.send(new JSONArray(Prefs.page(activity).getAll().keySet()).toString());
                return true;

            case "secure.get":
            case "secure.set":
            case "secure.remove":
                // One flag gates all three secure operations. The work happens in secure(), which
                // catches its own failures and returns them as error JSON.
                if (!perm("keystore")) {
                    reply.send(err("Secure key storage is not switched on for this app"));
                    return true;
                }
                reply.send(secure(action, args.optString("key"), args.optString("value")));
                return true;

            case "clip.read":
                ClipboardManager cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = cb.getPrimaryClip();
                // Replies with "" when there is no clip, the clip is empty or its first item holds
                // no text, such as a URI-only clip. Only the first item is read.
                String text = (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null)
                    ? clip.getItemAt(0).getText().toString() : "";
                reply.send(JSONObject.quote(text));
                return true;
            case "clip.write":
                cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                cb.setPrimaryClip(ClipData.newPlainText("text", args.optString("text")));
                reply.send("true");
                return true;

            case "phone.call":
                if (!perm("phone")) {
                    reply.send(err("Phone is not switched on for this app"));
                    return true;
                }
                // The number is percent-encoded so characters with URI meaning survive. For
                // example, "*21#" becomes "*21%23"; unencoded, the "#" would start a fragment and
                // be cut off. The call starts straight away without a dialer screen, which is why
                // CALL_PHONE is requested.
                need(new String[]{Manifest.permission.CALL_PHONE}, reply, () -> {
                    activity.noLock();
                    activity.startActivity(new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + Uri.encode(args.optString("number")))));
                    reply.send("true");
                });
                return true;
            case "phone.dial":
                activity.openOutside("tel:" + Uri.encode(args.optString("number")));
                reply.send("true");
                return true;

            case "sms.compose":
                // Both parts are encoded, so a "&" or "?" inside the text stays in the body and
                // does not end the query.
                activity.openOutside("smsto:" + Uri.encode(args.optString("number"))
                    + "?body=" + Uri.encode(args.optString("text")));
                reply.send("true");
                return true;
            case "sms.send":
                if (!perm("sms")) {
                    reply.send(err("SMS is not switched on for this app"));
                    return true;
                }
                need(new String[]{Manifest.permission.SEND_SMS}, reply, () -> {
                    // From API 31 the SmsManager comes from the system service; getDefault() is
                    // used below that. divideMessage splits text longer than one SMS into parts,
                    // and the multipart send joins them again. No sent or delivery intents are
                    // passed, so "true" only means the message was handed to the system.
                    SmsManager sm = Build.VERSION.SDK_INT >= 31
                        ? activity.getSystemService(SmsManager.class) : SmsManager.getDefault();
                    ArrayList<String> parts = sm.divideMessage(args.optString("text"));
                    sm.sendMultipartTextMessage(args.optString("number"), null, parts, null, null);
                    reply.send("true");
                });
                return true;
            case "openUrl":
                activity.openOutside(args.optString("url"));
                reply.send("true");
                return true;

            case "pip":
                if (!on("pip")) {
                    reply.send(err("Picture-in-picture is not switched on for this app"));
                    return true;
                }
                // enterPip's result is passed through as true or false.
                reply.send(activity.enterPip() ? "true" : "false");
                return true;
            case "statusbar":
                WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(
                    activity.getWindow(), activity.getWindow().getDecorView());
                // Each property changes only when its key is present, so {"dark":true} alone
                // leaves the colour and visibility as they are. A colour that Color.parseColor
                // rejects, such as "blue-ish", is ignored silently.
                if (args.has("color")) {
                    try {
                        activity.getWindow().setStatusBarColor(Color.parseColor(args.optString("color")));
                    } catch (Exception ignored) {}
                }
                // "dark" true sets light status bars to false, which gives light icons suited to a
                // dark bar; "dark" false gives dark icons.
                if (args.has("dark")) wic.setAppearanceLightStatusBars(!args.optBoolean("dark"));
                if (args.has("visible")) {
                    if (args.optBoolean("visible")) wic.show(WindowInsetsCompat.Type.statusBars());
                    else wic.hide(WindowInsetsCompat.Type.statusBars());
                }
                reply.send("true");
                return true;

            case "battery.status":
                android.os.BatteryManager bm = (android.os.BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
                PowerManager pmb = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                JSONObject bout = new JSONObject();
                // The capacity property is the charge as a percentage. "unrestricted" reports
                // whether the app is already exempt from battery optimisation, the same check
                // batteryAsk makes.
                bout.put("level", bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY));
                bout.put("charging", bm.isCharging());
                bout.put("unrestricted", pmb.isIgnoringBatteryOptimizations(activity.getPackageName()));
                reply.send(bout.toString());
                return true;

            case "network":
                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Looks only at the active network. "connected" means the network claims internet
                // capability, which is not proof that it can reach the internet.
                android.net.Network an = cm == null ? null : cm.getActiveNetwork();
                NetworkCapabilities nc = cm == null ? null : cm.getNetworkCapabilities(an);
                JSONObject nout = new JSONObject();
                nout.put("connected", nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
                // Wi-Fi is tested before cellular, so a network that reports both transports is
                // called "wifi". Any other transport, such as Ethernet, is "unknown", and no
                // active network is "none".
                nout.put("connectionType", nc == null ? "none"
                    : nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                    : nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : "unknown");
                reply.send(nout.toString());
                return true;

            case "minimize":
                // Leave the app without closing it: same as pressing Home. "exit" is the
                // one that ends it.
                reply.send("true");
                activity.moveTaskToBack(true);
                return true;
            case "exit":
                // The reply goes out first because finishAffinity closes every activity of this
                // task, the page's own included.
                reply.send("true");
                activity.finishAffinity();
                return true;

            case "alarm.add":
                if (!perm("alarm")) {
                    reply.send(err("Alarm clock is not switched on for this app"));
                    return true;
                }
                // The dialog does not block. The alarm is added right after it is shown, so the
                // page receives Scheduler's reply even while the user is still deciding whether to
                // open settings.
                notifPerm(reply, () -> {
                    if (!Scheduler.canExact(activity)) {
                        // Without exact-alarm access the alarm may ring late, so offer the settings screen.
                        new androidx.appcompat.app.AlertDialog.Builder(activity)
                            .setTitle("Allow alarms")
                            .setMessage("To ring at the exact time, allow "
                                + activity.getString(R.string.app_name) + " to set alarms.")
                            .setPositiveButton("Open settings", (d, w) -> {
                                activity.noLock();
                                activity.startActivity(new Intent(
                                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                    Uri.parse("package:" + activity.getPackageName())));
                            })
                            .setNegativeButton("Not now", null)
                            .show();
                    }
                    reply.send(Scheduler.add(activity, args, "alarm"));
                });
                return true;
            case "alarm.cancel":
            case "remind.cancel":
                // Alarms and reminders share one cancel by id, so either action removes whichever
                // entry has that id.
                Scheduler.cancel(activity, args.optString("id"));
                reply.send("true");
                return true;
            case "remind.add":
                if (!perm("reminders")) {
                    reply.send(err("Scheduled reminders is not switched on for this app"));
                    return true;
                }
                // The notification permission is asked first on Android 13 and up; Scheduler.add
                // runs after the dialog whatever the answer.
                notifPerm(reply, () -> reply.send(Scheduler.add(activity, args, "remind")));
                return true;
            case "remind.list":
                reply.send(Scheduler.list(activity));
                return true;

            case "contacts.list":
                if (!perm("contacts")) {
                    reply.send(err("Contacts is not switched on for this app"));
                    return true;
                }
                // The limit defaults to 500; listContacts clamps it to between 1 and 5000. The
                // query runs on a worker thread only after READ_CONTACTS is granted.
                need(new String[]{Manifest.permission.READ_CONTACTS}, reply, () -> runInBackground(() ->
                    reply.send(listContacts(args.optString("query"), args.optInt("limit", 500))), reply));
                return true;
            case "contacts.add":
                if (!perm("contacts_edit")) {
                    reply.send(err("Add / edit contacts is not switched on for this app"));
                    return true;
                }
                // A separate flag and WRITE_CONTACTS gate adding contacts, so a config can allow
                // listing without allowing edits.
                need(new String[]{Manifest.permission.WRITE_CONTACTS}, reply, () ->
                    runInBackground(() -> reply.send(addContact(args)), reply));
                return true;

            case "calllog.list":
                if (!perm("calllog")) {
                    reply.send(err("Call log is not switched on for this app"));
                    return true;
                }
                // The default limit is 50; callLog clamps it to between 1 and 500.
                need(new String[]{Manifest.permission.READ_CALL_LOG}, reply, () ->
                    runInBackground(() -> reply.send(callLog(args.optInt("limit", 50))), reply));
                return true;

            case "calendar.list":
            case "calendar.add":
                if (!perm("calendar")) {
                    reply.send(err("Calendar is not switched on for this app"));
                    return true;
                }
                // Both calendar permissions are requested for either action, so one grant covers
                // both reading and adding.
                need(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                    reply, () -> runInBackground(() ->
                    reply.send("calendar.add".equals(action) ? calendarAdd(args) : calendarList(args)), reply));
                return true;

            case "bt.paired":
                // Devices that are already paired; no discovery needed.
                if (!perm("bluetooth")) {
                    reply.send(err("Bluetooth is not switched on for this app"));
                    return true;
                }
                // From Android 12 paired devices need BLUETOOTH_CONNECT; below that, fine location
                // is asked, as for a scan.
                String[] btPerms = Build.VERSION.SDK_INT >= 31
                    ? new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                                   Manifest.permission.BLUETOOTH_SCAN}
                    : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                need(btPerms, reply, () -> btPaired(reply));
                return true;

            case "bt.scan":
                if (!perm("bluetooth")) {
                    reply.send(err("Bluetooth is not switched on for this app"));
                    return true;
                }
                String[] btp = Build.VERSION.SDK_INT >= 31
                    ? new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                                   Manifest.permission.BLUETOOTH_SCAN}
                    // Below Android 12 a scan is a location scan, so location is what it needs.
                    : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                // The scan length defaults to 8 seconds; btScan clamps it to between 3 and 30.
                need(btp, reply, () -> btScan(args.optInt("seconds", 8), reply));
                return true;

            case "nfc.status":
                // Needs no flag or permission. A phone without NFC hardware reports supported and
                // enabled as false.
                NfcAdapter na = NfcAdapter.getDefaultAdapter(activity);
                JSONObject nfout = new JSONObject();
                nfout.put("supported", na != null);
                nfout.put("enabled", na != null && na.isEnabled());
                reply.send(nfout.toString());
                return true;

            case "nfc.read":
                if (!perm("nfc")) {
                    reply.send(err("NFC is not switched on for this app"));
                    return true;
                }
                // The wait is clamped to between 5 and 120 seconds. A missing value gives 30, 200
                // becomes 120 and 2 becomes 5.
                nfcRead(Math.max(5, Math.min(120, args.optInt("seconds", 30))), reply);
                return true;

            case "geo.add":
                if (!on("geofence")) {
                    reply.send(err("Geofences are not switched on for this app"));
                    return true;
                }
                // Each step waits for the one before: fine location, then the notification
                // permission, then the background-location screen, which is shown only in "always"
                // mode. GeoHelper.add runs last and sends its own reply.
                need(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, reply, () ->
                    notifPerm(reply, () -> askBackgroundLocation(() -> GeoHelper.add(activity, args, reply))));
                return true;
            case "geo.remove":
                // GeoHelper answers through the reply passed in, so this case sends nothing
                // itself.
                GeoHelper.remove(activity, args.optString("id"), reply);
                return true;
            case "geo.list":
                reply.send(GeoHelper.list(activity));
                return true;

            case "bg.start":
                if (!on("bg_service")) {
                    reply.send(err("Keep running in the background is not switched on for this app"));
                    return true;
                }
                notifPerm(reply, () -> {
                    // The third argument is false here and true in startTracking; what BgService
                    // does with it is up to BgService.
                    BgService.start(activity, args, false);
                    reply.send("true");
                });
                return true;
            case "bg.stop":
                BgService.stopAll(activity);
                reply.send("true");
                return true;

            case "loc.get":
                // A location mode of "off" refuses a fix before any permission is requested.
                if ("off".equals(LocTracker.mode(activity))) {
                    reply.send(err("Location is set to Never for this app"));
                    return true;
                }
                // After the permission and location-services prompts, currentLocation sends
                // exactly one reply, a fix or an error.
                locationPermission(reply, () -> currentLocation(reply));
                return true;

            case "loc.start":
                if ("off".equals(LocTracker.mode(activity))) {
                    reply.send(err("Location is set to Never for this app"));
                    return true;
                }
                startTracking(args, reply);
                return true;

            case "loc.stop":
                stopTracking();
                reply.send("true");
                return true;

            case "loc.status":
                // Reports BgService.isTracking. appVisible and autoTrack also treat this as the
                // sign that tracking is wanted.
                reply.send(BgService.isTracking(activity) ? "true" : "false");
                return true;

            case "loc.track":
                // LocTracker.track runs on a worker thread, and any exception it throws becomes an
                // error reply.
                runInBackground(() -> reply.send(LocTracker.track(activity)), reply);
                return true;

            case "loc.user":
                // Who the tracked position belongs to, plus optional extra data from the page.
                SharedPreferences.Editor lu =
                    Prefs.p(activity).edit()
                        .putString("loc_user", args.optString("user"));
                // A missing or non-object "extra" is stored as an empty string, not as "{}" or
                // null.
                JSONObject extra = args.optJSONObject("extra");
                lu.putString("loc_extra", extra == null ? "" : extra.toString());
                lu.apply();
                reply.send("true");
                return true;

            case "loc.info":
                // The current state of location sharing.
                reply.send(new JSONObject()
                    .put("mode", LocTracker.mode(activity))
                    .put("permission", LocTracker.permission(activity))
                    .put("gps", LocTracker.gpsOn(activity))
                    .put("tracking", BgService.isTracking(activity))
                    .put("waiting", LocTracker.waiting(activity))
                    .put("workingHours", LocTracker.withinHours(activity))
                    .toString());
                return true;

            case "loc.settings":
                // Opens this app's own system settings page, where the user can change location
                // and other permissions by hand.
                activity.noLock();
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
                reply.send("true");
                return true;

            case "loc.always":
                // Only when the app's location mode is "always".
                if (!"always".equals(LocTracker.mode(activity))) {
                    reply.send(err("Location is not set to All the time for this app"));
                    return true;
                }
                // Replies with the permission level LocTracker reports after both prompts, so the
                // page learns whether "all the time" was actually granted.
                locationPermission(reply, () -> askBackgroundLocation(() ->
                    reply.send(JSONObject.quote(LocTracker.permission(activity)))));
                return true;

            case "loc.clear":
                // Clears the stored track without stopping tracking; loc.stop is the action that
                // stops it.
                LocTracker.clearTrack(activity);
                reply.send("true");
                return true;

            // -- Health Connect --
            case "health.available":
                // Needs no switch, so the page can check availability before asking for access.
                reply.send(HealthHelper.available(activity));
                return true;

            case "health.request":
                if (!on("health")) {
                    reply.send(err("Health Connect is not switched on"));
                    return true;
                }
                // The requested record types are passed on as JSON text, with "[]" when the page
                // sends none. HealthHelper answers through reply::send.
                activity.noLock();
                HealthHelper.request(activity,
                    args.optJSONArray("types") == null ? "[]" : args.optJSONArray("types").toString(),
                    reply::send);
                return true;

            case "health.read":
                if (!on("health")) {
                    reply.send(err("Health Connect is not switched on"));
                    return true;
                }
                // A missing "from" or "to" comes through as 0, because optLong has no default
                // here.
                HealthHelper.read(activity, args.optString("type"),
                        args.optLong("from"), args.optLong("to"), reply::send);
                return true;

            case "task.add":
                if (!on("bg_tasks")) {
                    reply.send(err("Background page tasks is not switched on for this app"));
                    return true;
                }
                // TaskHelper.schedule's return value is the reply, and it is sent once the
                // notification prompt has closed.
                notifPerm(reply, () -> reply.send(TaskHelper.schedule(activity, args)));
                return true;
            case "task.cancel":
                TaskHelper.cancel(activity, args.optString("id"));
                reply.send("true");
                return true;

            case "media.set":
                if (!on("media_controls")) {
                    reply.send(err("Media controls are not switched on for this app"));
                    return true;
                }
                notifPerm(reply, () -> {
                    // MediaControls.get returns the instance that destroy() later frees through
                    // release().
                    MediaControls.get(activity).set(args);
                    reply.send("true");
                });
                return true;
            case "media.clear":
                MediaControls.get(activity).clear();
                reply.send("true");
                return true;

            case "device.id":
                // Prefs.deviceId is JSON-quoted so the page receives a string.
                reply.send(JSONObject.quote(Prefs.deviceId(activity)));
                return true;

            case "shared.files":
                // SharedFiles.list produces the reply directly; shared.clear removes what it
                // lists.
                reply.send(SharedFiles.list(activity));
                return true;
            case "shared.clear":
                SharedFiles.clear(activity);
                reply.send("true");
                return true;

            case "dnd.set":
            case "dnd.status":
                if (!perm("dnd")) {
                    reply.send(err("Do Not Disturb access is not switched on for this app"));
                    return true;
                }
                android.app.NotificationManager nm = (android.app.NotificationManager)
                    activity.getSystemService(Context.NOTIFICATION_SERVICE);
                // Without policy access nothing can be changed. "dnd.set" opens the access screen
                // and both actions reply with allowed false, so the page has to call again after
                // the user comes back.
                if (!nm.isNotificationPolicyAccessGranted()) {
                    if ("dnd.set".equals(action)) {
                        activity.noLock();
                        activity.startActivity(new Intent(
                            Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                    }
                    reply.send("{\"allowed\":false}");
                    return true;
                }
                if ("dnd.set".equals(action)) {
                    // Any mode other than "priority", "alarms" or "none", the default "off"
                    // included, maps to allowing all interruptions. For example, "silent" turns Do
                    // Not Disturb off.
                    String m = args.optString("mode", "off");
                    nm.setInterruptionFilter("priority".equals(m) ? android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY
                        : "alarms".equals(m) ? android.app.NotificationManager.INTERRUPTION_FILTER_ALARMS
                        : "none".equals(m) ? android.app.NotificationManager.INTERRUPTION_FILTER_NONE
                        : android.app.NotificationManager.INTERRUPTION_FILTER_ALL);
                }
                // The reply reads the filter back from the system instead of echoing the request,
                // so it shows the state actually in force.
                int cur = nm.getCurrentInterruptionFilter();
                reply.send("{\"allowed\":true,\"mode\":\""
                    + (cur == android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY ? "priority"
                    : cur == android.app.NotificationManager.INTERRUPTION_FILTER_ALARMS ? "alarms"
                    : cur == android.app.NotificationManager.INTERRUPTION_FILTER_NONE ? "none" : "off")
                    + "\"}");
                return true;

            case "integrity":
                // Root check plus, when one is returned, a Play Integrity token.
                if (!on("integrity")) {
                    reply.send(err("Device integrity check is not switched on for this app"));
                    return true;
                }
                // The root check runs first and synchronously. The Integrity token is added only
                // when the callback returns a non-null one; otherwise the page receives the
                // root-check object alone.
                JSONObject rc = RootCheck.check(activity);
                IntegrityHelper.token(activity, args.optString("nonce"), Config.str(activity, "integrity_project"),
                    tok -> {
                        if (tok != null) {
                            try { rc.put("playIntegrityToken", tok); } catch (Exception ignored) {}
                        }
                        reply.send(rc.toString());
                    });
                return true;

            case "fb.login":
                if (!on("fb_login")) {
                    reply.send(err("Facebook Login is not switched on"));
                    return true;
                }
                // noLock runs before the login screen opens; FbHelper sends the reply itself.
                activity.noLock();
                FbHelper.login(activity, args.optJSONArray("permissions"), reply);
                return true;

            case "fb.logout":
                FbHelper.logout();
                reply.send("true");
                return true;

            case "rc.offerings":
            case "rc.customer":
            case "rc.login":
            case "rc.logout":
            case "rc.purchase":
            case "rc.restore":
                if (!on("revenuecat")) {
                    reply.send(err("RevenueCat is not switched on"));
                    return true;
                }
                // Only a purchase opens an outside screen, so only it calls noLock. The other
                // RevenueCat calls go straight through.
                if ("rc.purchase".equals(action)) activity.noLock();
                RcHelper.call(activity, action, args, reply);
                return true;
            case "iap.products":
            case "iap.owned":
            case "iap.buy":
            case "iap.buyPremium":
            case "iap.restore":
            case "iap.premium":
            case "iap.consume":
                // Either switch enables the whole iap group, so a catalog-only config can still
                // buy.
                if (!on("iap") && !on("iap_catalog")) {
                    reply.send(err("In-app purchases are not switched on"));
                    return true;
                }
                // Only a purchase opens Google's own screen.
                if (action.startsWith("iap.buy")) activity.noLock();
                BillingHelper.get(activity).call(activity, action, args, reply);
                return true;

            default:
                // Returning false lets the caller try other handlers for this action.
                return false;
        }
    }

    // -- secure store --

    private javax.crypto.SecretKey secureKey() throws Exception {
        // The Android keystore must be loaded with null before use. The key is created once under
        // KS_ALIAS and found again on later calls, so every value encrypted since then stays
        // readable.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(KS_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KS_ALIAS, null)).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // AES-256 in GCM mode without padding. By default keystore keys require a random IV on
        // encryption, which is why secure() lets the cipher choose its own IV and reads it back
        // afterwards.
        kg.init(new KeyGenParameterSpec.Builder(KS_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return kg.generateKey();
    }

    private String secure(String op, String key, String value) {
        try {
            // An empty key is refused before the preferences are touched, for remove as well as
            // for get and set.
            if (key.isEmpty()) return err("key is empty");
            SharedPreferences sp = activity.getSharedPreferences("w2d_secure", Context.MODE_PRIVATE);
            if ("secure.remove".equals(op)) {
                sp.edit().remove(key).apply();
                return "true";
            }
            if ("secure.set".equals(op)) {
                // No IV is passed, so the keystore makes a fresh one each time and the same value
                // encrypts differently on every set.
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.ENCRYPT_MODE, secureKey());
                byte[] ct = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
                // Stored as Base64(IV) + ":" + Base64(ciphertext with tag). A 12-byte IV gives 16
                // characters. For "abc", the 3 bytes plus the 16-byte GCM tag make 19 bytes, which
                // gives 28 characters.
                String blob = Base64.encodeToString(c.getIV(), Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(ct, Base64.NO_WRAP);
                sp.edit().putString(key, blob).apply();
                return "true";
            }
            String blob = sp.getString(key, null);
            if (blob == null) return "null";
            // Base64 contains no ":", so splitting at the first colon always separates the IV from
            // the ciphertext.
            String[] parts = blob.split(":", 2);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches what encryption produced. A changed blob or a lost
            // key makes doFinal throw, and the catch answers with error JSON instead of a value.
            c.init(Cipher.DECRYPT_MODE, secureKey(), new GCMParameterSpec(128,
                Base64.decode(parts[0], Base64.NO_WRAP)));
            byte[] pt = c.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
            return JSONObject.quote(new String(pt, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return err(String.valueOf(e.getMessage()));
        }
    }

    // -- notifications --

    /** On Android 13 and up, asks for the notification permission before running the next step. */
    void notifPerm(Reply reply, Runnable then) {
        // Below Android 13 the notification permission is granted by default, so the next step
        // runs at once. Otherwise the next step is parked in afterPerms and runs after the dialog
        // whatever the user chose; reply is not used here.
        if (Build.VERSION.SDK_INT >= 33
                && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            afterPerms = then;
            activity.noLock();
            permLauncher.launch(new String[]{Manifest.permission.POST_NOTIFICATIONS});
        } else {
            then.run();
        }
    }

    // -- battery --

    /** Asks to exempt the app from battery optimisation. */
    private void batteryAsk(Reply reply) {
        // reply is null when startTracking calls this on its own, so every send checks it first.
        if (!on("battery")) {
            if (reply != null) reply.send(err("Battery-optimization dialog is not switched on for this app"));
            return;
        }
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // Already exempt answers true without showing anything.
        if (pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            if (reply != null) reply.send("true");
            return;
        }
        // The direct request dialog is tried first. If no activity can handle it, the general
        // battery-optimisation list opens instead.
        try {
            activity.noLock();
            activity.startActivity(new Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception e) {
            activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
        // "false" is sent as soon as the screen opens, because the user's answer is not awaited;
        // the page can check battery.status later.
        if (reply != null) reply.send("false");
    }

    // -- location --

    /**
     * Asks for background location when the mode is "always" and it is not
     * granted yet; otherwise carries straight on.
     */
    private void askBackgroundLocation(Runnable then) {
        // Carries straight on below Android 10, where there is no separate background permission,
        // when background location is already granted, or when the mode is not "always". Callers
        // reach this only after foreground location, which Android requires before asking for
        // background.
        if (Build.VERSION.SDK_INT < 29
                || granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                || !"always".equals(LocTracker.mode(activity))) {
            then.run();
            return;
        }
        new androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle("Allow location all the time")
            .setMessage(activity.getString(R.string.app_name)
                + " uses your location while the app is closed. On the next screen"
                + " choose \"Allow all the time\".")
            .setPositiveButton("Continue", (d, w) -> {
                // Like notifPerm, the step after this runs whatever the user chose; "Not now" runs
                // it too, so callers carry on with foreground-only access.
                afterPerms = then;
                activity.noLock();
                permLauncher.launch(
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION});
            })
            .setNegativeButton("Not now", (d, w) -> then.run())
            .show();
    }

    /**
     * Asks for location permission. When tracking runs in the background, a
     * disclosure is shown first, once per install.
     */
    private void locationPermission(Reply reply, Runnable then) {
        // With permission already held, only the location-services check remains.
        if (LocTracker.hasPermission(activity)) { gpsCheck(then); return; }

        Runnable ask = () -> {
            // With "coarse" accuracy only coarse is requested. Otherwise fine and coarse are asked
            // together, as Android 12 and up require, and the user may still grant only coarse.
            String[] want = "coarse".equals(Config.str(activity, "loc_accuracy"))
                ? new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                               Manifest.permission.ACCESS_COARSE_LOCATION};
            // Checks the result through LocTracker rather than the dialog's map. A denial sends an
            // error reply and also raises a w2dlocationerror event, so listeners outside this
            // request hear of it.
            afterPerms = () -> {
                if (!LocTracker.hasPermission(activity)) {
                    reply.send(err("permission denied"));
                    activity.event("w2dlocationerror", "{\"reason\":\"permission\"}");
                    return;
                }
                gpsCheck(then);
            };
            activity.noLock();
            permLauncher.launch(want);
        };

        // The disclosure appears only for background tracking and only until the user taps
        // Continue once, because only that button saves loc_disclosed. After "No thanks" it is
        // shown again on the next request.
        if (!LocTracker.background(activity)
                || Prefs.p(activity).getBoolean("loc_disclosed", false)) {
            ask.run();
            return;
        }

        // The app may supply its own disclosure text.
        String wording = Config.str(activity, "loc_disclosure");
        if (wording.isEmpty()) {
            wording = activity.getString(R.string.app_name)
                + " collects location data to share your position while tracking is"
                + " on, even when the app is closed or not in use. You can stop it at any time.";
        }
        // Not cancellable, so one of the two buttons always closes it and the waiting reply is
        // answered either way.
        new androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle("Use of your location")
            .setMessage(wording)
            .setCancelable(false)
            .setPositiveButton("Continue", (d, w) -> {
                Prefs.p(activity).edit().putBoolean("loc_disclosed", true).apply();
                ask.run();
            })
            .setNegativeButton("No thanks", (d, w) -> reply.send(err("declined")))
            .show();
    }

    /** Offers to open the location settings when location is off, and carries on either way. */
    private void gpsCheck(Runnable then) {
        // The dialog does not block, and then runs right after it is shown. A fix attempted while
        // the user reads the dialog can therefore fail with "location is off".
        if (!LocTracker.gpsOn(activity) && on("loc_gps_prompt")) {
            new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle("Turn on location")
                .setMessage("Location is off on this phone. Turn it on so "
                    + activity.getString(R.string.app_name) + " can find your position.")
                .setPositiveButton("Open settings", (d, w) -> {
                    activity.noLock();
                    activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                })
                .setNegativeButton("Not now", null)
                .show();
        }
        then.run();
    }

    /**
     * Starts tracking, inside working hours only: in the background service or,
     * otherwise, while the app is on screen.
     */
    private void startTracking(JSONObject args, Reply reply) {
        // The working-hours check comes before any prompt, so outside hours the user sees no
        // dialog.
        if (!LocTracker.withinHours(activity)) {
            reply.send(err("outside working hours"));
            return;
        }

        locationPermission(reply, () -> {
            // The background path hands the work to BgService. The on-screen path saves the
            // request in track_cfg, sets track_on and runs the tracker in this object; the
            // callback passed to start() clears track_on again.
            Runnable go = () -> {
                if (LocTracker.background(activity)) {
                    BgService.start(activity, args, true);
                } else {
                    Prefs.p(activity).edit()
                        .putString("track_cfg", args == null ? "{}" : args.toString())
                        .putBoolean("track_on", true)
                        .apply();
                    startScreenTracker();
                }
                // With loc_auto set to "hours", LocReceiver is armed each time tracking starts.
                if ("hours".equals(Config.str(activity, "loc_auto"))) LocReceiver.arm(activity);

                // The background-location and battery prompts come after tracking has started and
                // do not delay the reply sent just below. batteryAsk gets null so it sends nothing
                // of its own.
                if ("always".equals(LocTracker.mode(activity))) {
                    askBackgroundLocation(() -> {
                        if (on("battery")) batteryAsk(null);
                    });
                } else if (on("battery") && LocTracker.background(activity)) {
                    batteryAsk(null);
                }
                reply.send("true");
            };
            // A background service needs to show a notification.
            if (LocTracker.background(activity)) notifPerm(reply, go);
            else go.run();
        });
    }

    /**
     * BgService.stopTracking is called even when nothing is running there; the screen tracker is
     * stopped only if it exists.
     */
    private void stopTracking() {
        // Both, since either one may be running.
        BgService.stopTracking(activity);
        if (screenTracker != null) screenTracker.stop();
    }

    private void startScreenTracker() {
        // Created once and reused, so repeated starts restart the same tracker instead of building
        // new ones.
        if (screenTracker == null) screenTracker = new LocTracker(activity);
        screenTracker.start(() -> Prefs.p(activity).edit()
            .putBoolean("track_on", false).apply());
    }

    /** Called when the app comes to or leaves the foreground. */
    void appVisible(boolean visible) {
        // Applies only in mode "app". Tracking in other modes is left alone when the app goes to
        // the background.
        if (!"app".equals(LocTracker.mode(activity))) return;
        // Restarts on-screen tracking when the app returns, if tracking is wanted, permission is
        // held and it is within hours. Going out of view, or failing any of these, stops the
        // screen tracker.
        if (visible && BgService.isTracking(activity)
                && LocTracker.hasPermission(activity)
                && LocTracker.withinHours(activity)) {
            startScreenTracker();
        } else if (screenTracker != null) {
            screenTracker.stop();
        }
    }

    /** Starts tracking by itself when the app's config asks for it. */
    void autoTrack() {
        String auto = Config.str(activity, "loc_auto");
        // Leaves starting to the page when the mode is "off" or loc_auto is empty or "page".
        if ("off".equals(LocTracker.mode(activity)) || auto.isEmpty() || "page".equals(auto)) return;
        if ("hours".equals(auto)) LocReceiver.arm(activity);
        if (!LocTracker.withinHours(activity)) return;
        // Nothing to do if it is already running.
        if (BgService.isTracking(activity)) {
            if (LocTracker.background(activity)) return;
            if (screenTracker != null && screenTracker.running()) return;
        }

        // Nobody waits for this reply, so only errors matter. They begin with the text err()
        // writes: a start outside hours gives {"error":"outside working hours"}, which becomes the
        // event detail. The event is posted to the UI thread because replies can arrive on another
        // thread.
        startTracking(new JSONObject(), reply -> {
            if (reply.startsWith("{\"error\"")) activity.runOnUiThread(() ->
                activity.event("w2dlocationerror", "{\"reason\":\"start\",\"detail\":" + reply + "}"));
        });
    }

    /**
     * One position fix. If none arrives within 20 seconds, the newest last known
     * position is sent instead.
     */
    private void currentLocation(Reply reply) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) { reply.send(err("location is not available")); return; }

        String provider;
        boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        // Provider order: fused on Android 12 and up whenever present; otherwise GPS if fine is
        // granted and accuracy is neither "coarse" nor "low"; then network; then GPS as a last
        // resort. For example, on Android 10 with fine granted, GPS on and accuracy "coarse",
        // network is used if it is on and GPS only if it is not.
        if (Build.VERSION.SDK_INT >= 31 && lm.getAllProviders().contains(LocationManager.FUSED_PROVIDER)) {
            provider = LocationManager.FUSED_PROVIDER;
        } else if (fine && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !"coarse".equals(Config.str(activity, "loc_accuracy"))
                && !"low".equals(Config.str(activity, "loc_accuracy"))) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (fine && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else {
            reply.send(err("location is off"));
            return;
        }

        // The first of the fix, the fallback or the deadline sets done and replies; later arrivals
        // return. All three run on the main thread, so a plain array flag is enough.
        boolean[] done = {false};
        String mock = Config.str(activity, "loc_mock");

        Consumer<Location> deliver = loc -> {
            if (done[0]) return;
            done[0] = true;
            if (loc == null) {
                reply.send(err("no position yet, try again outside"));
                return;
            }
            boolean faked = LocTracker.isMock(loc);
            // "block" refuses a mocked fix; "allow" passes it unflagged; anything else flags it.
            if (faked && "block".equals(mock)) {
                reply.send(err("fake GPS is on"));
                return;
            }
            // The final argument flags the fix as mocked unless the config says "allow".
            reply.send(LocTracker.json(activity, loc, faked && !"allow".equals(mock)).toString());
        };

        // The newest last known position from any enabled provider.
        Runnable latest = () -> {
            Location best = null;
            // Only enabled providers are asked. Providers that throw, for example on a missing
            // permission, are skipped, and the fix with the latest getTime wins. With none found,
            // deliver gets null and answers "no position yet".
            for (String p : lm.getProviders(true)) {
                try {
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (Exception ignored) {}
            }
            deliver.accept(best);
        };

        // The same Runnable object is posted and then removed, because removeCallbacks matches by
        // identity. It also drops a single update still waiting below Android 11.
        LocationListener[] single = {null};
        Runnable deadline = () -> { if (single[0] != null) lm.removeUpdates(single[0]); latest.run(); };
        uiHandler.postDelayed(deadline, 20_000);

        try {
            if (Build.VERSION.SDK_INT >= 30) {
                // On Android 11 and up a null fix, when the provider gives up, falls back to the
                // last known positions at once instead of waiting for the deadline.
                lm.getCurrentLocation(provider, null, ContextCompat.getMainExecutor(activity), fix -> {
                    uiHandler.removeCallbacks(deadline);
                    if (fix == null) latest.run(); else deliver.accept(fix);
                });
            } else {
                // Before Android 11 the single update is delivered on the main looper, the same
                // thread as the deadline and deliver.
                lm.requestSingleUpdate(provider, single[0] = new LocationListener() {
                    @Override public void onLocationChanged(Location loc) {
                        uiHandler.removeCallbacks(deadline);
                        deliver.accept(loc);
                    }
                    @Override public void onStatusChanged(String p, int s, Bundle b) {}
                    @Override public void onProviderEnabled(String p) {}
                    @Override public void onProviderDisabled(String p) {}
                }, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // A revoked permission cancels the deadline and answers at once with "no position
            // yet".
            uiHandler.removeCallbacks(deadline);
            deliver.accept(null);
        }
    }

    // -- work that touches a provider runs off the main thread --

    private interface Job { void run() throws Exception; }

    /**
     * Starts a new thread for each job. Any exception, runtime ones included, becomes an error
     * reply. The reply is sent from that worker thread, so Reply implementations must accept calls
     * from any thread.
     */
    private void runInBackground(Job job, Reply reply) {
        new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                reply.send(err(String.valueOf(e.getMessage())));
            }
        }).start();
    }

    // -- permissions --

    private boolean granted(String perm) {
        return ContextCompat.checkSelfPermission(activity, perm)
            == PackageManager.PERMISSION_GRANTED;
    }

    /** Runs next once all the given permissions are granted, asking for the missing ones first. */
    private void need(String[] perms, Reply reply, Runnable next) {
        // Only missing permissions are asked for. If all are already held, next runs at once
        // without a dialog.
        List<String> missing = new ArrayList<>();
        for (String p : perms) {
            if (!granted(p)) missing.add(p);
        }
        if (missing.isEmpty()) {
            next.run();
            return;
        }
        // All the permissions are checked again after the dialog, and one denial skips next. For
        // calendar.list, granting only READ_CALENDAR still fails with "permission denied".
        afterPerms = () -> {
            for (String p : perms) {
                if (!granted(p)) {
                    reply.send(err("permission denied"));
                    return;
                }
            }
            next.run();
        };
        activity.noLock();
        permLauncher.launch(missing.toArray(new String[0]));
    }

    /** Stops the screen tracker, the Bluetooth receiver and the media controls. */
    void destroy() {
        // Only resources this class still holds are released. An unregister that fails because the
        // receiver is already gone is ignored.
        if (screenTracker != null) screenTracker.shutdown();
        if (btReceiver != null) {
            try { activity.unregisterReceiver(btReceiver); } catch (Exception ignored) {}
        }
        MediaControls.release();
    }

    /** A JSON error reply. */
    static String err(String message) {
        // JSONObject.quote escapes the message, so err("no tag found") gives {"error":"no tag
        // found"} and quotes or backslashes stay valid JSON. autoTrack detects errors by this
        // exact prefix.
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    // -- contacts, call log and calendar --

    private String listContacts(String query, int limit) throws Exception {
        JSONArray out = new JSONArray();
        // The search text is a bound argument, so quotes in a name cannot break the SQL. It is
        // wrapped in "%", which makes it a substring match; "%" or "_" typed by the user also act
        // as wildcards.
        String sel = query.isEmpty() ? null
            : ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?";
        String[] args = query.isEmpty() ? null : new String[]{"%" + query + "%"};
        try (Cursor c = activity.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER},
                sel, args,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            // The Phone table has one row per number, so a contact with two numbers appears twice
            // with the same id. The clamp counts rows: a limit of 0 returns 1 row and 10000
            // returns at most 5000.
            while (c != null && c.moveToNext() && out.length() < Math.max(1, Math.min(5000, limit))) {
                out.put(new JSONObject()
                    .put("id", c.getString(0))
                    .put("name", c.getString(1))
                    .put("phone", c.getString(2)));
            }
        }
        return out.toString();
    }

    private String addContact(JSONObject args) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A null account type and name make a contact kept only on the device. Back reference 0
        // gives every data row below the id of this first insert.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        // The name row is always added, even when "name" is empty; the phone, email and company
        // rows are added only when they have a value.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                args.optString("name")).build());
        if (!args.optString("phone").isEmpty()) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, args.optString("phone"))
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
        }
        if (!args.optString("email").isEmpty()) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, args.optString("email"))
                .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                    ContactsContract.CommonDataKinds.Email.TYPE_WORK).build());
        }
        if (!args.optString("company").isEmpty()) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,
                    args.optString("company")).build());
        }
        // All the rows go in one applyBatch. A failure throws out to runInBackground, which
        // answers with error JSON.
        activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        return "true";
    }

    private String callLog(int limit) throws Exception {
        JSONArray out = new JSONArray();
        try (Cursor c = activity.getContentResolver().query(
                android.provider.CallLog.Calls.CONTENT_URI,
                new String[]{android.provider.CallLog.Calls.NUMBER,
                    android.provider.CallLog.Calls.CACHED_NAME,
                    android.provider.CallLog.Calls.TYPE,
                    android.provider.CallLog.Calls.DATE,
                    android.provider.CallLog.Calls.DURATION},
                null, null,
                android.provider.CallLog.Calls.DATE + " DESC")) {
            // Newest calls come first because of the DATE DESC sort. Any call type other than
            // incoming, outgoing or missed is reported as "other". "date" is in epoch milliseconds
            // and "seconds" is the call duration.
            while (c != null && c.moveToNext() && out.length() < Math.max(1, Math.min(500, limit))) {
                int t = c.getInt(2);
                out.put(new JSONObject()
                    .put("number", c.getString(0))
                    .put("name", c.getString(1) == null ? "" : c.getString(1))
                    .put("type", t == android.provider.CallLog.Calls.INCOMING_TYPE ? "incoming"
                        : t == android.provider.CallLog.Calls.OUTGOING_TYPE ? "outgoing"
                        : t == android.provider.CallLog.Calls.MISSED_TYPE ? "missed" : "other")
                    .put("date", c.getLong(3))
                    .put("seconds", c.getLong(4)));
            }
        }
        return out.toString();
    }

    private String calendarAdd(JSONObject args) throws Exception {
        // -1 marks "none found yet".
        long calendarId = -1L;
        // Calendars that can be written to; the first one found, or a primary one.
        try (Cursor c = activity.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{"_id", "isPrimary", "calendar_access_level"},
                "calendar_access_level>=500", null, null)) {
            while (c != null && c.moveToNext()) {
                // The first calendar is taken, and a later one replaces it only if it is primary.
                // For rows 7 (not primary), 9 (primary) and 12 (not primary), 9 is used.
                if (calendarId < 0L || c.getInt(1) == 1) calendarId = c.getLong(0);
            }
        }
        if (calendarId < 0L) return err("no calendar on this phone can be written to");

        // Times are epoch milliseconds. A missing start means now, and a missing end means one
        // hour after the start (3600000 ms).
        long start = args.optLong("start", System.currentTimeMillis());
        long end = args.optLong("end", start + 3600000L);
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        values.put("title", args.optString("title", "Event"));
        values.put("description", args.optString("notes"));
        values.put("eventLocation", args.optString("location"));
        values.put("dtstart", start);
        values.put("dtend", end);
        values.put("allDay", args.optBoolean("allDay") ? 1 : 0);
        // The event is stored in the phone's current time zone.
        values.put("eventTimezone", TimeZone.getDefault().getID());
        Uri event = activity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
        if (event == null) return err("could not add the event");

        long eventId = ContentUris.parseId(event);
        // The default of -1 adds no reminder, while 0 adds one at the start time.
        int remindMinutes = args.optInt("remindMinutes", -1);
        if (remindMinutes >= 0) {
            ContentValues reminder = new ContentValues();
            reminder.put("event_id", eventId);
            reminder.put("minutes", remindMinutes);
            reminder.put("method", CalendarContract.Reminders.METHOD_ALERT);
            activity.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        }
        // Replies with the new event id taken from the returned URI.
        return "{\"id\":" + eventId + "}";
    }

    private String calendarList(JSONObject args) throws Exception {
        // The window defaults to a week from "from" (604800000 ms is 7 days). The range is written
        // into the Instances URI as two path ids.
        long from = args.optLong("from", System.currentTimeMillis());
        long to = args.optLong("to", from + 604800000L);
        Uri.Builder range = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(range, from);
        ContentUris.appendId(range, to);
        JSONArray out = new JSONArray();
        try (Cursor c = activity.getContentResolver().query(range.build(),
                new String[]{"event_id", "title", "begin", "end", "eventLocation", "allDay"},
                null, null, "begin ASC")) {
            // Instances expands repeating events, so one event id can appear several times with
            // different start times. The list stops at 500 rows, ordered by start.
            while (c != null && c.moveToNext() && out.length() < 500) {
                out.put(new JSONObject()
                    .put("id", c.getLong(0))
                    .put("title", c.getString(1))
                    .put("start", c.getLong(2))
                    .put("end", c.getLong(3))
                    .put("location", c.getString(4) == null ? "" : c.getString(4))
                    .put("allDay", c.getInt(5) == 1));
            }
        }
        return out.toString();
    }

    // -- Bluetooth --

    private void btScan(int seconds, Reply reply) {
        android.bluetooth.BluetoothAdapter ba =
            ((android.bluetooth.BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // No adapter means no Bluetooth hardware; a disabled adapter is reported rather than
        // switched on.
        if (ba == null) { reply.send(err("this phone has no Bluetooth")); return; }
        if (!ba.isEnabled()) { reply.send(err("Bluetooth is turned off")); return; }

        // Devices are keyed by address, so repeated discovery broadcasts of the same device
        // collapse into one entry holding the latest signal strength.
        java.util.Map<String, JSONObject> found = new java.util.HashMap<>();
        // An older scan's receiver is removed first. Without that it would stay registered and its
        // own timer's unregister would reach only the new one.
        if (btReceiver != null) {
            try { activity.unregisterReceiver(btReceiver); } catch (Exception ignored) {}
        }
        btReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                android.bluetooth.BluetoothDevice d = intent.getParcelableExtra(
                    android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
                if (d == null) return;
                try {
                    // A missing RSSI is stored as Short.MIN_VALUE. Exceptions while reading the
                    // device, such as a missing permission for getName, drop that device silently.
                    found.put(d.getAddress(), new JSONObject()
                        .put("name", d.getName() == null ? "" : d.getName())
                        .put("address", d.getAddress())
                        .put("rssi", intent.getShortExtra(
                            android.bluetooth.BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)));
                } catch (Exception ignored) {}
            }
        };
        // ContextCompat needs the export flag stated explicitly for this registration.
        ContextCompat.registerReceiver(activity, btReceiver,
            new IntentFilter(android.bluetooth.BluetoothDevice.ACTION_FOUND),
            ContextCompat.RECEIVER_EXPORTED);
        ba.startDiscovery();
        BroadcastReceiver mine = btReceiver;

        // Cancels discovery and unregisters the receiver, unless a newer scan has taken them over,
        // and replies with whatever was found, possibly an empty array. The map's order is
        // arbitrary.
        uiHandler.postDelayed(() -> {
            if (btReceiver == mine) {
                try { ba.cancelDiscovery(); } catch (Exception ignored) {}
                try { activity.unregisterReceiver(btReceiver); } catch (Exception ignored) {}
                btReceiver = null;
            }
            reply.send(new JSONArray(found.values()).toString());
        }, Math.max(3, Math.min(30, seconds)) * 1000L);
    }

    /** Devices already paired in the system settings. */
    private void btPaired(Reply reply) {
        try {
            android.bluetooth.BluetoothAdapter ba =
                ((android.bluetooth.BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (ba == null) { reply.send(err("this phone has no Bluetooth")); return; }
            JSONArray out = new JSONArray();
            for (android.bluetooth.BluetoothDevice d : ba.getBondedDevices()) {
                out.put(new JSONObject()
                    .put("name", d.getName() == null ? "" : d.getName())
                    .put("address", d.getAddress()));
            }
            // "enabled" is reported together with the list, so the page can tell an empty list
            // caused by a disabled adapter.
            reply.send("{\"enabled\":" + ba.isEnabled() + ",\"devices\":" + out + "}");
        } catch (Exception e) {
            reply.send(err(String.valueOf(e.getMessage())));
        }
    }

    // -- NFC --

    private void nfcRead(int seconds, Reply reply) {
        // No adapter means no NFC hardware; a disabled adapter is refused rather than switched on.
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        if (nfc == null) { reply.send(err("this phone has no NFC")); return; }
        if (!nfc.isEnabled()) { reply.send(err("NFC is turned off")); return; }

        // Whichever comes first, a tag or the timeout, sets done and replies; the other then
        // returns without a second reply.
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        // Reader mode works only while this activity is in the foreground. It listens for NFC-A,
        // B, F and V tags.
        nfc.enableReaderMode(activity, tag -> {
            if (!done.compareAndSet(false, true)) return;
            // describeTag does its tag I/O on the thread that delivered the tag. Only disabling
            // reader mode and the reply are posted to the main thread.
            String result = describeTag(tag);
            uiHandler.post(() -> {
                try { nfc.disableReaderMode(activity); } catch (Exception ignored) {}
                reply.send(result);
            });
        }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
            | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);

        Toast.makeText(activity, "Hold the NFC tag near the back of the phone", Toast.LENGTH_LONG).show();

        uiHandler.postDelayed(() -> {
            if (!done.compareAndSet(false, true)) return;
            try { nfc.disableReaderMode(activity); } catch (Exception ignored) {}
            reply.send(err("no tag found"));
        }, seconds * 1000L);
    }

    private String describeTag(Tag tag) {
        try {
            StringBuilder id = new StringBuilder();
            // The tag id becomes upper-case hex, two digits per byte: bytes 0x04, 0xA1 give
            // "04A1".
            for (byte b : tag.getId()) id.append(String.format("%02X", b));
            JSONObject out = new JSONObject()
                .put("id", id.toString())
                .put("techs", new JSONArray(tag.getTechList()));
            JSONArray records = new JSONArray();
            android.nfc.tech.Ndef ndef = android.nfc.tech.Ndef.get(tag);
            // Tags without NDEF support still return their id and techs, with an empty records
            // array. An NDEF tag holding no message gives an empty array as well.
            if (ndef != null) {
                ndef.connect();
                NdefMessage msg = ndef.getNdefMessage();
                ndef.close();
                if (msg != null) {
                    for (NdefRecord r : msg.getRecords()) {
                        JSONObject rec = new JSONObject();
                        // Records that convert to a URI, URI records among them, are reported as
                        // "uri" before any other check.
                        Uri u = r.toUri();
                        if (u != null) {
                            rec.put("type", "uri").put("value", u.toString());
                        } else if (r.getTnf() == NdefRecord.TNF_WELL_KNOWN
                                && java.util.Arrays.equals(r.getType(), NdefRecord.RTD_TEXT)) {
                            // Text record: status byte (encoding bit and language length), language, text.
                            byte[] p = r.getPayload();
                            // The low six bits of the status byte give the language length, and
                            // the top bit chooses UTF-16 over UTF-8. For payload 0x02 'e' 'n' 'H'
                            // 'i', the language length is 2, the text starts at index 3 and its
                            // length is 5 - 1 - 2 = 2, giving "Hi".
                            int langLen = p[0] & 63;
                            rec.put("type", "text").put("value", new String(p, langLen + 1,
                                p.length - 1 - langLen,
                                (p[0] & 128) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16));
                        } else {
                            // Any other record is passed on as its type read as ASCII and its
                            // payload in Base64.
                            rec.put("type", "data")
                               .put("mime", new String(r.getType(), StandardCharsets.US_ASCII))
                               .put("value", Base64.encodeToString(r.getPayload(), Base64.NO_WRAP));
                        }
                        records.put(rec);
                    }
                }
            }
            out.put("records", records);
            return out.toString();
        } catch (Exception e) {
            // A tag moved away mid-read makes I/O throw. The error JSON is returned as the result
            // and still sent by nfcRead.
            return err(String.valueOf(e.getMessage()));
        }
    }

    // -- folders --

    /** Whether the URI lies under a folder tree the user picked and the app still holds. */
    private boolean inPickedTree(Uri uri, boolean write) {
        // Only content URIs whose path starts with "tree" pass. Any URI inside a tree, such as
        // …/tree/X/document/Y, is reduced to its tree root …/tree/X and compared with the app's
        // persisted permissions. Reading needs a persisted read grant on that root; writing needs
        // a write grant.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || uri.getAuthority() == null) return false;
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !"tree".equals(segments.get(0))) return false;
        Uri tree = DocumentsContract.buildTreeDocumentUri(uri.getAuthority(),
            DocumentsContract.getTreeDocumentId(uri));
        for (android.content.UriPermission p : activity.getContentResolver().getPersistedUriPermissions()) {
            if (tree.equals(p.getUri()) && (write ? p.isWritePermission() : p.isReadPermission())) return true;
        }
        return false;
    }

    private String folderList(String treeUri) throws Exception {
        Uri tree = Uri.parse(treeUri);
        if (!inPickedTree(tree, false)) return err("no access to this folder");
        // Lists the children of the tree's root document, taken from the tree id in the URI.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
            DocumentsContract.getTreeDocumentId(tree));
        JSONArray out = new JSONArray();
        try (Cursor c = activity.getContentResolver().query(children,
                new String[]{"document_id", "_display_name", "mime_type", "_size", "last_modified"},
                null, null, null)) {
            // Each entry carries a document URI built under the same tree, so folderRead accepts
            // it. A directory is recognised by the directory MIME type. A null size or date reads
            // as 0.
            while (c != null && c.moveToNext()) {
                String mime = c.getString(2);
                out.put(new JSONObject()
                    .put("name", c.getString(1))
                    .put("uri", DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0)).toString())
                    .put("mime", mime)
                    .put("folder", "vnd.android.document/directory".equals(mime))
                    .put("size", c.getLong(3))
                    .put("modified", c.getLong(4)));
            }
        }
        return out.toString();
    }

    private String folderRead(String fileUri, boolean base64) throws Exception {
        Uri target = Uri.parse(fileUri);
        if (!inPickedTree(target, false)) return err("no access to this file");
        try (InputStream in = activity.getContentResolver().openInputStream(target)) {
            if (in == null) return err("file not found");
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Reads in 16 KB chunks and refuses once the buffer passes 20 MB (20971520 bytes). The
            // check runs after each chunk, so up to one more chunk can be read before the refusal.
            byte[] chunk = new byte[16384];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
                if (buf.size() > 20 * 1024 * 1024) return err("file is larger than 20 MB");
            }
            // The reply is always a JSON string: Base64 text when requested, otherwise the bytes
            // decoded as UTF-8.
            return JSONObject.quote(base64 ? Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP)
                : buf.toString("UTF-8"));
        }
    }

    private String folderWrite(JSONObject args) throws Exception {
        Uri tree = Uri.parse(args.optString("uri"));
        // Writes always go into the root of the picked tree, and a write grant is required.
        if (!inPickedTree(tree, true)) return err("no access to this folder");
        ContentResolver resolver = activity.getContentResolver();
        String treeId = DocumentsContract.getTreeDocumentId(tree);
        Uri folder = DocumentsContract.buildDocumentUriUsingTree(tree, treeId);
        // Characters that a file name may not hold become underscores.
        String name = args.optString("name", "file.txt").replaceAll("[\\\\/:*?\"<>|]", "_");

        // Overwrite a file of the same name if there is one.
        Uri file = null;
        try (Cursor c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, treeId),
                new String[]{"document_id", "_display_name"}, null, null, null)) {
            // Compares exact display names; if several match, the last one listed is used.
            while (c != null && c.moveToNext()) {
                if (name.equals(c.getString(1))) {
                    file = DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0));
                }
            }
        }
        if (file == null) {
            // createDocument gets the "mime" argument, text/plain by default, only when a new file
            // is made. An existing file keeps its type.
            file = DocumentsContract.createDocument(resolver, folder, args.optString("mime", "text/plain"), name);
        }
        if (file == null) return err("could not create the file");

        String data = args.optString("data");
        // With "base64" true the data is decoded, and DEFAULT accepts line breaks; otherwise the
        // string is written as UTF-8.
        byte[] bytes = args.optBoolean("base64") ? Base64.decode(data, Base64.DEFAULT)
            : data.getBytes(StandardCharsets.UTF_8);
        // Mode "wt" truncates, so writing shorter content over an existing file leaves none of its
        // old tail behind.
        try (OutputStream out = resolver.openOutputStream(file, "wt")) {
            if (out == null) return err("could not write");
            out.write(bytes);
        }
        return JSONObject.quote(file.toString());
    }

    // -- file pickers --

    private void launchPicker(Intent intent, String kind, Reply reply) {
        // The kind and reply are stored before the launch, because the result callback reads them.
        pickKind = kind;
        pickReply = reply;
        activity.noLock();
        try {
            // When no app can handle the intent, the launch throws. The waiting reply is then
            // cleared so a later result cannot answer it twice.
            picker.launch(intent);
        } catch (Exception e) {
            pickReply = null;
            reply.send(err("no app found for this"));
        }
    }

    private void onPicked(String kind, Uri uri, Reply reply) {
        try {
            switch (kind) {
                case "ocr":
                    Bitmap bm = loadBitmap(uri, 2000);
                    if (bm == null) reply.send(err("could not read the image"));
                    else OcrHelper.recognize(bm, reply);
                    return;
                case "folder":
                    // Persists both read and write on the chosen tree, so the grant outlasts
                    // restarts and the folder actions accept it. A tree that cannot be persisted
                    // throws into the catch below.
                    activity.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    reply.send(JSONObject.quote(uri.toString()));
                    return;
                case "contact":
                    // Reads the name and number from the one row the picker returned; an empty
                    // result becomes null.
                    try (Cursor c = activity.getContentResolver().query(uri,
                            new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER},
                            null, null, null)) {
                        if (c != null && c.moveToFirst()) {
                            reply.send(new JSONObject()
                                .put("name", c.getString(0))
                                .put("phone", c.getString(1))
                                .toString());
                        } else {
                            reply.send("null");
                        }
                    }
                    return;
                default:
                    reply.send("null");
            }
        } catch (Exception e) {
            // Query failures and permission errors during the pick become error JSON.
            reply.send(err(String.valueOf(e.getMessage())));
        }
    }

    /** Decodes an image, halving it until its longest side is at most max. */
    private Bitmap loadBitmap(Uri uri, int max) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The first pass reads only the image bounds. The stream is opened a second time
            // because the first one has been consumed.
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            int sample = 1;
            // Doubles the sample size until the longest side fits. For a 4032×3024 photo with max
            // 2000: 4032 is too big, so the sample becomes 2; 2016 is still too big, so it becomes
            // 4; 1008 fits, and the result is 1008×756. Unreadable bounds give -1 and a sample of
            // 1.
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            while (longest / sample > max) sample *= 2;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, opts);
            }
        } catch (Exception e) {
            // Any failure, a missing URI included, yields null, and callers answer that with an
            // error.
            return null;
        }
    }

    /**
     * Receives one JSON text per request: "true", "false", "null", a quoted string, an array or
     * object, or an error from err(). Calls come from the main thread or from a worker thread
     * started by runInBackground.
     */
    public interface Reply { void send(String json); }
}
