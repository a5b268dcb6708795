/*
 * Custom view drawn on top of everything that shows remote drawings and a laser pointer. Incoming
 * coordinates are clamped to 0..1, scaled by the screen size given to tailleEcran, then shifted by
 * the view's own position on screen. Strokes are kept by id in an insertion-ordered map capped at
 * 400. The laser keeps a short trail of timestamped points. onDraw prunes expired trail points,
 * draws everything, and keeps requesting frames while something is still fading. tailleEcran must
 * be called before coordinates arrive, otherwise every point scales to zero.
 */
package fr.valvano.sikour.qs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Dessins et pointeur laser, rendus par-dessus tout.
 * Les coordonnées reçues sont normalisées 0..1 et mises à l'échelle sur la
 * taille réelle de l'écran.
 */
final class Superposition extends View {

    private static final int ORANGE = 0xFFFF6B2C;
    /**
     * Lifetime of a trail point in milliseconds; older points are dropped in onDraw.
     */
    private static final long VIE_TRAINEE = 420;
    /**
     * Milliseconds without a laser update after which onDraw switches the pointer off.
     */
    private static final long LASER_INACTIF = 2500;

    private static final class Point {
        final float x, y;
        final long t;

        Point(float x, float y, long t) {
            this.x = x;
            this.y = y;
            this.t = t;
        }
    }

    /**
     * One stroke whose colour and pixel thickness are fixed when it is created; chemin grows as
     * points arrive.
     */
    private static final class Trait {
        final int couleur;
        final float epaisseur;
        final Path chemin = new Path();
        // Points reçus : permet de passer un trait de 1 point (curseur au repos)
        // au plein tracé sans perdre l'origine.
        final List<float[]> pts = new ArrayList<>();

        Trait(int couleur, float epaisseur) {
            this.couleur = couleur;
            this.epaisseur = epaisseur;
        }
    }

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float d; // densité d'affichage
    private final ArrayDeque<Point> trainee = new ArrayDeque<>();
    private final Map<String, Trait> traits = new LinkedHashMap<>();
    /**
     * Number of the next unnamed stroke; it only grows, so the cap never hands out a key twice.
     */
    private int traitsSansNom;
    /**
     * Buffer reused by getLocationOnScreen so mapping a point allocates nothing.
     */
    private final int[] ici = new int[2];

    /**
     * Stay 0 until tailleEcran is called.
     */
    private int largeurEcran, hauteurEcran;

    private float lx, ly;
    private boolean laser;
    /**
     * Uptime in milliseconds of the last laser update, checked against LASER_INACTIF.
     */
    private long dernierLaser;
    // Instant où le laser a été lâché, pour fondre le point en douceur.
    private long finLaser;

