package com.torritix.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

/** The W2DNative object the page talks to, and the page-side scripts. */
final class Bridge implements WebViewCompat.WebMessageListener {

    interface Callback { void onCall(String action, String payload, String callbackId); }

    private final Callback callback;

    Bridge(Callback callback) { this.callback = callback; }

    /** Called by W2D.call on the page; the answer comes back through W2D._resolve(callbackId, value). */
    @JavascriptInterface
    public void post(String action, String payload, String callbackId) {
        callback.onCall(action, payload, callbackId);
    }

    /** The same call as a message, where the WebView lets W2DNative only into our own origins' frames. */
    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                              JavaScriptReplyProxy replyProxy) {
        try {
            JSONArray a = new JSONArray(message.getData());
            post(a.getString(0), a.getString(1), a.getString(2));
        } catch (Exception ignored) {}
    }

    /** Defines window.W2D once; evaluated again after every page load. */
    static String js(Context c) {
        return "(function(){if(window.W2D)return;var n=0,waiting={};window.W2D={"
            + "call:function(action,args){return new Promise(function(resolve){var id='w'+(++n);"
            + "waiting[id]=resolve;var a=JSON.stringify(args||{});"
            + "if(W2DNative.post)W2DNative.post(action,a,id);else W2DNative.postMessage(JSON.stringify([action,a,id]));});},"
            + "_resolve:function(id,value){var f=waiting[id];delete waiting[id];if(f)f(value);},"
            + "_event:function(name,detail){window.dispatchEvent(new CustomEvent(name,{detail:detail}));}};})();";
    }

    /** Reports a playing video for auto picture-in-picture, when pip is on. */
    static String extras(Context c) {
        if (!Config.bool(c, "pip")) return "";
        return "(function(){if(window.__w2dVideo)return;window.__w2dVideo=1;function report(e){var v=e.target;"
            + "if(!v||v.tagName!=='VIDEO')return;W2D.call('video.state',{playing:!v.paused&&!v.ended,"
            + "w:v.videoWidth,h:v.videoHeight});}['play','pause','ended'].forEach(function(t){"
            + "document.addEventListener(t,report,true);});})();";
    }

    /** A page's /__w2d/<name>: the bridge script for a script name, null for anything else. */
    static WebResourceResponse asset(Context c, String name) {
        if (!name.endsWith(".js")) return null;
        return new WebResourceResponse("application/javascript", "utf-8",
                new ByteArrayInputStream(js(c).getBytes(StandardCharsets.UTF_8)));
    }
}
