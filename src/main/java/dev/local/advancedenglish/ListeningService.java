/*
 * Foreground service that keeps a listening session alive while the screen is locked. Start
 * intents carry a token, title, position, sleep delay and revision, which feed a ListeningGuard.
 * It holds a partial wake lock and an active MediaSession whose pause and stop both end the
 * session. A self-rescheduling tick on the main looper asks the guard every second whether to
 * stop, and probes media position through the Listener. Every stop path clears the guard and
 * reports the old token to the Listener.
 */
package dev.local.advancedenglish;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.function.LongConsumer;

public final class ListeningService extends Service {
    /**
     * Held only through a weak reference, so once it is collected the next tick stops the session.
     */
    public interface Listener {
        void onListeningCommand(String token, String action);
        boolean isInForeground();
        /** 探测当前媒体播放位置，结果通过回调返回。 */
        void probeListeningPosition(String token, LongConsumer consumer);
    }
    /**
     * Set on create and on each start command; cleared only when it still points at this instance.
     */
    static ListeningService instance;
    static WeakReference<Listener> listener = new WeakReference<>(null);
    private static final int NOTIFICATION = 731; private static final String CHANNEL = "xzd_listening";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ListeningGuard guard = new ListeningGuard();
    private String title = "小猫语岛 · 锁屏收听"; private MediaSession session; private PowerManager.WakeLock wake;
    private boolean audioOnly;
    /**
     * Keeps at most one position probe outstanding; it is reset by that probe's reply or by a
     * token change in update.
     */
    private boolean mediaProbePending;
    private AudioManager audioManager;
    private final Runnable tick = new Runnable() { public void run() {
        Listener target = listener.get();
        long now = SystemClock.elapsedRealtime();
        boolean inBackground = target != null && !target.isInForeground();
        // mediaActive is true only in the background, for audio-only sessions, while the system
        // reports music playing; within the first two hours this skips the pulse check.
        boolean mediaActive = inBackground && audioOnly && audioManager.isMusicActive();
        String stop = guard.stopReason(now, mediaActive);
        // A lost listener also ends the session, reported as "stopped".
        if (target == null || !stop.isEmpty()) { stopListening(stop.isEmpty() ? "stopped" : stop); return; }
        if (inBackground && guard.shouldProbeMedia(now) && !mediaProbePending) {
            String probeToken = guard.token();
            mediaProbePending = true;
            target.probeListeningPosition(probeToken, position -> {
                // A reply for an earlier token is dropped; update already reset the pending flag
                // when the token changed.
                if (!guard.matches(probeToken)) return;
                mediaProbePending = false;
                // 回包时已回到前台则不记录媒体进度。
                if (!target.isInForeground()) {
                    guard.observeMediaPosition(probeToken, position, SystemClock.elapsedRealtime());
                }
            });
        }
        // Reschedules itself; removeCallbacks in stop and start paths ends or restarts the loop.
        handler.postDelayed(this, 1_000L); } };
    /**
     * The wake lock is not reference-counted, so one release frees it however many times acquire
     * ran.
     */
    @Override public void onCreate() {
        super.onCreate(); instance = this; audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "视频与锁屏收听", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("播放期间显示锁屏暂停控制"); channel.setSound(null, null); manager.createNotificationChannel(channel);
        session = new MediaSession(this, "XzdListening"); session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(new MediaSession.Callback() { public void onPause() { stopListening("pause"); } public void onStop() { stopListening("pause"); } });
        session.setActive(true); wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xiaozhidao:listening"); wake.setReferenceCounted(false);
    }

    public void update(String requestToken, String nextTitle, long positionMs, long durationMs, long sleepDelayMs, long revision, boolean nextAudioOnly) {
        // Read before guard.update, which may replace the token.
        boolean sameToken = guard.matches(requestToken);
        if (!guard.update(requestToken, SystemClock.elapsedRealtime(), sleepDelayMs, revision)) return;
        if (!sameToken) mediaProbePending = false;
        audioOnly = nextAudioOnly;
        // A null title falls back to the default, and longer titles are cut to 160 chars.
        title = nextTitle == null ? "小猫语岛 · 锁屏收听" : nextTitle.substring(0, Math.min(160, nextTitle.length()));
        session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ARTIST, "小猫语岛").putLong(MediaMetadata.METADATA_KEY_DURATION, Math.max(0L, durationMs)).build());
        session.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE).setState(PlaybackState.STATE_PLAYING, Math.max(0L, positionMs), 1f).build());
    }
    public boolean holdForNextEpisode(String requestToken) {
        // Audio-only sessions never get a queue handoff.
        return !audioOnly && guard.holdForNextEpisode(requestToken, SystemClock.elapsedRealtime());
    }
    public boolean canContinueQueue(String requestToken) {
        return !audioOnly && guard.canContinueQueue(requestToken, SystemClock.elapsedRealtime());
    }
    private Notification notification() {
        // Distinct request codes keep the two PendingIntents apart, and FLAG_UPDATE_CURRENT
        // refreshes the pause intent's token extra on each rebuild.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pause = PendingIntent.getService(this, 1, new Intent(this, ListeningService.class).setAction("pause").putExtra("token", guard.token()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(title).setContentText("正在听视频 · 可锁屏，点此返回").setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PUBLIC).setCategory(Notification.CATEGORY_TRANSPORT).addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause, "暂停", pause).build()).setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0)).build();
    }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent ends the service without touching the session.
        instance = this; if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String token = intent.getStringExtra("token");
        if ("pause".equals(intent.getAction())) {
            // 仅当 token 与当前会话一致时才暂停。
            if (guard.matches(token)) stopListening("pause");
            else if (guard.token().isEmpty()) stopSelf();
            return START_NOT_STICKY;
        }
        Listener target = listener.get();
        // The token format is validated here too, so a bad request stops the service before any
        // state or notification changes.
        if (target == null || token == null || !token.matches("listen-[a-zA-Z0-9-]{1,70}")) {
            stopSelf(); return START_NOT_STICKY;
        }
        update(token, intent.getStringExtra("title"), intent.getLongExtra("position", 0L), intent.getLongExtra("duration", 0L), intent.getLongExtra("sleep", 0L), intent.getLongExtra("revision", 0L), intent.getBooleanExtra("audioOnly", false));
        // On API 29 and later the foreground service declares the media playback type.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK); else startForeground(NOTIFICATION, notification());
        // Each start renews the two-hour timeout, because the lock is not reference-counted.
        wake.acquire(7_200_000L);
        // Removing before posting keeps a single tick loop however many start commands arrive.
        handler.removeCallbacks(tick); handler.post(tick);
        Listener current = listener.get(); if (current != null) current.onListeningCommand(token, "started"); return START_NOT_STICKY;
    }
    public void stopListening(String action) {
        // 先取 token 再清空，回调时仍带上原 token。
        String token = guard.token(); guard.clear(); if (instance == this) instance = null;
        Listener target = listener.get(); if (target != null) target.onListeningCommand(token, action);
        handler.removeCallbacks(tick); if (wake != null && wake.isHeld()) wake.release(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }
    @Override public void onTaskRemoved(Intent intent) { stopListening("pause"); super.onTaskRemoved(intent); }
    @Override public void onDestroy() {
        // Notifies only if a token is still set, so a session already ended through stopListening
        // is not reported twice.
        String token = guard.token(); guard.clear(); Listener target = listener.get(); if (target != null && !token.isEmpty()) target.onListeningCommand(token, "stopped");
        handler.removeCallbacks(tick); if (wake != null && wake.isHeld()) wake.release(); if (session != null) { session.setActive(false); session.release(); } if (instance == this) instance = null; super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
