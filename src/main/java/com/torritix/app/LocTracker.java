package com.torritix.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocTracker {
  private static final String GPS = LocationManager.GPS_PROVIDER, NET = LocationManager.NETWORK_PROVIDER, PASSIVE = LocationManager.PASSIVE_PROVIDER;

  interface Listener { void onLocation(JSONObject pt); void onError(String code); }
  static Listener listener;

  private final Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService net = Executors.newSingleThreadExecutor();
  private LocationManager locationManager;
  private LocationListener locationListener;
  private JSONObject settings = new JSONObject();
  private long every;
  private float meters;
  private long lastGps;       // hora (ms) da última fix do GPS (anti-flap com rede)
  private Location lastFix;   // smart: base do cálculo de parado e da distância
  private int still;          // smart: fixes seguidas "paradas"
  private boolean slow;       // smart: intervalo atual é o longo (parado)
  private boolean running;
  private Runnable onEnd;     // avisa quem chamou start que o tracker parou sozinho (fim da faixa)

  LocTracker(Context context) { this.context = context.getApplicationContext(); }

  // -- modo / settings ------------------------------------------------------
  static String mode(Context context) {
    String mode = Config.str(context, "loc_mode");
    if (mode.isEmpty())
      mode = Config.bool(context, "bg_location") ? "always" : "off";
    return mode;
  }

  static boolean background(Context context) {
    String m = mode(context);
    return "fg".equals(m) || "always".equals(m);
  }

  // Defaults do Config com as sobrescritas salvas em track_cfg por cima.
  static JSONObject settings(Context context) {
    JSONObject out = new JSONObject();
    try {
      out.put("url", Config.str(context, "loc_url"));
      out.put("interval", Config.num(context, "loc_interval", 30));
      out.put("distance", Config.num(context, "loc_distance", 10));
      String token = Config.str(context, "loc_token");
      // The Authorization header is added only when a token is configured.
      if (!token.isEmpty()) out.put("headers", new JSONObject().put("Authorization", "Bearer " + token));
      out.put("title", Config.str(context, "loc_title"));
      out.put("text", Config.str(context, "loc_text"));
      JSONObject cfg = new JSONObject(Prefs.p(context).getString("track_cfg", "{}"));
      Iterator<String> it = cfg.keys();
      while (it.hasNext()) {
        String key = it.next();
        Object value = cfg.get(key);
        // Any other value, including a nested object, replaces the default. "headers" here
        // replaces the token header entirely.
        if (!"".equals(value)) out.put(key, value);  // "" = volta ao default
      }
    } catch (Exception ignored) {}
    return out;
  }

  static boolean hasPermission(Context context) {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  // Estado da permissão de localização como rótulo.
  static String permission(Context context) {
    boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    if (!(fine || coarse)) return "denied";
    // "always" needs background permission on API 29+ and mode "always". Below 29, any location
    // grant is enough.
    if ((Build.VERSION.SDK_INT < 29 || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) && "always".equals(mode(context)))
      return "always";
    return fine ? "while-using" : "approximate";
  }

  // Serviço de localização ligado (master GPS) — independe da permissão do app.
  static boolean gpsOn(Context context) {
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if (lm == null) return false;
    if (Build.VERSION.SDK_INT >= 28) return lm.isLocationEnabled();
    return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  }

  // "Horário comercial" (loc_auto=hours): só rastreia dentro da janela
  // loc_from→loc_to (hora do celular) nos dias de loc_days.
  static boolean withinHours(Context context) {
    if (!"hours".equals(Config.str(context, "loc_auto"))) return true;
    Calendar c = Calendar.getInstance();
    // Calendar uses Sunday=1..Saturday=7. Example: Sunday (1+5)%7+1 = 7, and Monday (2+5)%7+1 = 1.
    int day = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;  // SEG=1..DOM=7
    int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    // The defaults are 480 = 08:00 and 1080 = 18:00.
    int from = minutes(Config.str(context, "loc_from"), 480);
    int to = minutes(Config.str(context, "loc_to"), 1080);
    if (from <= to) return hasDay(context, day) && now >= from && now < to;
    // Example: from 22:00 to 06:00, 02:00 on a Tuesday is checked against Monday.
    if (now >= from) return hasDay(context, day);  // virada: noite conta no dia que começou
    if (now < to) return hasDay(context, day == 1 ? 7 : day - 1);
    return false;
  }
  /**
   * This parses "H:MM" as minutes since midnight, e.g. "8:30" gives 510. A missing or non-numeric
   * part gives the fallback.
   */
  static int minutes(String hhmm, int fallback) {
    try {
      String[] parts = hhmm.split(":");
      return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    } catch (Exception e) { return fallback; }
  }
  static boolean hasDay(Context context, int day) {
    JSONArray days = Config.arr(context, "loc_days");
    for (int i = 0; i < days.length(); i++) if (days.optInt(i) == day) return true;
    return false;
  }

  // -- ciclo (main thread) --------------------------------------------------
  // `end`: chamado quando o tracker encerra sozinho fora da faixa de horário (loc_auto=hours).
  void start(Runnable end) {
    // Stopping first keeps a restart from leaving an older listener or a second tick running.
    stop();
    onEnd = end;
    settings = settings(context);
    // The interval setting is in seconds, with a floor of 5 s. Example: 30 becomes 30000 ms, and 2
    // becomes 5000 ms.
    every = Math.max(5, settings.optLong("interval", 30)) * 1000L;
    // A negative distance is clamped to 0, which means updates are not filtered by movement.
    meters = (float) Math.max(0, settings.optDouble("distance", 10));
    slow = false;
    still = 0;
    lastFix = null;
    running = true;
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // Sem LocationManager não registra nada; sem permissão avisa o listener.
    if (locationManager == null) return;
    if (!hasPermission(context)) { error("permission"); return; }
    // A disabled location service is only reported. The listener is still registered.
    if (!gpsOn(context)) error("gps-off");
    register();
    // The tick first runs one minute after start. It rechecks the hours window and drains the
    // queue.
    handler.postDelayed(tick, 60_000);
    net.execute(this::flush);  // drena o backlog ao (re)iniciar
  }

  void stop() {
    running = false;
    handler.removeCallbacks(tick);
    if (locationManager != null && locationListener != null) {
      try { locationManager.removeUpdates(locationListener); } catch (Exception ignored) {}
    }
    locationListener = null;
  }

  /**
   * After this the executor accepts no tasks, so the instance must not be started again.
   */
  void shutdown() { stop(); net.shutdown(); }

  boolean running() { return running; }

  private void end() {
    // stop() runs before onEnd, so the callback sees running() as false.
    stop();
    if (onEnd != null) onEnd.run();
  }

  private final Runnable tick = new Runnable() {
    @Override public void run() {
      // A tick already queued before stop() must do nothing.
      if (!running) return;
      // Fora da janela: encerra; do lado de dentro drena o backlog.
      if (!withinHours(context)) { end(); return; }
      net.execute(LocTracker.this::flush);
      handler.postDelayed(this, 60_000);
    }
  };

  // Registra o listener nos providers conforme loc_accuracy. Parado (smart) =
  // intervalo 4× maior, até 5 min, nunca abaixo do intervalo normal.
  private void register() {
    if (locationManager == null) return;
    if (locationListener != null) {
      try { locationManager.removeUpdates(locationListener); } catch (Exception ignored) {}
    }
    locationListener = this::onLocation;
    // The slow interval is four times the normal one, capped at 5 min, but never shorter than
    // normal. Example: 30 s gives 120 s, and 600 s stays 600 s.
    long interval = slow ? Math.max(every, Math.min(every * 4, 300_000)) : every;
    String accuracy = Config.str(context, "loc_accuracy");
    // Provider "fused" só é usado a partir do Android 12 (API 31).
    try {
      boolean fused = Build.VERSION.SDK_INT >= 31 && locationManager.getAllProviders().contains("fused");
      boolean gps = locationManager.isProviderEnabled(GPS);
      boolean net = locationManager.isProviderEnabled(NET);
      switch (accuracy) {
        case "balanced":
          if (fused) req("fused", interval, LocationRequest.QUALITY_BALANCED_POWER_ACCURACY);
          else if (net) req(NET, interval, 0);
          else if (gps) req(GPS, interval, 0);
          break;
        case "low":
          if (fused) req("fused", Math.max(interval, 60_000), LocationRequest.QUALITY_LOW_POWER);
          else if (net) req(NET, Math.max(interval, 60_000), 0);
          else req(PASSIVE, interval, 0);
          break;
        case "coarse":
          if (fused) req("fused", interval, LocationRequest.QUALITY_BALANCED_POWER_ACCURACY);
          else if (net) req(NET, interval, 0);
          else req(PASSIVE, interval, 0);
          break;
        default:
          // GPS and network can both feed the same listener. onLocation then drops network fixes
          // that arrive close behind a GPS fix.
          if (gps) req(GPS, interval, LocationRequest.QUALITY_HIGH_ACCURACY);
          if (net) req(NET, interval, 0);
          // fused só como último recurso, com GPS e rede desligados
          if (!gps && !net && fused) req("fused", interval, LocationRequest.QUALITY_HIGH_ACCURACY);
          break;
      }
    } catch (SecurityException e) { error("permission"); }
    catch (Exception e) { error("unavailable"); }
  }

  private void req(String provider, long interval, int quality) {
    // A quality of 0 marks the legacy overload, which uses the main looper. The builder form is
    // used only on API 31+ with a real quality.
    if (Build.VERSION.SDK_INT >= 31 && quality > 0)
      locationManager.requestLocationUpdates(provider, new LocationRequest.Builder(interval).setQuality(quality).setMinUpdateDistanceMeters(meters).build(), ContextCompat.getMainExecutor(context), locationListener);
    else
      locationManager.requestLocationUpdates(provider, interval, meters, locationListener, Looper.getMainLooper());
  }

  static boolean isMock(Location location) {
    if (Build.VERSION.SDK_INT >= 31) return location.isMock();
    return location.isFromMockProvider();
  }

  private void onLocation(Location location) {
    long now = System.currentTimeMillis();
    if (GPS.equals(location.getProvider())) lastGps = now;
    else if (!"balanced".equals(Config.str(context, "loc_accuracy")) && now - lastGps < 60_000) return;
    boolean mock = isMock(location);
    String mockPolicy = Config.str(context, "loc_mock");
    if (mock && "block".equals(mockPolicy)) { error("fake-gps"); return; }
    if (Config.bool(context, "loc_smart")) {
      // With no previous fix, a distance of 9999 makes the first fix count as moving.
      float moved = lastFix == null ? 9999 : location.distanceTo(lastFix);
      // A fix is still when speed is 1 m/s or less and it moved no farther than max(30, accuracy).
      // Example: with 50 m accuracy, it must move more than 50 m to count as moving.
      boolean still = !((location.hasSpeed() && location.getSpeed() > 1)
        || moved > Math.max(30, location.getAccuracy()));
      if (!still) { this.still = 0;
        if (slow) { slow = false; register(); } }
      else if (++this.still >= 4 && !slow) { slow = true; register(); }
    }
    // Distance is measured from the previous fix, not from where stopping began. This is updated
    // even when smart mode is off.
    lastFix = location;
    // Saiu da faixa entre dois ticks: encerra sem reportar.
    if (!withinHours(context)) { end(); return; }
    // The payload's mock flag is true for a mock fix unless the policy is "allow". Under "block" a
    // mock fix has already returned above.
    JSONObject point = json(context, location, !"allow".equals(mockPolicy) && mock);
    log(context, point);  // histórico local
    if (listener != null) listener.onLocation(point);
    if (!settings.optString("url").isEmpty()) net.execute(() -> send(point));
  }

  static JSONObject json(Context context, Location location, boolean mock) {
    JSONObject out = new JSONObject();
    try {
      BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
      out.put("lat", location.getLatitude()).put("lng", location.getLongitude())
        .put("accuracy", location.getAccuracy()).put("speed", location.hasSpeed() ? location.getSpeed() : 0.0)
        .put("bearing", location.hasBearing() ? location.getBearing() : 0.0)
        .put("altitude", location.hasAltitude() ? location.getAltitude() : 0.0)
        .put("time", location.getTime()).put("battery", bm == null ? -1 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
        .put("device", Prefs.deviceId(context)).put("app", context.getPackageName())
        .put("mock", mock).put("provider", String.valueOf(location.getProvider()));
      String user = Prefs.p(context).getString("loc_user", "");
      if (!user.isEmpty()) out.put("user", user);
      String extra = Prefs.p(context).getString("loc_extra", "");
      // An invalid loc_extra is caught here. Since it comes last, only "extra" is missing from the
      // point.
      if (!extra.isEmpty()) out.put("extra", new JSONObject(extra));
    } catch (Exception ignored) {}
    return out;
  }

  private void error(String code) { if (listener != null) listener.onError(code); }

  private void send(JSONObject point) {
    // A successful send also drains the backlog. On failure the point is queued only when
    // loc_offline is set, and otherwise it is lost.
    if (post(settings.optString("url"), settings.optJSONObject("headers"), point)) flush();
    else if (Config.bool(context, "loc_offline")) queueAdd(context, point);
  }

  private void flush() {
    String url = settings.optString("url");
    if (url.isEmpty()) return;
    // Até 10 lotes de 10: ordem FIFO preservada, um POST por linha
    for (int i = 0; i < 10; i++) {
      List<String> batch = lines(context, "w2d_locq.jsonl", 10);
      if (batch.isEmpty()) return;
      int done = 0;
      for (String line : batch) {
        try {
          // A failed POST stops the batch. Lines that fail to parse count as done, so they get
          // dropped.
          if (!post(url, settings.optJSONObject("headers"), new JSONObject(line))) break;
          done++;
        } catch (Exception ignored) { done++; }  // linha corrompida some de uma vez
      }
      // Only the first `done` lines are removed. Points appended meanwhile go to the end, so they
      // are kept.
      drop(context, "w2d_locq.jsonl", done);
      if (done < batch.size()) return;  // servidor caiu no meio: próximo tick retoma
    }
  }

  static boolean post(String url, JSONObject headers, JSONObject body) {
    HttpURLConnection http = null;
    try {
      http = (HttpURLConnection) new URL(url).openConnection();
      http.setRequestMethod("POST");
      http.setDoOutput(true);
      http.setConnectTimeout(15_000);
      http.setReadTimeout(15_000);
      http.setRequestProperty("Content-Type", "application/json");
      if (headers != null) {
        Iterator<String> keys = headers.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          http.setRequestProperty(key, headers.optString(key));
        }
      }
      try (OutputStream out = http.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      int code = http.getResponseCode();
      // Only a 2xx status counts as delivered. Any exception also returns false.
      return code >= 200 && code < 300;
    } catch (Exception e) { return false; }
    finally { if (http != null) http.disconnect(); }
  }

  // -- armazenamento em arquivos JSONL ----------------------------------------
  // w2d_loclog.jsonl = histórico (até 500 linhas); w2d_locq.jsonl = fila de
  // envio offline (até 5000). Corte FIFO por contagem de linhas.
  static synchronized void log(Context context, JSONObject point) { append(context, "w2d_loclog.jsonl", point.toString(), 500); }
  static synchronized void queueAdd(Context context, JSONObject point) { append(context, "w2d_locq.jsonl", point.toString(), 5000); }

  static synchronized int waiting(Context context) { return count(context, "w2d_locq.jsonl"); }

  // Histórico como array JSON (até 500 pontos).
  static synchronized String track(Context context) {
    JSONArray out = new JSONArray();
    for (String line : lines(context, "w2d_loclog.jsonl", 500)) {
      try { out.put(new JSONObject(line)); } catch (Exception ignored) {}
    }
    return out.toString();
  }

  static synchronized void clearTrack(Context context) { new File(context.getFilesDir(), "w2d_loclog.jsonl").delete(); }

  private static void append(Context context, String name, String line, int keep) {
    File file = new File(context.getFilesDir(), name);
    try (FileOutputStream out = new FileOutputStream(file, true)) { out.write((line + "\n").getBytes(StandardCharsets.UTF_8)); }
    catch (Exception ignored) {}
    // The line count is only checked once the file passes about 400 bytes per kept line. Example:
    // 500 × 400 = 200000 bytes for the history. Until then the file may exceed `keep` lines.
    if (file.length() > keep * 400L) {  // só paga a conta quando cresce de verdade
      int total = count(context, name);
      if (total > keep) drop(context, name, total - keep);
    }
  }

  /**
   * Blank lines are skipped and do not count toward `max`.
   */
  static synchronized List<String> lines(Context context, String name, int max) {
    List<String> out = new ArrayList<>();
    File file = new File(context.getFilesDir(), name);
    if (!file.exists()) return out;
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null && out.size() < max) if (!line.isEmpty()) out.add(line);
    } catch (Exception ignored) {}
    return out;
  }

  private static int count(Context context, String name) {
    File file = new File(context.getFilesDir(), name);
    if (!file.exists()) return 0;
    int count = 0;
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) if (!line.isEmpty()) count++;
    } catch (Exception ignored) {}
    return count;
  }

  /**
   * This skips the first n non-empty lines and rewrites the rest to a temporary file, then renames
   * it over the original. A missing or unreadable file is left as is.
   */
  static synchronized void drop(Context context, String name, int n) {
    if (n <= 0) return;
    File file = new File(context.getFilesDir(), name);
    File tmp = new File(context.getFilesDir(), name + ".tmp");
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
         FileOutputStream out = new FileOutputStream(tmp)) {
      String line;
      int skip = 0;
      while ((line = reader.readLine()) != null) {
        if (line.isEmpty()) continue;
        if (skip++ < n) continue;
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
      }
    } catch (Exception ignored) { return; }
    tmp.renameTo(file);
  }
}
