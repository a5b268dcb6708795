/*
 * Custom view that paints the home screen's night background: the solid night colour, with a
 * radial glow of the current state's colour from the top of the screen. accent() sets that colour
 * and its strength, blending from the previous accent over 240 ms unless animations are off.
 */
package fr.valvano.sikour.qs;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fond de nuit de l'accueil, teinté par l'état : une lueur de la couleur de
 * l'état descend du haut de l'écran.
 */
public class FondNuit extends View {

    private final Paint lueur = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Accent colour with the strength already folded into its alpha; starts transparent, so the
     * background stays plain night until the first accent().
     */
    private int teinte = 0x00070A12, cible = teinte;
    private ValueAnimator transition;

    public FondNuit(Context c) { this(c, null); }
    public FondNuit(Context c, AttributeSet a) {
        super(c, a);
        // Purement décoratif : ignoré par l'accessibilité
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Teinte le fond de la couleur de l'état, à la force donnée (0..1). */
    void accent(int couleur, float force) {
        int vers = Color.argb(Math.max(0, Math.min(255, Math.round(force * 255))),
                Color.red(couleur), Color.green(couleur), Color.blue(couleur));
        // The same accent again restarts nothing, as majHote calls this on every refresh.
        if (vers == cible) return;
        cible = vers;
        if (transition != null) transition.cancel();
        if (!Habillage.animations()) {
            teinte = vers;
            invalidate();
            return;
        }
        final int de = teinte;
        final ArgbEvaluator deux = new ArgbEvaluator();
        transition = ValueAnimator.ofFloat(0, 1).setDuration(240);
        transition.addUpdateListener(a -> {
            teinte = (int) deux.evaluate((float) a.getAnimatedValue(), de, vers);
            invalidate();
        });
        transition.start();
    }

    @Override
    protected void onDraw(Canvas k) {
        float w = getWidth(), h = getHeight();
        k.drawColor(0xFF070A12);
        if (w <= 0 || h <= 0 || Color.alpha(teinte) == 0) return;
        // The glow is centred above the top edge and reaches about two thirds of the height.
        lueur.setShader(new RadialGradient(w / 2f, -h * 0.1f, Math.max(w, h * 0.75f),
                new int[] { teinte, teinte & 0x00FFFFFF }, null, Shader.TileMode.CLAMP));
        k.drawRect(0, 0, w, h, lueur);
    }
}
