/*
 * Hosts a web workspace that is served from packaged assets inside a WebView, and connects it to
 * native Android features through a two-way message bridge. The page sends JSON messages with an
 * action and a value to the listener set up in create; the activity answers by running JavaScript
 * through event. That bridge drives app launching and clipboard handoff, speech recognition and
 * text-to-speech, transcript export, floating panels, and a Picture-in-Picture meeting window. A
 * watchdog, a renderer-gone handler and a recovery bar reload or rescue a page that never reports
 * ready. Boolean flags set by lifecycle callbacks gate actions that need the activity in the
 * foreground.
 */
package com.nexus.station;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Rational;
import android.view.Gravity;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Every callback, handler and bridge message runs on the main thread, so the plain fields below
 * are shared without locking.
 */
public final class MainActivity extends Activity {
    /**
     * Origin served by WebViewAssetLoader; page loads, permission requests and bridge messages are
     * accepted only from it. The checks strip one trailing slash before comparing.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * fileCallback holds the one open page file-chooser callback and mediaRequest the one web
     * permission request waiting on a runtime dialog; both are nulled once answered. resumed is
     * true between onResume and onPause. watchdogReloads counts automatic reloads and is shared by the watchdog and the
     * renderer-gone handler.
     */
    private WebView web; private ValueCallback<Uri[]> fileCallback; private PermissionRequest mediaRequest; private boolean resumed, pipTransition, meetingReady, callMic, callCamera; private boolean pipReceiverRegistered, jsReady; private long loadStartedMs; private int watchdogReloads; private FrameLayout rootLayout;
    /**
     * Posts the delayed check that runs after a Picture-in-Picture request; onDestroy clears it.
     */
    private final Handler pipHandler = new Handler(Looper.getMainLooper());
    /**
     * Broadcast action with a random suffix, made fresh for each activity instance; the receiver
     * filter and every PiP action intent use this exact string, so only they match.
     */
    private final String pipControl = "com.nexus.station.PIP." + UUID.randomUUID();
    /**
     * Handles taps on PiP buttons, but only while in PiP and with a meeting marked ready. Codes
     * match pipAction: 1 toggles the mic and 2 the camera on the page, and 3 tells the page the
     * meeting closed, then ends the activity.
     */
    private final BroadcastReceiver pipReceiver = new BroadcastReceiver(){public void onReceive(Context context,Intent intent){if(!pipControl.equals(intent.getAction())||!isInPictureInPictureMode()||!meetingReady)return;int control=intent.getIntExtra("control",0);if(control==1){event("pipMic","");}else if(control==2){event("pipCamera","");}else if(control==3){event("meetingClose","");finish();}}};
    /**
     * Text sent to say before text-to-speech finishes starting; capped at 8 entries and emptied by
     * the init callback.
     */
    private final List<String> pendingSay = new ArrayList<>();

    private TextToSpeech tts; private boolean ttsReady;

