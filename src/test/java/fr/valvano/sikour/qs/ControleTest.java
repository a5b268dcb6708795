/*
 * Checks that relay commands sent during a session reach the accessibility service. Taps and
 * swipes become dispatched gestures scaled to the screen size given by Capture.tailleEcran, and
 * text is appended to the focused field. Named actions become global actions, and drawing and
 * laser commands fill or clear the Superposition overlay the service adds. Each test connects the
 * service before opening a session and unbinds it at the end. Commands that arrive after the
 * session has ended must do nothing.
 */
package fr.valvano.sikour.qs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Pair;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** Contrôle à distance, pointeur et dessins par le service d'accessibilité. */
@RunWith(RobolectricTestRunner.class)
public class ControleTest {

    /** Le champ qui a le focus : la part du système, que Robolectric ne tient pas. */
    public static class ServiceEssai extends ServiceControle {
        /**
         * One node is returned by every input-focus lookup, so the test can preset its text and
         * then read the actions performed on it.
         */
        final AccessibilityNodeInfo champ = AccessibilityNodeInfo.obtain();
        /**
         * Answers only input focus; any other focus type gets null.
         */
        @Override public AccessibilityNodeInfo findFocus(int type) {
            return type == AccessibilityNodeInfo.FOCUS_INPUT ? champ : null;
        }
    }

    /**
     * create only runs onCreate, so onServiceConnected is called by hand; the overlay and gesture
     * dispatch checked below depend on the service being connected.
     */
    private static ServiceController<ServiceEssai> lier() {
        ServiceController<ServiceEssai> c = Robolectric.buildService(ServiceEssai.class).create();
        c.get().onServiceConnected();
        return c;
    }

    @Test public void gestesTexteEtTouches() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            ServiceController<ServiceEssai> c = lier();
            ShadowAccessibilityService s = shadowOf((AccessibilityService) c.get());
            b.session("Jean");
            // The field already holds Bon, so the text command jour must produce a set-text action
            // with Bonjour: the text is appended, not replaced.
            c.get().champ.setText("Bon");
            // Coordinates are fractions of the screen mapped onto 0..size-1: on a 1080-pixel
            // width, 0.5 gives x = 1079 × 0.5 = 539.5, checked below within one pixel.
            b.relais.tap(0.5, 0.25);
            // A full diagonal from 0,0 to 1,1 over 400 ms; its path bounds must be 0,0 to
            // width-1,height-1 and its stroke duration 400.
            b.relais.glisser(0, 0, 1, 1, 400);
            b.relais.texte("jour");
            b.relais.action("retour");
            b.relais.action("accueil");
            b.relais.action("recents");
            // The three named actions map, in order, to back, home and recents.
            Banc.attendre(() -> s.getGlobalActionsPerformed().size() == 3);
            assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME,
                    AccessibilityService.GLOBAL_ACTION_RECENTS), s.getGlobalActionsPerformed());

            Point e = new Capture(b.app, null, null).tailleEcran();
            List<ShadowAccessibilityService.GestureDispatch> gestes = s.getGesturesDispatched();
            // Exactly two gestures: the text and action commands dispatch none.
            assertEquals(2, gestes.size());
            GestureDescription.StrokeDescription tap = gestes.get(0).description().getStroke(0);
            RectF r = new RectF();
            tap.getPath().computeBounds(r, true);
            assertEquals((e.x - 1) * 0.5f, r.left, 1f);
            assertEquals((e.y - 1) * 0.25f, r.top, 1f);
            GestureDescription.StrokeDescription glisse = gestes.get(1).description().getStroke(0);
            glisse.getPath().computeBounds(r, true);
            assertEquals(new RectF(0, 0, e.x - 1, e.y - 1), r);
            assertEquals(400, glisse.getDuration());

            Pair<Integer, Bundle> saisie = shadowOf(c.get().champ).getPerformedActionsWithArgs().get(0);
            assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, (int) saisie.first);
            assertEquals("Bonjour", saisie.second.getCharSequence(
                    AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());

            b.hote().terminerParUtilisateur();                  // hors session : rien n'est exécuté
            b.relais.action("retour");
            b.relais.chat("fin");
            // The pause gives the late action and chat time to arrive; the global-action count
            // must then still be 3.
            Thread.sleep(200);
            Banc.attendre(() -> true);
            assertEquals(3, s.getGlobalActionsPerformed().size());
            c.get().onUnbind(null);
        }
    }

    /**
     * The overlay is added as soon as the service connects, before any session, as an
     * accessibility overlay that lets touches through and spans the screen width.
     */
    @Test public void pointeurEtDessins() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            ServiceController<ServiceEssai> c = lier();
            // The Robolectric window manager shadow lists every added view, from which the
            // Superposition is picked.
            ShadowWindowManagerImpl wm = Shadow.extract(c.get().getSystemService(WindowManager.class));
            Superposition sup = (Superposition) wm.getViews().stream()
                    .filter(v -> v instanceof Superposition).findFirst().get();
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) sup.getLayoutParams();
            assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, lp.type);
            assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
            assertEquals(new Capture(b.app, null, null).tailleEcran().x, lp.width);

            b.session("Jean");
            // A named stroke with two points must make the overlay non-empty, and the erase
            // command must empty it again.
            b.relais.dessin("t1", "#3df5c8", 4, new double[][]{{0.1, 0.1}, {0.5, 0.5}});
            Banc.attendre(() -> !sup.vide());
            b.relais.effacer();
            Banc.attendre(sup::vide);
            b.relais.laser(0.5, 0.5);
            Banc.attendre(() -> !sup.vide());
            b.relais.finLaser();
            Banc.avancer(Duration.ofMillis(500));        // la traînée s'éteint au dessin
            Canvas toile = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            // draw is called on each poll because the trail fades while being drawn; once the
            // clock has moved 500 ms, the overlay reports empty after it has faded.
            Banc.attendre(() -> { sup.draw(toile); return sup.vide(); });
            b.relais.laser(0.2, 0.2);
            b.relais.dessin(null, "rouge?", 40, new double[][]{{0.3, 0.3}});
            Banc.attendre(() -> !sup.vide());
            // Au-delà de 400 traits, chaque dessin sans nom reste un trait à lui.
            for (int i = 0; i < 400; i++) b.relais.dessin(null, "#3df5c8", 4, new double[][]{{0.4, 0.4}});
            // Drawn after the 400 single-point strokes, so the recording canvas must end on this
            // stroke's opaque yellow, 0xFFFFD400.
            b.relais.dessin(null, "#ffd400", 4, new double[][]{{0.6, 0.6}, {0.7, 0.7}});
            int[] couleur = {0};
            // Records the paint color of each drawPath call; the last call wins, so the value ends
            // as the color of the last path drawn.
            Canvas trace = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) {
                @Override public void drawPath(Path chemin, Paint peinture) {
                    couleur[0] = peinture.getColor();
                }
            };
            // Polls until any path has been drawn, since the commands arrive asynchronously.
            Banc.attendre(() -> { sup.draw(trace); return couleur[0] != 0; });
            assertEquals(0xFFFFD400, couleur[0]);
            b.relais.terminer();                                   // fin de session : tout s'efface
            Banc.attendre(() -> !b.hote().enSession());
            // The session end must clear the drawings and the laser alike.
            assertTrue(sup.vide());
            // Unbinding must remove the overlay from the window manager, as the last assertion
            // checks.
            c.get().onUnbind(null);
            assertFalse(wm.getViews().contains(sup));
        }
    }
}
