/*
 * Draws a countdown ring: onDraw works out how much of the delay is left from the stored deadline
 * and total duration, picks an urgency color, then paints a halo, a faint background ring, the
 * active arc with a glowing tip, a dark central disc and the initials. The setters echeance,
 * indetermine and initiales only store state and call invalidate. onDraw keeps scheduling its own
 * redraw while the view is shown, so the arc empties with no outside timer. In indeterminate mode
 * the deadline is ignored and a fixed 100° arc turns once every 1.2 s.
 */
package fr.valvano.sikour.qs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Anneau de compte à rebours : un arc lumineux (orange, puis rouge dans les
 * 8 dernières secondes) qui se vide au fil du délai, des initiales au centre,
 * le tout entouré d'une douce aura. En mode indéterminé, un arc tourne pour
 * signaler une action en cours.
 */
public class AnneauCompteur extends View {

    private final Paint trait = new Paint(Paint.ANTI_ALIAS_FLAG); // arc principal
    private final Paint plein = new Paint(Paint.ANTI_ALIAS_FLAG); // aura + pastille centrale + dot
    private final Paint texte = new Paint(Paint.ANTI_ALIAS_FLAG); // initiales
    private final RectF arc = new RectF();
    // Échéance et durée ignorées tant que indetermine == true.
    private long echeance;
    private boolean indetermine;
    /**
     * Default total of 30 s until echeance() is called. echeance() never lets it fall below 1 ms,
     * so the division in onDraw cannot divide by zero.
     */
    private long duree = 30_000;
    private String initiales = "";
    /**
     * Read once in the constructor. Every stroke width, margin and radius in onDraw is a dp value
     * multiplied by it.
     */
    private final float densite;

