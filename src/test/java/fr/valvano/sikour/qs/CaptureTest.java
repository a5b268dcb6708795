package fr.valvano.sikour.qs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.reflector.ForType;

import java.awt.Rectangle;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Partage d'écran. Robolectric n'a pas de service de projection : la projection de
 * remplacement ci-dessous est la part du système, et le test dessine l'écran dans la surface de
 * l'écran virtuel comme le ferait son compositeur. L'ImageReader natif de Robolectric ne signale
 * jamais qu'il n'a plus d'image, si bien que son acquireLatestImage ne rend pas la main : son ombre
 * rend l'image suivante.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CaptureTest.Projections.class, CaptureTest.Ecrans.class, CaptureTest.Lecteur.class})
public class CaptureTest {

    /** Le gestionnaire de projections du système rend la projection de remplacement. */
    @Implements(MediaProjectionManager.class)
    public static class Projections {
        static MediaProjection projection;
        @Implementation protected MediaProjection getMediaProjection(int code, Intent donnees) { return projection; }
    }

    /** Garde l'écran virtuel que la capture crée, pour dessiner dans sa surface. */
    @Implements(MediaProjection.class)
    public static class Ecrans {
        static VirtualDisplay ecran;
        @RealObject MediaProjection reel;
        @Implementation protected VirtualDisplay createVirtualDisplay(String nom, int l, int h, int dpi, int drapeaux,
                Surface surface, VirtualDisplay.Callback rappel, Handler fil) {
            return ecran = reflector(Direct.class, reel).createVirtualDisplay(nom, l, h, dpi, drapeaux, surface, rappel, fil);
        }
        @ForType(MediaProjection.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            VirtualDisplay createVirtualDisplay(String nom, int l, int h, int dpi, int drapeaux,
                    Surface surface, VirtualDisplay.Callback rappel, Handler fil);
        }
    }

    /** La dernière image de l'ImageReader natif est la suivante. */
    @Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class Lecteur extends ShadowNativeImageReader {
        @RealObject ImageReader reel;
        @Implementation protected Image acquireLatestImage() { return reel.acquireNextImage(); }
    }

    /** Le compositeur dessine un écran blanc, avec une tache noire s'il y en a une. */
    private static void dessiner(Rect tache) {
        Surface s = Ecrans.ecran.getSurface();
        Canvas c = s.lockHardwareCanvas();
        c.drawColor(Color.WHITE);
        if (tache != null) c.drawRect(tache, new Paint());
        s.unlockCanvasAndPost(c);
    }

    /** Attend le cadre sans faire tourner le fil principal, qui seul passe l'accusé à la capture. */
    private static void cadreRecu(Banc b, int n) throws InterruptedException {
        long fin = System.currentTimeMillis() + 5000;
        while (b.relais.cadres() < n && System.currentTimeMillis() < fin) Thread.sleep(5);
        assertEquals(n, b.relais.cadres());
    }

