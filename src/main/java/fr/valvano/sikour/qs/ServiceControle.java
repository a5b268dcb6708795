/*
 * Accessibility service that carries out the technician's control during a session. Once the
 * system binds it, it shows a Superposition over the whole real screen as an accessibility overlay
 * that takes no touches. Hote hands it each control message through commande, on the main thread:
 * taps and swipes with coordinates normalised to 0..1 become gestures on the real screen, typed
 * text goes into the focused field, back, home and recents are global actions, and the laser,
 * drawings and clears go to the overlay. active() reads the system setting, so it is true as soon
 * as the user has switched the service on.
 */
package fr.valvano.sikour.qs;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.json.JSONObject;

/** Contrôle à distance : gestes, saisie, touches système, pointeur et dessins. */
public class ServiceControle extends AccessibilityService {

    /** Le service lié par le système, null tant qu'il ne l'est pas. */
    private static ServiceControle courant;

    private Superposition superposition;
    private Point ecran;

    /** Vrai si l'utilisateur a activé le service dans les réglages d'accessibilité. */
    static boolean active(Context c) {
        String liste = Settings.Secure.getString(c.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (liste == null) return false;
        ComponentName moi = new ComponentName(c, ServiceControle.class);
        for (String s : liste.split(":")) {
            if (moi.equals(ComponentName.unflattenFromString(s))) return true;
        }
        return false;
    }

    /** Exécute une commande du technicien, si le service est lié. */
    static void commande(JSONObject m) {
        if (courant != null) courant.executer(m);
    }

    /** Fin de session : plus de pointeur ni de dessin à l'écran. */
    static void toutEffacer() {
        if (courant != null) courant.superposition.toutEffacer();
    }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        // Capture knows the real screen size; no projection is needed for that.
        ecran = new Capture(this, null, null).tailleEcran();
        superposition = new Superposition(this);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(ecran.x, ecran.y,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        getSystemService(WindowManager.class).addView(superposition, lp);
        superposition.tailleEcran(ecran.x, ecran.y);
        courant = this;
    }

    @Override public boolean onUnbind(Intent intent) {
        if (courant == this) courant = null;
        try { getSystemService(WindowManager.class).removeView(superposition); }
        catch (Exception ignore) { }
        return super.onUnbind(intent);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) { }

    @Override public void onInterrupt() { }

    private void executer(JSONObject m) {
        switch (m.optString("t")) {
            case "tap": {
                Path p = new Path();
                p.moveTo(x(m.optDouble("x")), y(m.optDouble("y")));
                geste(p, 60);
                break;
            }
            case "glisser": {
                Path p = new Path();
                p.moveTo(x(m.optDouble("x1")), y(m.optDouble("y1")));
                p.lineTo(x(m.optDouble("x2")), y(m.optDouble("y2")));
                geste(p, Math.max(1, m.optLong("ms", 300)));
                break;
            }
            case "texte": saisir(m.optString("texte")); break;
            case "action": {
                String a = m.optString("nom");
                performGlobalAction("accueil".equals(a) ? GLOBAL_ACTION_HOME
                        : "recents".equals(a) ? GLOBAL_ACTION_RECENTS : GLOBAL_ACTION_BACK);
                break;
            }
            case "laser": superposition.laser(m.optDouble("x"), m.optDouble("y")); break;
            case "finLaser": superposition.finLaser(); break;
            case "dessin":
                superposition.dessin(m.optString("id", null), m.optJSONArray("points"),
                        Superposition.couleur(m.optString("couleur", null), Notifs.ORANGE),
                        (float) m.optDouble("epaisseur", 4));
                break;
            case "effacer": superposition.effacer(); break;
            default:
        }
    }

    private float x(double u) { return (float) (Math.max(0, Math.min(1, u)) * (ecran.x - 1)); }

    private float y(double v) { return (float) (Math.max(0, Math.min(1, v)) * (ecran.y - 1)); }

    private void geste(Path p, long ms) {
        dispatchGesture(new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(p, 0, ms)).build(), null, null);
    }

    /** Ajoute le texte au champ qui a le focus de saisie. */
    private void saisir(String texte) {
        AccessibilityNodeInfo champ = findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        if (champ == null) return;
        CharSequence avant = champ.isShowingHintText() ? null : champ.getText();
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                (avant == null ? "" : avant.toString()) + texte);
        champ.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
    }
}
