/*
 * Foreground service that keeps the agent from Hote.get alive and forwards user actions to it,
 * each action arriving as an Intent action on onStartCommand. Every branch first posts the
 * foreground notification that matches the host's real state, and only then calls the host. The
 * projection field records whether the current notification carries the media projection type, so
 * a refresh keeps that type while capture runs. Capture is handed to the host only after the
 * service is in the foreground with that type.
 */
package fr.valvano.sikour.qs;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

public class ServiceSikour extends Service {

    static final String ACTION_PROJECTION = "fr.valvano.sikour.qs.PROJECTION";
    static final String ACTION_DEMARRER = "fr.valvano.sikour.qs.DEMARRER";
    static final String ACTION_TERMINER = "fr.valvano.sikour.qs.TERMINER";
    static final String ACTION_REFUSER = "fr.valvano.sikour.qs.REFUSER";
    static final String ACTION_QUITTER = "fr.valvano.sikour.qs.QUITTER";
    static final String EXTRA_CODE = "code";
    static final String EXTRA_DONNEES = "donnees";

    /**
     * Because this uses startForegroundService, every onStartCommand branch must reach
     * startForeground soon after, or Android stops the app; that is why each case calls a display
     * method first.
     */
    static void demarrer(Context c) {
        c.startForegroundService(new Intent(c, ServiceSikour.class).setAction(ACTION_DEMARRER));
    }

    private Hote hote;
    /**
     * True while the posted notification was started with the media projection type;
     * afficherActuel passes it back so a refresh during capture does not drop the type.
     */
    private boolean projection;

    @Override public void onCreate() {
        super.onCreate();
        hote = Hote.get(this);
        hote.attacher(this);
    }

    @Override public int onStartCommand(Intent i, int flags, int id) {
        // A missing intent or action falls through to the start path.
        String a = i == null ? ACTION_DEMARRER : i.getAction();
        if (a == null) a = ACTION_DEMARRER;
        switch (a) {
            case ACTION_PROJECTION:
                // A missing code defaults to 0, which is not RESULT_OK (-1), so demarrerProjection
                // then treats the request as refused.
                demarrerProjection(i.getIntExtra(EXTRA_CODE, 0),
                        (Intent) i.getParcelableExtra(EXTRA_DONNEES));
                break;
            case ACTION_REFUSER:
                afficherActuel();
                hote.repondre(false, "refuse");
                break;
            case ACTION_TERMINER:
                afficherActuel();
                hote.terminerParUtilisateur();
                break;
            case ACTION_QUITTER:
                afficherActuel();
                hote.quitter();
                // onDestroy follows stopSelf and calls hote.quitter again, so this path quits the
                // host twice.
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                break;
            case ACTION_DEMARRER:
            default:
                afficherActuel();
                // On ré-attache le service avant de (re)lancer l'hôte.
                hote.attacher(this);
                hote.demarrer();
                break;
        }
        // Pas de redémarrage automatique.
        return START_NOT_STICKY;
    }

    /** La bonne présence d'après l'état réel de l'hôte. */
    private void afficherActuel() {
        if (hote.enSession()) afficherSession(hote.tech(), projection);
        else afficherPret();
    }

    /** Notification « agent prêt ». */
    void afficherPret() {
        projection = false;
        premierPlan(Notifs.service(this, null, false), false);
    }

    void afficherSession(String tech, boolean proj) {
        projection = proj;
        premierPlan(Notifs.service(this, tech, true), proj);
    }

    private void premierPlan(Notification n, boolean proj) {
        // From API 34 each foreground start declares its types: special use always, plus media
        // projection only while capturing. From 29 to 33 a type is passed only when projecting,
        // and below 29 the typeless overload is used. Notifs.ID_SERVICE is always reused, so each
        // call replaces the same notification.
        if (Build.VERSION.SDK_INT >= 34) {
            int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    | (proj ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0);
            startForeground(Notifs.ID_SERVICE, n, type);
        } else if (Build.VERSION.SDK_INT >= 29 && proj) {
            startForeground(Notifs.ID_SERVICE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(Notifs.ID_SERVICE, n);
        }
    }

    private void demarrerProjection(int code, Intent data) {
        // Refuses when there is no session, consent was not granted, or the data is missing. The
        // notification is still reposted to satisfy the foreground start, and the host is told of
        // the refusal only if a session exists.
        if (!hote.enSession() || code != android.app.Activity.RESULT_OK || data == null) {
            afficherActuel();
            if (hote.enSession()) hote.projectionRefusee();
            return;
        }
        MediaProjection mp = null;
        try {
            // getMediaProjection est conditionné au fgs reçu du type MEDIA_PROJECTION.
            afficherSession(hote.tech(), true);
            mp = ((MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                    .getMediaProjection(code, data);
        } catch (Exception ignored) {}
        // Reverts the notification to a type without projection before reporting the refusal.
        if (mp == null) { afficherSession(hote.tech(), false); hote.projectionRefusee(); return; }
        hote.demarrerCapture(mp);
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Removing the task from recents ends the agent only when idle; during a session the
        // service keeps running.
        if (!hote.enSession()) { hote.quitter(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        // Détruit par le système ou par nous : l'agent n'a pas le droit de
        // survivre au service. On coupe tout.
        hote.quitter();
        super.onDestroy();
    }

    /**
     * Not bindable: the service is driven only by start intents.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