    /** Projection de remplacement ; garde le rappel du système pour simuler son arrêt. */
    private static IMediaProjectionCallback[] projection(Context c) {
        IMediaProjectionCallback[] rappel = new IMediaProjectionCallback[1];
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "asBinder": return new Binder();
                        case "start": case "registerCallback": rappel[0] = (IMediaProjectionCallback) a[0]; return null;
                        case "applyVirtualDisplayFlags": return a[0];
                        case "hashCode": return 1;
                        case "equals": return p == a[0];
                        default:
                            Class<?> r = m.getReturnType();
                            return r == boolean.class ? Boolean.TRUE : r == int.class ? 0 : null;
                    }
                });
        Projections.projection = new MediaProjection(c, impl);
        return rappel;
    }

    /** Session, puis l'écran de demande reçoit la réponse du dialogue de capture d'Android. */
    private static void consentement(Banc b, int resultat) {
        b.session("Jean");
        ActiviteDemande d = Robolectric.buildActivity(ActiviteDemande.class,
                shadowOf(b.app).getNextStartedActivity()).setup().get();
        Intent dialogue = shadowOf(d).getNextStartedActivityForResult().intent;
        assertFalse(b.hote().projectionAttendue());
        shadowOf(d).receiveResult(dialogue, resultat, resultat == Activity.RESULT_OK ? new Intent() : null);
        assertTrue(d.isFinishing());
        Intent i = shadowOf(d).getNextStartedService();
        if (i != null) b.auService(i);
    }

    private JSONObject dernier(Banc b, String type) {
        List<JSONObject> r = b.relais.recus();
        for (int i = r.size() - 1; i >= 0; i--) if (type.equals(r.get(i).optString("t"))) return r.get(i);
        return null;
    }

    @Test public void partageAccorde() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            IMediaProjectionCallback[] rappel = projection(b.app);
            consentement(b, Activity.RESULT_OK);
            Display ecran = Arrays.stream(b.app.getSystemService(DisplayManager.class).getDisplays())
                    .filter(x -> "Sikour".equals(x.getName())).findFirst().get();
            Point taille = new Capture(b.app, null, null).tailleEcran(), cadre = new Point();
            ecran.getRealSize(cadre);
            assertEquals(taille.x & ~1, cadre.x);

            dessiner(null);                                    // premier cadre : complet
            cadreRecu(b, 1);
            Rectangle plein = new Rectangle(0, 0, cadre.x, cadre.y);
            assertEquals(List.of(plein), b.relais.derniersBlocs());
            dessiner(new Rect(70, 10, 80, 20));                // un carreau changé
            Thread.sleep(300);
            assertEquals(1, b.relais.cadres());                // en vol jusqu'à l'accusé
            Banc.attendre(() -> b.relais.cadres() == 2);
            assertEquals(List.of(new Rectangle(64, 0, 64, 64)), b.relais.derniersBlocs());
            Banc.attendre(() -> "Écran partagé".equals(((android.widget.TextView) b.accueil.get()
                    .findViewById(R.id.puce_ecran)).getText().toString()));

            Banc.avancer(Duration.ofSeconds(1));
            JSONObject stats = b.recu("stats");
            assertEquals(cadre.x, stats.getInt("l"));
            assertEquals("auto", stats.getString("mode"));
            b.relais.qualite("hd", 30);
            Banc.attendre(() -> { Banc.avancer(Duration.ofSeconds(1)); return "hd".equals(dernier(b, "stats").optString("mode")); });
            Banc.attendre(() -> b.relais.cadres() == 3);       // qualité changée : cadre complet
            assertEquals(List.of(plein), b.relais.derniersBlocs());

            rappel[0].onStop();                                // arrêt par le système
            Banc.attendre(() -> !b.hote().enSession());
            b.recu("fin");
        }
    }

    @Test public void partageRefuse() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            consentement(b, Activity.RESULT_CANCELED);
            assertFalse(b.recu("partage").getBoolean("actif"));
            assertTrue(b.hote().enSession());
            assertFalse(b.hote().projectionAttendue());
            assertEquals("Partage en attente", ((android.widget.TextView) b.accueil.get()
                    .findViewById(R.id.puce_ecran)).getText().toString());
        }
    }

    /** Carreaux de 64 px changés et contigus : une bande ; le dernier carreau partiel est rogné. */
    @Test public void differences() {
        int l = 300, h = 100;                  // 5 colonnes (la dernière de 44 px), 2 rangées (la seconde de 36)
        int[] ancien = new int[l * h], nouveau = new int[l * h];
        assertTrue(Capture.differences(ancien, nouveau, l, h).isEmpty());
        nouveau[10 * l + 70] = 1;              // carreau 1 de la rangée 0
        nouveau[20 * l + 150] = 1;             // carreau 2, contigu
        nouveau[80 * l + 299] = 1;             // dernier carreau de la rangée 1, partiel
        nouveau[70 * l + 5] = 1;               // premier carreau de la rangée 1, isolé
        assertEquals(List.of(new Rect(64, 0, 192, 64), new Rect(0, 64, 64, 100), new Rect(256, 64, 300, 100)),
                Capture.differences(ancien, nouveau, l, h));
    }
}
