/*
 * Custom view that draws an animated status halo on a Canvas in four modes, each with its own tint
 * and loop period. A single phase value from 0 to 1 drives every moving part in onDraw: the
 * rotating trail, the arc, the expanding waves and the breathing core. mode() blends the tint over
 * 240 ms and restarts the loop with the new period. relancer() runs the infinite loop only while
 * the view is visible and animations are enabled; otherwise it freezes phase at 0.35. Visibility
 * changes and detachment stop the loop.
 */
package fr.valvano.sikour.qs;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Halo animé indiquant l'état : connexion, prêt, demande ou session.
 * Dessiné entièrement au Canvas.
 */
public class HaloEtat extends View {
    /**
     * Values outside these four take the amber tint and the 1400 ms period.
     */
    static final int CONNEXION = 0, PRET = 1, DEMANDE = 2, SESSION = 3;

    /**
     * This stroke paint is shared by the ticks, rings, arc and core outline, and its width and
     * colour are reset before each use.
     */
    private final Paint trait = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint plein = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Receives a new radial gradient on every frame.
     */
    private final Paint lueur = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private float phase; // 0..1, moteur commun des animations
    private ValueAnimator boucle, transition;
    /**
     * Starts in CONNEXION with its amber tint, matching couleurDe(CONNEXION); during a transition
     * the colour lies between two tints.
     */
    private int mode = CONNEXION, couleur = 0xFFFFB547;
    private final float density;
    /**
     * Starts false, so no loop runs until the framework reports the view visible.
     */
    private boolean visible; // vue actuellement visible : sans ça, la boucle tourne pour rien

    public HaloEtat(Context c) { this(c, null); }
    public HaloEtat(Context c, AttributeSet a) {
        super(c, a);
        density = getResources().getDisplayMetrics().density;
        trait.setStyle(Paint.Style.STROKE);
        trait.setStrokeCap(Paint.Cap.ROUND);
        plein.setStyle(Paint.Style.FILL);
        // Phase 0.35 is the rest value that relancer also uses when the loop is stopped, giving a
        // fixed frame.
        phase = 0.35f;
        // Purement décoratif : ignoré par l'accessibilité
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Teinte de chaque mode. */
    static int couleurDe(int mode) {
        switch (mode) {
            case DEMANDE:    return 0xFFFF6B2C;
            case PRET:
            case SESSION:    return 0xFF3DF5C8;
            default:         return 0xFFFFB547;
        }
    }

    void mode(int m) {
        // Asking for the current mode again restarts neither the blend nor the loop.
        if (m == mode) return;
        mode = m;
        // A blend still running is stopped so two transitions never both write couleur.
        if (transition != null) transition.cancel();
        if (!Habillage.animations()) {
            // Animations coupées : teinte et rythme basculent d'un coup
            couleur = couleurDe(m);
            relancer();
            invalidate();
            return;
        }
        // The blend starts from the current colour, possibly mid-transition, so quick successive
        // changes stay continuous.
        final int de = couleur, vers = couleurDe(m);
        final ArgbEvaluator deux = new ArgbEvaluator();
        transition = ValueAnimator.ofFloat(0, 1).setDuration(240);
        transition.addUpdateListener(a -> {
            couleur = (int) deux.evaluate((float) a.getAnimatedValue(), de, vers);
            invalidate();
        });
        transition.start();
        // The loop is restarted so the new period applies at once.
        relancer();
        invalidate();
    }

    /** Période propre à chaque mode. */
    private long periode() {
        switch (mode) {
            case DEMANDE:    return 1300L;
            case PRET:       return 3200L;
            case SESSION:    return 2400L;
            default:         return 1400L; // CONNEXION et tout autre mode
        }
    }

    private void relancer() {
        // The previous loop is always dropped first, so at most one loop exists.
        if (boucle != null) { boucle.cancel(); boucle = null; }
        if (!visible || !Habillage.animations()) {
            phase = 0.35f; // repos : phase fixe
            invalidate();
            return;
        }
        // Phase runs 0 to 1 once per period, linearly for constant speed; in CONNEXION the arc
        // makes a full turn every 1.4 s.
        boucle = ValueAnimator.ofFloat(0, 1).setDuration(periode());
        boucle.setRepeatCount(ValueAnimator.INFINITE);
        boucle.setInterpolator(new LinearInterpolator());
        boucle.addUpdateListener(a -> { phase = (float) a.getAnimatedValue(); invalidate(); });
        boucle.start();
    }

    /** La boucle ne tourne que tant que la vue est réellement visible. */
    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // Only real changes are acted on, so repeated callbacks with the same value don't restart
        // the loop.
        if (isVisible != visible) { visible = isVisible; relancer(); }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Marked invisible so a later relancer call, for example from mode(), holds the rest phase
        // instead of starting a loop.
        visible = false;
        if (boucle != null) { boucle.cancel(); boucle = null; }
        super.onDetachedFromWindow();
    }

    private static int alpha(int argb, float a) {
        // Replaces the alpha channel with a in 0..1, scaled to 0–255 and clamped; a = 0.2 gives
        // 51.
        return Color.argb(Math.max(0, Math.min(255, Math.round(a * 255))),
                Color.red(argb), Color.green(argb), Color.blue(argb));
    }