    /**
     * A Throwable thrown anywhere in create is logged with CrashGuard, and the user is sent to
     * SafeModeActivity with fromCrash set. This activity then finishes even if that launch fails.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            create(b);
        } catch (Throwable error) {
            CrashGuard.log(this, error);
            try {
                startActivity(new Intent(this, SafeModeActivity.class).putExtra("fromCrash", true));
            } catch (Throwable ignored) {}
            finish();
        }
    }

    /**
     * CrashGuard.currentStage is set before each step, so its value names the last step reached if
     * a later call throws. The order matters: the receiver and layout come first, then the WebView
     * and its clients and bridge, and the page is loaded last, after the watchdog is armed.
     */
    private void create(Bundle b) {
        CrashGuard.currentStage = "main-oncreate";
        if (b != null) watchdogReloads = b.getInt("watchdogReloads");
        IntentFilter filter=new IntentFilter(pipControl);
        // From API 33 the receiver must declare that it is not exported; the flag lets onDestroy
        // skip unregistering if create failed before this point.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){registerReceiver(pipReceiver,filter,Context.RECEIVER_NOT_EXPORTED);}else{registerReceiver(pipReceiver,filter);} pipReceiverRegistered=true;
        CrashGuard.currentStage = "main-layout";
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.rgb(13, 20, 29));
        // On API 30 and up the root is padded by the system bar, cutout and IME insets together,
        // so the page stays clear of the keyboard. Older versions fall back to fitsSystemWindows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            rootLayout.setOnApplyWindowInsetsListener((view, insets)->{Insets margin=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime());view.setPadding(margin.left,margin.top,margin.right,margin.bottom);return insets;});
        else rootLayout.setFitsSystemWindows(true);
        CrashGuard.currentStage = "main-webview-create";
        // The WebView fills the padded root.
        web = new WebView(this); rootLayout.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); setContentView(rootLayout);
        CrashGuard.currentStage = "main-asset-loader";
        // Maps the /assets/ path of the asset origin to files packaged in the APK.
        final WebViewAssetLoader loader = new WebViewAssetLoader.Builder().addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
        web.setWebViewClient(new WebViewClient(){
            // Heal: report a main-frame load failure and offer the recovery bar.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the bar; a failed image or script inside the page
                // is ignored here.
                if (request.isForMainFrame()) {
                    CrashGuard.currentStage = "main-page-error";
                    showRecoveryBar();
                    event("notice", "Workspace page failed to load (" + error.getDescription()
                            + "). Use Retry or Safe Mode above.");
                }
            }
            // Heal: a dead renderer gets one reload; after that the recovery bar is shown.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                CrashGuard.currentStage = "main-renderer-gone";
                // A WebView whose renderer is gone cannot load again, so it is taken out and
                // destroyed; the reload recreates the activity, which builds a new one and keeps
                // watchdogReloads through onSaveInstanceState.
                rootLayout.removeView(view); view.destroy(); web = null;
                // Shares watchdogReloads with the watchdog. If the watchdog has already reloaded
                // once, a renderer crash goes straight to the recovery bar.
                if (watchdogReloads < 1) {
                    watchdogReloads++;
                    jsReady = false;
                    loadStartedMs = System.currentTimeMillis();
                    watchdogHandler.postDelayed(watchdogTick, 6500);
                    recreate();
                } else {
                    showRecoveryBar();
                }
                // Returning true tells WebView the crash was handled, so the app process is not
                // killed along with the renderer.
                return true;
            }
            // Runs after every finished load, including watchdog and Retry reloads, so the page
            // always gets fresh seat, log and editor state plus any pending recovered notice.
            @Override public void onPageFinished(WebView view,String url){ CrashGuard.currentStage = "main-page-finished";
                event("seatConfig",SeatConfig.toJson(MainActivity.this));
                String notice=Heal.takeRecoveredNotice(MainActivity.this);
                if(!notice.isEmpty())event("notice",notice);
                event("contextLog",ContextLog.read(MainActivity.this));
                event("editorState",EditorBridge.stateJson(MainActivity.this));
            }
            // Every request goes through the asset loader; it returns null for paths it does not
            // handle, and WebView then loads those normally.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){return loader.shouldInterceptRequest(request.getUrl());}
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
                // Subframe navigations are left alone. A main-frame navigation stays in the
                // WebView only on the asset origin; any other URL is handed to external and
                // blocked here.
                if(!request.isForMainFrame()) return false; String url=request.getUrl().toString();
                if(url.startsWith(ORIGIN+"/")) return false; external(url); return true;
            }
        });
        WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(true); s.setMediaPlaybackRequiresUserGesture(false);
        web.setWebChromeClient(new WebChromeClient(){
            @Override public void onPermissionRequest(PermissionRequest request){
                // Any request from another origin is denied, and so is any request while another
                // is still waiting for the runtime dialog.
                if(!ORIGIN.equals(request.getOrigin().toString().replaceFirst("/$","")) || mediaRequest!=null){request.deny();return;}
                ArrayList<String> missing=new ArrayList<>();
                for(String resource:request.getResources()){
                    String permission=null;
                    if(PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) permission=Manifest.permission.CAMERA;
                    else if(PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) permission=Manifest.permission.RECORD_AUDIO;
                    // One resource other than camera or microphone denies the whole request.
                    if(permission==null){request.deny();return;}
                    if(checkSelfPermission(permission)!=PackageManager.PERMISSION_GRANTED) missing.add(permission);
                }
                // Grants at once when every mapped permission is already held. While in PiP or
                // entering it, no runtime dialog is requested and the page gets a denial.
                // Otherwise the request is parked in mediaRequest until code 40 returns in
                // onRequestPermissionsResult.
                if(missing.isEmpty()) request.grant(request.getResources());
                else if(isInPictureInPictureMode() || pipTransition){request.deny();}
                else{mediaRequest=request;requestPermissions(missing.toArray(new String[0]),40);}
            }
            // Drops the parked request only if it is the one being cancelled.
            @Override public void onPermissionRequestCanceled(PermissionRequest request){if(mediaRequest==request)mediaRequest=null;}
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p){
                // Any chooser still waiting gets null before being replaced, so the earlier page
                // call is not left hanging.
                if(fileCallback!=null)fileCallback.onReceiveValue(null); fileCallback=cb;
                Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                // Code 41 is answered in onActivityResult. If no document picker exists, the page
                // gets null at once. Returning true in every case tells WebView the chooser is
                // being handled.
                try{startActivityForResult(i,41);}catch(Exception e){fileCallback=null;cb.onReceiveValue(null);} return true;
            }
        });
        // Page-to-native bridge, accepted only from the main frame of the asset origin.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            WebViewCompat.addWebMessageListener(web, "NexusNative", Collections.singleton(ORIGIN),
                    (view, message, src, mainFrame, reply) -> {
                        // Only main-frame messages from the exact asset origin are acted on; the
                        // allowed-origin set passed above already limits delivery, and this check
                        // repeats it.
                        if (!mainFrame || !ORIGIN.equals(src.toString().replaceFirst("/$", ""))) return;
                        try {
                            // Each message is a JSON object with string fields action and value; a
                            // missing field reads as empty. Any exception from parsing, a bad
                            // number or a failing action ends in the generic notice below.
                            JSONObject json = new JSONObject(message.getData());
                            String action = json.optString("action"), value = json.optString("value");
                            switch (action) {
                                // A page that reports ready no longer needs the recovery bar.
                                case "ready":jsReady=true;CrashGuard.currentStage = "main-js-ready";{android.view.View bar=rootLayout.findViewWithTag("recoveryBar");if(bar!=null)rootLayout.removeView(bar);}break;
                                case "jsError":event("notice","Workspace script error: "+value);break;
                                case "safeMode":startActivity(new Intent(this,SafeModeActivity.class));break;
                                // value must be exactly two characters, mic then camera, with '1'
                                // meaning on. For example "10" gives meetingReady true, mic on and
                                // camera off. Any other length clears all three. While in PiP a
                                // ready meeting refreshes the buttons, and an ended one closes the
                                // activity.
                                case "meetingState":meetingReady=value.length()==2;callMic=meetingReady&&value.charAt(0)=='1';callCamera=meetingReady&&value.charAt(1)=='1';if(isInPictureInPictureMode()){if(meetingReady)updatePip();else finish();}break;
                                case "meetingFloat":enterMeetingPip();break;
                                case "meetingJoined":stopService(new Intent(this, FloatingPanelsService.class)); break;
                                case "floatStart":startFloating(null);break;
                                case "floatStop":stopService(new Intent(this, FloatingPanelsService.class)); event("notice","Floating panels stopped."); break;
                                // value is itself JSON holding matter, a string, and chorus, a
                                // boolean; the service intent carries them under the LINEUP_START
                                // action.
                                case "lineupStart": JSONObject lineup=new JSONObject(value); startFloating(new Intent(this, FloatingPanelsService.class).setAction("com.nexus.station.LINEUP_START").putExtra("matter", lineup.optString("matter","")).putExtra("chorus", lineup.optBoolean("chorus",false)));break;
                                // A future upgrade, only described: it is not built and never simulated.
                                case "autopilotInfo": new AlertDialog.Builder(this).setTitle("Autopilot (accessibility) — Phase 2")
                                    .setMessage("Upgrade needed, Phase 2. A future AccessibilityService could tap paste/send/copy inside conductor apps for you. It is not built yet and is never simulated: today those taps are yours, and Nexus only copies the prompt, opens the app, and reads back what you copy. Accessibility autopilot also needs its own permission grant and careful per-app testing before it can be trusted.")
                                    .setPositiveButton("Got it", null).show();break;
                                // Each remaining case hands value to a helper below; pickApp and
                                // pasteReply parse it as a zero-based seat number.
                                case "apps":apps();break;
                                case "browser":external(value);break;
                                case "listen":listen(value);break;
                                case "stop":stopSpeech();break;
                                case "seatConfig": SeatConfig.saveAll(this, value); break;
                                case "pickApp": pickApp(Integer.parseInt(value)); break;
                                case "launchApp": launchConductor(new JSONObject(value)); break;
                                case "pasteReply": pasteReply(Integer.parseInt(value)); break;
                                // value is the speaker, a newline, then the text, and needs a
                                // non-empty speaker. A speaker starting with "You" records the
                                // matter. A speaker ending in " (app)" has those 6 characters
                                // removed and gets mode app; for example "Ada (app)" becomes
                                // "Ada". Any other speaker takes the mode of the seat whose name
                                // matches, the last match winning, or empty if none matches.
                                case "log": { int at = value.indexOf("\n"); if (at > 0) { String who = value.substring(0, at); String body = value.substring(at + 1); ContextLog.append(this, who, body); if (who.startsWith("You")) { EditorBridge.recordMatter(this, body); } else { String mode = ""; if (who.endsWith(" (app)")) { mode = "app"; who = who.substring(0, who.length() - 6).trim(); } else { for (SeatConfig sc : SeatConfig.load(this)) if (sc.name.equals(who)) mode = sc.mode; } EditorBridge.recordReply(this, who, mode, body); } } break; }
                                case "pickEditor": pickEditor(); break;
                                case "editorSettings": { JSONObject toggles=new JSONObject(value); EditorBridge.saveToggles(this, toggles.optBoolean("openAtEnd", false), toggles.optBoolean("sendEach", false)); break; }
                                case "sendLastReply": event("notice", EditorBridge.hasLastReply(this) ? EditorBridge.send(this, "Nexus reply", EditorBridge.lastReplyText(this)) : "No reply recorded yet."); break;
                                case "sendTranscript": event("notice", EditorBridge.hasTranscript(this) ? EditorBridge.send(this, "Nexus transcript", EditorBridge.transcriptText(this)) : "Transcript is empty — run a lineup or a turn first."); break;
                                case "copyTranscript": if (EditorBridge.hasTranscript(this)) { EditorBridge.copy(this, "Nexus transcript", EditorBridge.transcriptText(this)); event("notice", "Transcript copied. Paste it in your editor."); } else event("notice", "Transcript is empty — run a lineup or a turn first."); break;
                                case "saveTranscript": saveTranscript(false); break;
                                case "appendTranscript": saveTranscript(true); break;
                                case "clearLog": ContextLog.clear(this); break;
                                case "exportLog": exportLog(); break;
                                case "selfCheck": selfCheck(); break;
                                case "say": say(value); break;
                                case "quiet": if (tts != null) tts.stop(); break;
                            }
                        } catch (Exception ex) {
                            event("notice", "Android action could not be completed.");
                        }
                    });
        CrashGuard.currentStage = "main-tts";
        // On success the queued text is spoken in order and the queue is emptied. On failure it is
        // dropped, since say will keep queueing only until the 8-entry cap.
        tts=new TextToSpeech(this,status->{ttsReady=status==TextToSpeech.SUCCESS;if(ttsReady){for(String pending:pendingSay)tts.speak(pending,TextToSpeech.QUEUE_ADD,null,"seat-"+System.nanoTime());pendingSay.clear();}else pendingSay.clear();});
        CrashGuard.currentStage = "main-load-url";
        // The watchdog is armed just before the first load; each reload path re-arms it the same
        // way, with a fresh start time and the same 6500 ms delay.
        loadStartedMs = System.currentTimeMillis();
        watchdogHandler.postDelayed(watchdogTick, 6500);
        web.loadUrl(ORIGIN + "/assets/index.html");
    }

    /**
     * Text is cut to its first 3500 characters. Before the engine is ready at most 8 items wait; a
     * ninth is dropped silently. Each utterance gets a nanoTime-based id so queued items stay
     * distinct.
     */
    private void say(String text){String clean=text.substring(0,Math.min(text.length(),3500));if(ttsReady&&tts!=null)tts.speak(clean,TextToSpeech.QUEUE_ADD,null,"seat-"+System.nanoTime());else if(pendingSay.size()<8)pendingSay.add(clean);}
    /**
     * Lists launcher activities, leaving out this app and sorting by label. The dialog index
     * therefore maps directly into the same list.
     */
    private void pickApp(int seat) {
        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> all = pm.queryIntentActivities(launcher, 0);
        all.removeIf((ResolveInfo ri) -> ri.activityInfo.packageName.equals(getPackageName()));
        all.sort(new ResolveInfo.DisplayNameComparator(pm));
        CharSequence[] labels = new CharSequence[all.size()];
        for (int i = 0; i < all.size(); i++) labels[i] = all.get(i).loadLabel(pm);
        new AlertDialog.Builder(this).setTitle("Pick conductor app for seat " + (seat + 1))
                .setItems(labels, (d, which) -> {
                    // Saves the choice for the seat, then echoes seat, package and label to the
                    // page as appPicked.
                    ResolveInfo ri = all.get(which);
                    String app = String.valueOf(ri.loadLabel(pm));
                    SeatConfig.saveApp(this, seat, ri.activityInfo.packageName, app);
                    try { JSONObject o = new JSONObject(); o.put("seat", seat);
                        o.put("appPackage", ri.activityInfo.packageName); o.put("appLabel", app);
                        event("appPicked", o.toString()); } catch (Exception ignored) {}
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * A seat missing from the JSON defaults to 0; an index outside the loaded seats throws and
     * ends in the bridge's generic notice.
     */
    private void launchConductor(JSONObject o) {
        int seat = o.optInt("seat", 0); String prompt = o.optString("prompt", "");
        SeatConfig sc = SeatConfig.load(this)[seat];
        if (!sc.isAppReady()) { event("notice", "Pick this seat's conductor app first (Manage panes)."); return; }
        ClipboardManager cm = getSystemService(ClipboardManager.class);
        // The prompt is placed on the clipboard before the other app opens, so the user can paste
        // it there.
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Nexus prompt", prompt));
        Intent launch = getPackageManager().getLaunchIntentForPackage(sc.appPackage);
        if (launch == null) { event("notice", sc.appLabel + " could not be opened (uninstalled?)."); return; }
        try {
            // The first try asks for a split-screen launch next to this activity. If that throws,
            // the plain intent is tried, and only a second failure reports an error.
            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT));
        } catch (RuntimeException e) {
            try {
                // Retry with the plain launch intent.
                startActivity(launch);
            } catch (RuntimeException e2) {
                event("notice", "Android could not launch " + sc.appLabel + ".");
                return;
            }
        }
        event("notice", "Prompt copied. Paste it in " + sc.appLabel
                + ", copy the reply, then tap Paste reply on the seat.");
    }

    /**
     * Reads the first clipboard item as text and trims it. A missing service, an empty clipboard
     * or a null result sends an empty string. The reply goes to the page as appReply with the seat
     * number.
     */
    private void pasteReply(int seat) {
        ClipboardManager cm = getSystemService(ClipboardManager.class);
        CharSequence cs = null;
        if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0)
            cs = cm.getPrimaryClip().getItemAt(0).coerceToText(this);
        String text = cs == null ? "" : cs.toString().trim();
        try {
            JSONObject o = new JSONObject(); o.put("seat", seat); o.put("text", text);
            event("appReply", o.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Sends the transcript through EditorBridge.send and shows whatever notice text it returns.
     */
    private void exportLog() {   // sends the transcript through the editor route
        if (!EditorBridge.hasTranscript(this)) { event("notice", "Shared context log is empty."); return; }
        event("notice", EditorBridge.send(this, "Nexus transcript", EditorBridge.transcriptText(this)));
    }

    // Editor route: the user may pin one editor app; the first entry keeps the system
    // share sheet. Completing the save or paste inside that editor is the user's tap.
    private void pickEditor() {
        // Builds the same launcher list as pickApp, but shifted by one, because entry 0 is the
        // share-sheet choice.
        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(launcher, 0);
        apps.removeIf((ResolveInfo ri) -> ri.activityInfo.packageName.equals(getPackageName()));
        apps.sort(new ResolveInfo.DisplayNameComparator(pm));
        CharSequence[] labels = new CharSequence[apps.size() + 1];
        labels[0] = "System share sheet (default — pick each time)";
        for (int i = 0; i < apps.size(); i++) labels[i + 1] = apps.get(i).loadLabel(pm);
        new AlertDialog.Builder(this).setTitle("Pick my text editor")
                .setItems(labels, (d, which) -> {
                    // Choosing the share sheet stores an empty package and label; a picked app
                    // stores its own package and label. The page then gets the new editor state.
                    if (which == 0) EditorBridge.saveEditor(this, "", "");
                    else { ResolveInfo ri = apps.get(which - 1);
                        EditorBridge.saveEditor(this, ri.activityInfo.packageName, String.valueOf(ri.loadLabel(pm))); }
                    event("editorState", EditorBridge.stateJson(this));
                    event("notice", which == 0
                            ? "Editor route: system share sheet." : "Editor set to " + EditorBridge.editorLabel(this)
                            + ". Replies will be sent there; save/paste there is your tap.");
                }).setNegativeButton("Cancel", null).show();
    }

    // Save creates a new file; append opens a file the user picks and keeps write
    // permission on it.
    private boolean appendMode;
    /**
     * Code 44 creates a new file named by TranscriptFormat from the current time; code 45 opens an
     * existing text file and asks for persistable read and write access. Both return through
     * onActivityResult into writeTranscript.
     */
    private void saveTranscript(boolean append) {
        if (!EditorBridge.hasTranscript(this)) { event("notice","Transcript is empty — run a lineup or a turn first."); return; }
        appendMode = append;
        Intent intent = append ?
            new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) :
            new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain").putExtra(Intent.EXTRA_TITLE, TranscriptFormat.fileName(System.currentTimeMillis()));
        try { startActivityForResult(intent, append ? 45 : 44); }
        catch(Exception e){ event("notice","No file picker available on this device."); }
    }

    /**
     * When appending, the persistable grant is taken first; if it is refused, the write is still
     * tried with the temporary grant.
     */
    private void writeTranscript(Uri uri, boolean append) {
        try {
            if (append) { try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); } catch (SecurityException ignored) {} }
            String text = EditorBridge.transcriptText(this);
            // "wt" truncates; "wa" appends at the end of the file.
            try (java.io.OutputStream out = getContentResolver().openOutputStream(uri, append ? "wa" : "wt")) {
                if (out == null) throw new java.io.IOException("no stream");
                // Appends start with a blank-line separator stamped with the current time, so each
                // added block is marked in the file.
                if (append) out.write(("\n\n--- appended " + TranscriptFormat.stamp(System.currentTimeMillis()) + " ---\n").getBytes("UTF-8"));
                out.write(text.getBytes("UTF-8"));
            }
            event("notice", append ? "Transcript appended to the file you picked." : "Transcript saved to the file you picked.");
        } catch (Exception e) {
            // Any failure, including a null stream, reports the exception message, or its class
            // text when the message is null.
            event("notice", "Could not write that file (" + (e.getMessage() == null ? e.toString() : e.getMessage()) + "). Copy transcript still works — paste it in your editor.");
        }
    }

    /**
     * Builds one line per check, each starting with PASS or FLAG, and sends the text to the page
     * as selfCheck with the final newline trimmed.
     */
    private void selfCheck() {
        StringBuilder s = new StringBuilder();
        s.append(Settings.canDrawOverlays(this) ? "PASS" : "FLAG").append(" Appear on top (overlay) permission\n");
        s.append(checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ? "PASS" : "FLAG").append(" Microphone permission\n");
        s.append(getSystemService(NotificationManager.class).areNotificationsEnabled() ? "PASS" : "FLAG").append(" Notifications enabled\n");
        s.append(SpeechRecognizer.isRecognitionAvailable(this) ? "PASS" : "FLAG").append(" Speech recognition service present\n");
        s.append(ttsReady ? "PASS" : "FLAG").append(" Text-to-speech ready\n");
        SeatConfig[] seats = SeatConfig.load(this);
        // Checks seats 0 to 3. A seat passes in demo mode or when its live or app setup is ready,
        // and a short suffix explains a flagged live or app seat.
        for (int i = 0; i < 4; i++) {
            SeatConfig sc = seats[i];
            boolean ok = "demo".equals(sc.mode) || sc.isLiveReady() || sc.isAppReady();
            s.append(ok ? "PASS" : "FLAG").append(" Seat ").append(i + 1)
             .append(" ").append(sc.name).append(" ").append(sc.modeLabel());
            if ("live".equals(sc.mode) && !sc.isLiveReady()) s.append(" — endpoint not set");
            if ("app".equals(sc.mode) && !sc.isAppReady()) s.append(" — app not picked");
            if ("app".equals(sc.mode) && sc.isAppReady()) s.append(" — ").append(sc.appLabel);
            s.append("\n");
        }
        String editor = EditorBridge.editorLabel(this);
        // The editor line always reads PASS; it only reports the route and the two toggles.
        s.append("PASS Editor route: ").append(editor.isEmpty() ? "system share sheet (default)" : editor)
                .append(EditorBridge.openAtLineupEnd(this) ? " · open at lineup end ON" : "")
                .append(EditorBridge.sendEachReply(this) ? " · send each reply ON" : "").append("\n");
        event("selfCheck", s.toString().trim());
    }

    /**
     * Runs only while resumed, and checks in order: overlay permission, then runtime mic and
     * notification permissions, then enabled notifications. Missing overlay access opens its
     * settings page, and missing runtime permissions trigger code 43. Both paths return, so the
     * user must tap start again.
     */
    private void startFloating(Intent lineup) {
        if (!resumed) return;
        if (!Settings.canDrawOverlays(this)) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
                event("notice","Enable Appear on top for Nexus Floating, return, and tap Start panels again.");
            } catch (Exception error) {
                event("notice","Enable Appear on top for Nexus Floating in Android Settings.");
            }
            return;
        }
        ArrayList<String> needed=new ArrayList<>();
        if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)needed.add(Manifest.permission.RECORD_AUDIO);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)needed.add(Manifest.permission.POST_NOTIFICATIONS);
        if(!needed.isEmpty()){requestPermissions(needed.toArray(new String[0]),43);return;}
        if(!getSystemService(NotificationManager.class).areNotificationsEnabled()){event("notice","Enable Nexus Floating notifications in Android Settings first.");return;}
        try {
            // Listening and speech stop before the panels start, so this screen is not using the
            // mic or speaker when the service takes over.
            stopSpeech();
            if (tts != null) tts.stop();
            // A lineup passes its own service intent with the lineup action; otherwise a plain
            // intent starts the panels.
            startForegroundService(lineup != null ? lineup
                    : new Intent(this, FloatingPanelsService.class));
            event("notice", lineup != null
                    ? "Lineup started. Follow the floating panels: Next, Skip, End live there."
                    : "Floating panels requested. Use Stop panels or the notification to close them.");
        } catch (RuntimeException error) { event("notice","Could not start floating panels from this screen."); }
    }

    /**
     * Request code 400 plus the control number keeps the three PendingIntents separate, because
     * PendingIntent matching ignores extras. FLAG_UPDATE_CURRENT refreshes the extras on an
     * existing one, and setPackage keeps the broadcast inside this app.
     */
    private RemoteAction pipAction(int code,int icon,String label){
        Intent intent=new Intent(pipControl).setPackage(getPackageName()).putExtra("control",code);
        PendingIntent pending=PendingIntent.getBroadcast(this,400+code,intent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        return new RemoteAction(Icon.createWithResource(this,icon),label,label,pending);
    }
    private PictureInPictureParams pipParams(){
        // Button labels follow the current call state; for example, callMic true gives "Mute
        // microphone" and callCamera false gives "Turn camera on".
        PictureInPictureParams.Builder builder=new PictureInPictureParams.Builder().setAspectRatio(new Rational(16,9));
        builder.setActions(Arrays.asList(
                pipAction(1,android.R.drawable.ic_btn_speak_now,callMic?"Mute microphone":"Unmute microphone"),
                pipAction(2,android.R.drawable.ic_menu_camera,callCamera?"Turn camera off":"Turn camera on"),
                pipAction(3,android.R.drawable.ic_menu_close_clear_cancel,"Hang up")));
        return builder.build();
    }
    /**
     * Refreshes the PiP buttons; a failure is ignored so the meeting window stays open.
     */
    private void updatePip(){try{setPictureInPictureParams(pipParams());}catch(RuntimeException ignored){}}
    /**
     * Needs a ready meeting, a resumed activity, no parked permission request and no PiP request
     * already under way. pipTransition blocks repeat requests until PiP mode changes or the 1400
     * ms check clears it.
     */
    private void enterMeetingPip(){
        if(!meetingReady||!resumed||mediaRequest!=null||pipTransition)return;
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)){
            event("pipFailed","Picture-in-Picture is unavailable on this device.");return;}
        pipTransition=true;
        // A true result is not treated as success. If PiP mode has still not begun 1400 ms later,
        // the page gets pipFailed. A false result or an exception falls through to the settings
        // hint below.
        try{if(enterPictureInPictureMode(pipParams())){pipHandler.postDelayed(()->{
                if(pipTransition&&!isInPictureInPictureMode()){pipTransition=false;event("pipFailed","Could not open the floating window. Check the Picture-in-picture setting.");}},1400);return;}}catch(RuntimeException ignored){}
        pipTransition=false;event("pipFailed","Allow Picture-in-picture for Nexus Floating in Android Settings.");
    }
    @Override public void onPictureInPictureModeChanged(boolean active,android.content.res.Configuration config){
        // Any real mode change ends the transition. The page is told "1" or "0", and entering PiP
        // refreshes the buttons.
        super.onPictureInPictureModeChanged(active,config);pipTransition=false;event("pipMode",active?"1":"0");
        if(active)updatePip();}
    /**
     * Every stop marks the meeting not ready and tells the page it closed, so PiP buttons stop
     * working once the window is gone.
     */
    @Override protected void onStop(){pipTransition=false;meetingReady=false;event("meetingClose","Meeting ended when the window closed.");super.onStop();}

    @Override protected void onResume(){super.onResume();resumed=true;}
    @Override protected void onSaveInstanceState(Bundle out){super.onSaveInstanceState(out);out.putInt("watchdogReloads",watchdogReloads);}
    /**
     * Only https URLs with a host are opened; any other scheme or malformed value is ignored
     * without a notice.
     */
    private void external(String raw){ Uri uri=Uri.parse(raw); if(!"https".equals(uri.getScheme())||uri.getHost()==null) return; try{ startActivity(new Intent(Intent.ACTION_VIEW,uri).addCategory(Intent.CATEGORY_BROWSABLE)); }catch(Exception e){ event("notice","No app can open this link."); } }

    /**
     * Uses the same filtered, label-sorted launcher list as pickApp, and starts the chosen
     * activity in a new task next to this one.
     */
    private void apps(){ PackageManager pm=getPackageManager(); Intent launcher=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER); List<ResolveInfo> apps=pm.queryIntentActivities(launcher,0); apps.removeIf((ResolveInfo a)->a.activityInfo.packageName.equals(getPackageName())); apps.sort(new ResolveInfo.DisplayNameComparator(pm));
        CharSequence[] labels=new CharSequence[apps.size()]; for(int i=0;i<apps.size();i++) labels[i]=apps.get(i).loadLabel(pm);
        new AlertDialog.Builder(this).setTitle("Open app in Android").setItems(labels,(d,which)->{ ResolveInfo app=apps.get(which); Intent start=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app.activityInfo.packageName,app.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT); try{startActivity(start);}catch(Exception e){event("notice","Android could not launch that app.");} }).setNegativeButton("Cancel",null).show(); }

    /**
     * recognizer is non-null only during a listening session. speechLang holds the language while
     * the mic permission dialog is open.
     */
    private SpeechRecognizer recognizer; private String speechLang;
    private final Handler speechHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs 16000 ms after listening starts. It ends the session only if one is still active, since
     * stopSpeech removes it in the normal case.
     */
    private final Runnable speechTimeout = () -> { if (recognizer != null) { stopSpeech(); event("speechError","Listening timed out."); } };
    private void listen(String lang){
        // Only one session runs at a time; a second listen call during a session does nothing.
        if(recognizer!=null) return; if(!SpeechRecognizer.isRecognitionAvailable(this)){event("speechError","No speech recognition service installed.");return;}
        // Without the mic, the language is saved and code 42 is requested;
        // onRequestPermissionsResult calls listen again with it if granted.
        if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){speechLang=lang;requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},42);return;}
        recognizer=SpeechRecognizer.createSpeechRecognizer(this);
        // A no-match or speech-timeout error is shown as no speech; other errors include the
        // numeric code. A final result or an error ends the session before the page is told.
        recognizer.setRecognitionListener(new RecognitionListener(){ public void onReadyForSpeech(Bundle b){event("speechReady","");} public void onBeginningOfSpeech(){} public void onRmsChanged(float rms){} public void onBufferReceived(byte[] b){} public void onEndOfSpeech(){} public void onError(int error){stopSpeech();event("speechError",error==SpeechRecognizer.ERROR_NO_MATCH||error==SpeechRecognizer.ERROR_SPEECH_TIMEOUT?"No speech detected.":"Speech service error ("+error+").");} public void onResults(Bundle r){stopSpeech();emit(r,"speechFinal");} public void onPartialResults(Bundle r){emit(r,"speechPartial");} public void onEvent(int t,Bundle p){}
            // Sends only the first hypothesis, or an empty string when there is none.
            private void emit(Bundle r,String type){ArrayList<String> all=r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);event(type,all==null||all.isEmpty()?"":all.get(0));}});
        Intent intent=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM).putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,true);
        // An empty language leaves the recognizer on its default. Partial results are on, so the
        // page receives speechPartial events before speechFinal.
        if(!lang.isEmpty())intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,lang); speechHandler.postDelayed(speechTimeout,16000); recognizer.startListening(intent);
    }
    /**
     * The field is cleared before cancel and destroy, so the timeout or a later callback sees no
     * active session. Clearing speechLang also drops any listen still waiting on the permission
     * dialog.
     */
    private void stopSpeech(){speechHandler.removeCallbacks(speechTimeout);speechLang=null;if(recognizer!=null){SpeechRecognizer r=recognizer;recognizer=null;r.cancel();r.destroy();}}
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] results){
        super.onRequestPermissionsResult(requestCode,permissions,results);
        // Permission is counted as granted only when the results are non-empty and every entry is
        // granted; an empty result array counts as a denial.
        boolean ok=results.length>0;for(int result:results)ok&=result==PackageManager.PERMISSION_GRANTED;
        // Code 40 settles the parked web media request; code 43 only reports back, since
        // startFloating must be tapped again; code 42 resumes a waiting listen.
        if(requestCode==40&&mediaRequest!=null){PermissionRequest r=mediaRequest;mediaRequest=null;if(ok)r.grant(r.getResources());else r.deny();}
        if(requestCode==43){event("notice",ok?"Permissions granted. Tap Start panels again.":"Microphone and notification permissions are required for floating voice panels.");}
        if(requestCode==42&&speechLang!=null){String lang=speechLang;speechLang=null;if(ok)listen(lang);else event("speechError","Microphone permission denied.");}}

    // Heal: HealLogic decides whether a page that has not reported ready gets reloaded
    // or the recovery bar is shown.
    private final Handler watchdogHandler = new Handler(Looper.getMainLooper());
    /**
     * The tick is posted 6500 ms after a load starts, and the limit given to HealLogic is 6000 ms,
     * so waited normally arrives just above it. HealLogic chooses the action from readiness, the
     * reload count and that time.
     */
    private final Runnable watchdogTick = new Runnable() {
        @Override public void run() {
            long waited = System.currentTimeMillis() - loadStartedMs;
            HealLogic.WatchdogAction action = HealLogic.watchdog(jsReady, watchdogReloads, waited, 6000L);
            // A reload bumps the shared counter, restarts the clock and re-posts this tick. Any
            // other action schedules nothing further.
            if (action == HealLogic.WatchdogAction.RELOAD) {
                watchdogReloads++;
                loadStartedMs = System.currentTimeMillis();
                event("notice", "Workspace did not answer — reloading once.");
                if (web != null) web.reload();
                watchdogHandler.postDelayed(this, 6500);
            } else if (action == HealLogic.WatchdogAction.RECOVERY_BAR) {
                showRecoveryBar();
            }
        }
    };

    // Heal: a visible, tappable recovery bar that works even when the page never answers.
    private void showRecoveryBar() {
        // The tag check keeps repeated failures from stacking more bars; the bar is also skipped
        // if the root layout was never built.
        if (rootLayout == null || rootLayout.findViewWithTag("recoveryBar") != null) return;
        LinearLayout bar = new LinearLayout(this);
        bar.setTag("recoveryBar");
        bar.setBackgroundColor(Color.rgb(255, 248, 230));
        bar.setPadding(24, 24, 24, 24);
        TextView text = new TextView(this);
        text.setText("Workspace did not start. ");
        text.setTextColor(Color.rgb(22, 32, 43));
        text.setTextSize(16);
        bar.addView(text);
        Button retry = new Button(this);
        retry.setText("Retry");
        retry.setAllCaps(false);
        // Retry resets the reload count to 0, so the watchdog may again reload once automatically
        // before showing the recovery path.
        retry.setOnClickListener(v -> {
            jsReady = false;
            watchdogReloads = 0;
            loadStartedMs = System.currentTimeMillis();
            watchdogHandler.postDelayed(watchdogTick, 6500);
            // Without a WebView, left by a dead renderer, the activity is recreated with a new one.
            if (web != null) web.loadUrl(ORIGIN + "/assets/index.html"); else recreate();
        });
        bar.addView(retry);
        Button safe = new Button(this);
        safe.setText("Safe Mode");
        safe.setAllCaps(false);
        safe.setOnClickListener(v -> startActivity(new Intent(this, SafeModeActivity.class)));
        bar.addView(safe);
        // Full width with wrap-content height, pinned to the top over the WebView.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;
        rootLayout.addView(bar, lp);
    }

    /**
     * Code 41 returns the picked files to the page callback, with parseResult turning a cancelled
     * pick into null. Codes 44 and 45 write the transcript only when a URI came back; otherwise
     * the page gets a cancel notice.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data); if(requestCode==41&&fileCallback!=null){fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode,data));fileCallback=null;}
        if((requestCode==44||requestCode==45)&&resultCode==RESULT_OK&&data!=null&&data.getData()!=null)writeTranscript(data.getData(),requestCode==45);
        else if(requestCode==44||requestCode==45)event("notice","File save cancelled. Transcript is still in Nexus.");}
    /**
     * Leaving the foreground clears resumed, cancels any listening session and tells the page with
     * pause, and silences speech. event quotes both strings as JSON and calls window.nativeEvent
     * only if the page defines it; it does nothing once the WebView is gone.
     */
    @Override protected void onPause(){resumed=false;super.onPause();if(recognizer!=null){stopSpeech();event("pause","");}if(tts!=null)tts.stop();} private void event(String name,String data){ if(web!=null) web.evaluateJavascript("window.nativeEvent && window.nativeEvent("+JSONObject.quote(name)+","+JSONObject.quote(data)+")",null); }
    /**
     * Pending watchdog and PiP callbacks are removed before the WebView is destroyed and nulled,
     * so none of them runs against a dead page afterwards.
     */
    @Override protected void onDestroy(){watchdogHandler.removeCallbacksAndMessages(null);pipHandler.removeCallbacksAndMessages(null);if(pipReceiverRegistered)unregisterReceiver(pipReceiver);stopSpeech();if(tts!=null){tts.shutdown();} if(web!=null){web.destroy();web=null;} super.onDestroy();}
}