    public AnneauCompteur(Context contexte) { this(contexte, null); }
    public AnneauCompteur(Context contexte, AttributeSet attrs) {
        super(contexte, attrs);
        densite = getResources().getDisplayMetrics().density;
        trait.setStyle(Paint.Style.STROKE);
        trait.setStrokeCap(Paint.Cap.ROUND);
        texte.setTextAlign(Paint.Align.CENTER);
        texte.setColor(0xFFE8ECF6);
        Typeface police;
        // If the bundled font cannot be loaded, the bold default typeface is used, and either one
        // is then made bold.
        try { police = getResources().getFont(R.font.quantico); } catch (Exception e) { police = Typeface.DEFAULT_BOLD; }
        texte.setTypeface(Typeface.create(police, Typeface.BOLD));
        // The ring is kept out of accessibility services because it carries no readable content of
        // its own.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Fin d'échéance (System.currentTimeMillis()) et durée totale, en ms. */
    void echeance(long fin, long dureeMs) {
        // onDraw compares the deadline with System.currentTimeMillis(), so it must be on that
        // clock. Example: a deadline 20 s away with dureeMs = 30 000 starts the arc at two thirds
        // of a full turn.
        echeance = fin;
        duree = Math.max(1, dureeMs);
        indetermine = false;
        invalidate();
    }

    /**
     * Bascule en mode indéterminé : l'arc se met à tourner sans fin au lieu
     * d'afficher un décompte, sans toucher à l'échéance ni au centre.
     */
    void indetermine(boolean actif) {
        // Returns early when the state is unchanged, so no redraw is requested for nothing.
        if (indetermine == actif) return;
        indetermine = actif;
        invalidate();
    }

    /** Calcule et affiche les initiales d'un nom (deux lettres au plus, « S » à défaut). */
    void initiales(String nom) {
        StringBuilder s = new StringBuilder();
        if (nom != null) {
            // Words are split on runs of whitespace, hyphens, underscores and dots. Each non-empty
            // word gives its first code point in upper case, so a surrogate pair stays whole.
            // Example: "jean-paul dupont" gives "JP", and the third word is skipped. The limit
            // counts UTF-16 units, so a single supplementary-plane letter already reaches it.
            for (String mot : nom.trim().split("[\\s\\-_.]+")) {
                if (!mot.isEmpty() && s.length() < 2) s.appendCodePoint(Character.toUpperCase(mot.codePointAt(0)));
            }
        }
        // A null name, an empty one, or one made only of separators falls back to "S".
        initiales = s.length() == 0 ? "S" : s.toString();
        invalidate();
    }

    private static int alpha(int col, float a) {
        // Keeps the color's RGB and replaces its alpha with a in 0..1, rounded and clamped to
        // 0..255. For example, a = 0.10 gives alpha 26.
        return Color.argb(Math.max(0, Math.min(255, Math.round(a * 255f))), Color.red(col), Color.green(col), Color.blue(col));
    }

    /**
     * Time origin of the spinner, taken on the uptime clock when the view is built, so changes to
     * the wall clock do not make the rotation jump.
     */
    private final long origine = SystemClock.uptimeMillis();

    @Override
    protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        // The radius leaves one stroke width plus 8 dp between the arc and the view edge, which is
        // room for the halo drawn out to r + 8 dp. Example: a 100 px square at density 2 gives r =
        // 50 − 10 − 16 = 24.
        float epaisseur = densite * 5f, r = Math.min(w, h) / 2f - epaisseur - 8f * densite;
        // A view too small for a ring draws nothing. Because this return comes before the redraw
        // is scheduled, no further frames are requested either.
        if (r <= 0) return;
        arc.set(cx - r, cy - r, cx + r, cy + r);
        // Fraction du compte à rebours encore à afficher ; ignorée en mode indéterminé.
        float frac = indetermine ? 1f
                : Math.max(0f, Math.min(1f, (float) (echeance - System.currentTimeMillis()) / (float) duree));
        // Couleur selon l'urgence : orange, puis rouge dans les 8 dernières secondes.
        // En mode indéterminé, couleur fixe.
        int couleur = indetermine ? 0xFF3DF5C8 : frac * duree <= 8_000 ? 0xFFFF4D63 : 0xFFFF6B2C;

        // Aura douce derrière l'anneau : un halo radial dans la couleur d'urgence
        // donne de la présence sans clignoter agressivement.
        plein.setShader(new RadialGradient(cx, cy, r + 8f * densite, new int[]{alpha(couleur, 0f), alpha(couleur, 0.10f), alpha(couleur, 0f)},
                new float[]{0.55f, 0.9f, 1f}, Shader.TileMode.CLAMP));
        // The gradient is transparent up to 55 % of its radius, peaks at 10 % opacity at 90 % and
        // fades out at the edge, which gives a thin glow just outside the ring.
        c.drawCircle(cx, cy, r + 8f * densite, plein);
        // The shared plein paint must have its shader cleared, or the later solid fills would be
        // painted with the gradient.
        plein.setShader(null);

        // Anneau de fond subtil, puis l'arc actif depuis le haut.
        trait.setStrokeWidth(epaisseur);
        // The full ring is drawn at a very low alpha so the emptied part of the countdown stays
        // faintly visible.
        trait.setColor(0x14FFFFFF);
        c.drawCircle(cx, cy, r, trait);
        // Angles start at −90°, the top of the circle, and sweep clockwise. Example: frac = 0.5
        // gives a 180° arc that ends at the bottom.
        float debut = -90f, balayage = 360f * frac;
        if (indetermine) {
            if (Habillage.animations()) {
                // Phase from 0 to 1 over a 1 200 ms period. For example, 300 ms after the origin
                // the arc starts at 0°, the three o'clock position.
                float tour = (SystemClock.uptimeMillis() - origine) % 1_200 / 1_200f;
                debut = tour * 360f - 90f;
            }
            // Arc de 100° qui tourne (fixe si les animations sont coupées).
            balayage = 100f;
        }
        trait.setColor(couleur);
        // Sweeps of half a degree or less are skipped, so an expired countdown shows neither an
        // arc nor a tip.
        if (balayage > 0.5f) c.drawArc(arc, debut, balayage, false, trait);
        // Point lumineux à la pointe de l'arc.
        if (balayage > 0.5f) {
            // The tip sits at the end of the sweep. The cosine and sine of that angle place it on
            // the circle of radius r.
            double angle = Math.toRadians(debut + balayage);
            float px = cx + (float) Math.cos(angle) * r, py = cy + (float) Math.sin(angle) * r;
            plein.setShader(new RadialGradient(px, py, 12f * densite, new int[]{alpha(couleur, 0.55f), alpha(couleur, 0f)}, null, Shader.TileMode.CLAMP));
            c.drawCircle(px, py, 12f * densite, plein);
            plein.setShader(null);
            plein.setColor(0xFFFFFFFF);
            // A small white dot over the glow forms the bright core of the tip.
            c.drawCircle(px, py, 2.6f * densite, plein);
        }

        // Pastille centrale sombre avec un contour sobre.
        float rayonCentral = r - 14f * densite;
        plein.setColor(0xFF131A2E);
        c.drawCircle(cx, cy, rayonCentral, plein);
        trait.setStrokeWidth(1f * densite);
        trait.setColor(0x1FFFFFFF);
        c.drawCircle(cx, cy, rayonCentral, trait);
        // Initiales, centrées optiquement sur le vrai contenu de la police.
        texte.setTextSize(rayonCentral * 0.72f);
        // The glyphs are sized to 72 % of the central disc's radius before the font metrics are
        // read.
        Paint.FontMetrics metriques = texte.getFontMetrics();
        // ascent is negative, so shifting the baseline by half of ascent plus descent centres the
        // font's box vertically on cy.
        c.drawText(initiales, cx, cy - (metriques.ascent + metriques.descent) / 2f, texte);

        // Redessine seulement tant que la vue est visible.
        if (getWindowVisibility() == VISIBLE && isShown()) {
            // Redraws continue only while the window and the view are visible. Once the view is
            // hidden the loop stops until something else invalidates the view.
            if (Habillage.animations()) {
                postInvalidateOnAnimation(); // animation fluide
            } else {
                // With animations off, the ring still refreshes four times a second so the
                // countdown keeps moving.
                postInvalidateDelayed(250);  // décompte au rythme du Handler
            }
        }
    }

}