    @Override
    protected void onDraw(Canvas k) {
        float w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        // The radius leaves a 2 dp margin; nothing is drawn when the view is too small for a
        // positive radius.
        float r = Math.min(w, h) / 2f - 2 * density;
        if (r <= 0) return;
        float coeur = r * 0.26f;     // rayon du cœur lumineux
        float anneau = r * 0.84f;    // rayon de l'anneau de graduations

        // Halo diffus, derrière tout : pulsé en PRET, constant sinon
        float puls = mode == PRET
                ? (float) (0.5 + 0.5 * Math.sin(phase * 2 * Math.PI)) : 0.6f;
        // In PRET, puls follows one sine per cycle between 0 and 1, so the glow's centre alpha
        // swings from 0.20 to 0.30; other modes hold 0.26.
        lueur.setShader(new RadialGradient(cx, cy, r,
                new int[] { alpha(couleur, 0.20f + 0.1f * puls), alpha(couleur, 0.05f), alpha(couleur, 0) },
                new float[] { 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
        k.drawCircle(cx, cy, r, lueur);

        // Anneau de graduations ; en PRET et SESSION, une traînée colorée
        // tourne avec la phase
        float rot = phase * 360f;
        // 72 ticks sit 5° apart, and every sixth one, at each 30°, is long.
        for (int i = 0; i < 72; i++) {
            float deg = i * 5f;
            boolean grand = i % 6 == 0;
            // navette is how far a tick lies behind the rotating head, kept in 0..360; for rot 10
            // and deg 350, -340 % 360 is -340, and adding 360 gives 20.
            float navette = ((rot - deg) % 360 + 360) % 360;
            // Ticks within 70° behind the head take the tint, fading linearly; navette 35 gives
            // chaud 0.5 and alpha 0.49.
            float chaud = (mode == SESSION || mode == PRET)
                    ? Math.max(0, 1f - navette / 70f) : 0f;
            trait.setStrokeWidth((grand ? 1.6f : 1.1f) * density);
            trait.setColor(chaud > 0 ? alpha(couleur, 0.18f + 0.62f * chaud)
                    : Color.argb(grand ? 46 : 26, 0xE8, 0xEC, 0xF6));
            // Subtracting 90 puts 0° at the top and runs clockwise, since canvas y grows downward.
            double rad = Math.toRadians(deg - 90);
            float dedans = anneau - (grand ? 7 : 4) * density;
            k.drawLine(cx + (float) Math.cos(rad) * dedans,
                    cy + (float) Math.sin(rad) * dedans,
                    cx + (float) Math.cos(rad) * anneau,
                    cy + (float) Math.sin(rad) * anneau, trait);
        }
        // Anneau fin entre graduations et cœur
        trait.setStrokeWidth(1 * density);
        trait.setColor(Color.argb(22, 0xE8, 0xEC, 0xF6));
        k.drawCircle(cx, cy, anneau - 12 * density, trait);

        // Arc tournant en connexion, ondes sinon
        if (mode == CONNEXION) {
            // The arc sits 2 dp inside the tick ring and sweeps 70° from the head angle, where -90
            // moves drawArc's zero from the right side to the top.
            arc.set(cx - anneau + 2 * density, cy - anneau + 2 * density,
                    cx + anneau - 2 * density, cy + anneau - 2 * density);
            trait.setStrokeWidth(2.5f * density);
            trait.setColor(alpha(couleur, 0.9f));
            k.drawArc(arc, rot - 90, 70, false, trait);
        } else {
            // prêt : deux ondes ; demande et session : trois, qui s'écartent du cœur
            int ondes = mode == PRET ? 2 : 3;
            for (int o = 0; o < ondes; o++) {
                // Waves are staggered by 1/ondes of a cycle; with three waves at phase 0.5, u is
                // 0.5, 0.833 and 0.167.
                float u = (phase + (float) o / ondes) % 1f;
                // This value only eases the radius: a wave moves outward fast and then slows,
                // reaching 75% of its travel at u = 0.5.
                float reste = (1 - u) * (1 - u);
                float rr = coeur + (anneau - 14 * density - coeur) * (1 - reste);
                trait.setStrokeWidth((2 - u) * density);
                // Opacity falls linearly with u while the stroke thins from 2 dp to 1 dp.
                trait.setColor(alpha(couleur, (1 - u) * (mode == PRET ? 0.35f : 0.55f)));
                k.drawCircle(cx, cy, rr, trait);
            }
        }

        // Noyau : disque teinté, bord lumineux, centre qui respire en DEMANDE et SESSION
        plein.setColor(alpha(couleur, 0.14f));
        k.drawCircle(cx, cy, coeur, plein);
        trait.setStrokeWidth(2 * density);
        trait.setColor(alpha(couleur, 0.95f));
        k.drawCircle(cx, cy, coeur, trait);
        // A dark inner disk masks the middle of the tinted core, leaving a ring.
        plein.setColor(0xFF070A12);
        k.drawCircle(cx, cy, coeur * 0.62f, plein);
        // Two breaths per cycle through the 4π factor, scaling the centre between 0.7 and 1.0.
        float respire = mode == SESSION || mode == DEMANDE
                ? (float) (0.85 + 0.15 * Math.sin(phase * 4 * Math.PI)) : 1f;
        // The gradient goes from white at the centre to full tint at 35% of its radius and stays
        // clamped beyond, so the outer part of the disk is solid tint.
        plein.setShader(new RadialGradient(cx, cy, coeur * 0.42f * respire,
                new int[] { 0xFFFFFFFF, couleur }, new float[] { 0f, 0.35f },
                Shader.TileMode.CLAMP));
        k.drawCircle(cx, cy, coeur * 0.36f * respire, plein);
        // The shader is cleared so the next frame's solid fills with plein are not painted through
        // the gradient.
        plein.setShader(null);
    }
}