    Superposition(Context ctx) {
        super(ctx);
        d = ctx.getResources().getDisplayMetrics().density;
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Fixe la taille réelle de l'écran, pour mapper le 0..1 sur n'importe quelle orientation. */
    void tailleEcran(int w, int h) {
        largeurEcran = w;
        hauteurEcran = h;
        invalidate();
    }

    /** Vrai s'il n'y a plus rien à afficher (laser lâché, rémanence éteinte, aucun trait). */
    boolean vide() {
        // Ignores the fading dot, so this can be true while the released pointer is still fading
        // out.
        return !laser && trainee.isEmpty() && traits.isEmpty();
    }

    // Mise à l'échelle en pixels réels : on multiplie le 0..1 reçu par la taille
    // de l'écran. La soustraction de l'origine de la vue rend la correction
    // indépendante de l'emplacement de la superposition.
    private float vx(double u) {
        getLocationOnScreen(ici);
        // Example: u = 0.5 on a 1080 px wide screen gives 540, or 440 if the view starts at x =
        // 100. A value of 1.4 clamps to 1 and gives 1080.
        return (float) (Math.max(0, Math.min(1, u)) * largeurEcran) - ici[0];
    }

    private float vy(double v) {
        getLocationOnScreen(ici);
        return (float) (Math.max(0, Math.min(1, v)) * hauteurEcran) - ici[1];
    }

    // Le laser suit le curseur reçu (normalisé 0..1 → pixels à l'affichage).
    void laser(double u, double v) {
        lx = vx(u);
        ly = vy(v);
        long t = SystemClock.uptimeMillis();
        laser = true;
        dernierLaser = t;
        finLaser = 0;
        trainee.addLast(new Point(lx, ly, t));
        while (trainee.size() > 64) trainee.removeFirst();
        postInvalidateOnAnimation();
    }

    /** Éteint le pointeur et fond le point. */
    void finLaser() {
        // Returning early keeps finLaser from being reset, which would restart the fade.
        if (!laser) return;
        laser = false;
        finLaser = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    void dessin(String id, JSONArray points, int couleur, float epaisseurDp) {
        if (points == null || points.length() == 0) return;
        // An unnamed call gets a key from a running count (the fourth unnamed call gives "t3"), so
        // it usually starts a new stroke. Reusing an id extends the same stroke.
        String k = id == null || id.isEmpty() ? "t" + traitsSansNom++ : id;
        Trait t = traits.get(k);
        if (t == null) {
            // Thickness is clamped to 1..12 dp, then converted to pixels. Colour and thickness
            // come only from the first call for this key; later values are ignored.
            t = new Trait(couleur, Math.max(1f, Math.min(12f, epaisseurDp)) * d);
            traits.put(k, t);
            // Borne le nombre de traits : les plus anciens sont retirés.
            while (traits.size() > 400) {
                // Insertion order makes the first key the oldest stroke.
                Iterator<String> it = traits.keySet().iterator();
                it.next();
                it.remove();
            }
        }
        for (int i = 0; i < points.length(); i++) {
            JSONArray q = points.optJSONArray(i);
            // Entries that are not arrays of at least two values are skipped; non-numeric
            // coordinates become 0.
            if (q == null || q.length() < 2) continue;
            float x = vx(q.optDouble(0, 0));
            float y = vy(q.optDouble(1, 0));
            if (t.pts.isEmpty()) {
                t.chemin.moveTo(x, y);               // un curseur au repos = un point (rond)
            } else {
                float[] pv = t.pts.get(t.pts.size() - 1);
                // Curves to the midpoint with the previous point as control. For example, from
                // (0,0) to a new point (10,4) the path ends at (5,2), so the drawn path always
                // stops halfway to the latest point.
                t.chemin.quadTo(pv[0], pv[1], (pv[0] + x) / 2f, (pv[1] + y) / 2f); // tracé lissé
            }
            t.pts.add(new float[]{x, y});
        }
        invalidate();
    }

    /** Efface uniquement les dessins — le laser et sa rémanence, eux, s'éteignent seuls. */
    void effacer() {
        traits.clear();
        invalidate();
    }

    /** Tout effacer. */
    void toutEffacer() {
        traits.clear();
        trainee.clear();
        laser = false;
        invalidate();
    }

    static int couleur(String s, int defaut) {
        // Any parse failure, including a null or malformed string, yields the default.
        try { return Color.parseColor(s); } catch (Exception e) { return defaut; }
    }

    @Override
    protected void onDraw(Canvas c) {
        long now = SystemClock.uptimeMillis();

        // Traits : un curseur au repos (1 point) = un rond plein ; sinon, sur-tracé
        // sombre + tracé de la couleur, lissés par quadTo().
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        for (Trait t : traits.values()) {
            // A single point is drawn as a filled dot whose diameter equals the stroke thickness.
            if (t.pts.size() == 1) {
                p.setStyle(Paint.Style.FILL);
                p.setColor(t.couleur);
                c.drawCircle(t.pts.get(0)[0], t.pts.get(0)[1], t.epaisseur / 2f, p);
                p.setStyle(Paint.Style.STROKE);
            } else {
                // A semi-transparent dark underlay 3 dp wider than the stroke, drawn first so the
                // coloured line shows on any background.
                p.setStrokeWidth(t.epaisseur + 3 * d);
                p.setColor(0x55070A12);
                c.drawPath(t.chemin, p);
                p.setStrokeWidth(t.epaisseur);
                p.setColor(t.couleur);
                c.drawPath(t.chemin, p);
            }
        }

        // Le laser s'éteint seul si personne ne bouge plus.
        if (laser && now - dernierLaser > LASER_INACTIF) finLaser();

        // Râpé : les segments récents fondent (largeur + opacité décroissantes).
        while (!trainee.isEmpty() && now - trainee.peekFirst().t > VIE_TRAINEE) trainee.removeFirst();
        Point prec = null;
        for (Point q : trainee) {
            if (prec != null) {
                // f drops from 1 to 0 over the point's lifetime. A point aged 210 ms gives f =
                // 0.5, a width of 5.5 dp and alpha round(200 × 0.25) = 50.
                float f = 1f - (now - q.t) / (float) VIE_TRAINEE;
                if (f > 0) {
                    p.setStrokeWidth((2f + 7f * f) * d);
                    p.setColor(Color.argb(Math.round(200 * f * f), 255, 107, 44));
                    c.drawLine(prec.x, prec.y, q.x, q.y, p);
                }
            }
            prec = q;
        }

        // Opacité du point laser : pleine tant qu'il bouge, puis s'éteint en douceur
        // après le dernier mouvement (finLaser l'a marqué).
        float op = 0f;
        if (laser) {
            op = 1f;
        } else if (finLaser > 0) {
            // The dot fades over 200 ms after release; 100 ms in, op is 0.5. finLaser is 0 while
            // active or never released, so no fade is drawn then.
            op = Math.max(0f, 1f - (now - finLaser) / 200f);
        }
        if (op > 0f) {
            float r = 26 * d;
            p.setStyle(Paint.Style.FILL);
            // A new gradient is built each frame because its centre and alpha change.
            p.setShader(new RadialGradient(lx, ly, r,
                    new int[]{Color.argb(Math.round(150 * op), 255, 107, 44), Color.argb(0, 255, 107, 44)},
                    null, Shader.TileMode.CLAMP));
            c.drawCircle(lx, ly, r, p);
            p.setShader(null);
            p.setColor(Color.argb(Math.round(255 * op), Color.red(ORANGE), Color.green(ORANGE), Color.blue(ORANGE)));
            c.drawCircle(lx, ly, 7 * d, p);
            p.setColor(Color.argb(Math.round(235 * op), 255, 255, 255));
            c.drawCircle(lx, ly, 2.8f * d, p);
        }

        // Redessine tant qu'il y a quelque chose qui s'éteint.
        if (laser || !trainee.isEmpty() || op > 0f) postInvalidateOnAnimation();
    }
}
