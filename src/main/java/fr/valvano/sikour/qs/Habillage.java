/*
 * Static helpers shared by screens for entrance fades, state swaps, edge-to-edge padding, button
 * icon centring and a tap pulse. Every animating helper checks animations() first. When the system
 * has animators disabled, views jump straight to their final alpha, translation and visibility.
 * COURBE and DUREE give all fades the same easing and 220 ms length; only pulsation uses its own
 * 180 ms. bordABord reads the container's padding at call time and adds system insets to that base
 * on every later inset pass, so it expects that padding to be the intended base.
 */
package fr.valvano.sikour.qs;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

/**
 * Outils d'habillage communs aux écrans : apparition échelonnée en fondu,
 * centrage des actions secondaires, rendu bord à bord, et coupure globale
 * des animations quand le système les a désactivées.
 */
final class Habillage {
    /**
     * Control points (0.2, 0.8) and (0.2, 1) give a curve that rises quickly and settles gently,
     * shared by every animation here.
     */
    static final Interpolator COURBE = new PathInterpolator(0.2f, 0.8f, 0.2f, 1f);
    static final long DUREE = 220;

    private Habillage() {}

    /** Vrai si l'affichage doit animer (animations non désactivées par le système). */
    static boolean animations() {
        // Follows the global animator duration scale, so it turns false when animations are
        // switched off in system settings.
        return ValueAnimator.areAnimatorsEnabled();
    }

    static int dp(Context c, float dp) {
        // Converts dp to whole pixels, rounding to nearest; for example 14 dp at density 2.75
        // gives 38.5, rounded to 39.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Active le rendu bord à bord : les encarts système s'ajoutent aux marges
     * existantes du conteneur.
     */
    static void bordABord(Activity a, View conteneur) {
        Window w = a.getWindow();
        // From API 30 the window stops fitting system windows directly; older releases get the
        // same drawing behind the bars through layout flags.
        if (Build.VERSION.SDK_INT >= 30) {
            w.setDecorFitsSystemWindows(false);
        } else {
            int fl = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            w.getDecorView().setSystemUiVisibility(fl);
        }
        // The base padding is captured once so repeated inset passes add to it instead of
        // accumulating: top padding 16 with a 24 px status bar yields 40 on every pass, not 40
        // then 64.
        final int mg = conteneur.getPaddingLeft(), mh = conteneur.getPaddingTop(),
                md = conteneur.getPaddingRight(), mb = conteneur.getPaddingBottom();
        conteneur.setOnApplyWindowInsetsListener((v, ins) -> {
            int gauche, haut, droite, bas;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets barre = ins.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout());
                // la zone du clavier compte aussi pour la marge du bas
                Insets clavier = ins.getInsets(
                        WindowInsets.Type.ime());
                gauche = barre.left; haut = barre.top;
                droite = barre.right;
                // The larger of bar and keyboard wins; with a 48 px navigation bar and an 800 px
                // keyboard the bottom padding grows by 800.
                bas = Math.max(barre.bottom, clavier.bottom);
            } else {
                // Before API 30 only the system window insets are read; cutout and keyboard get no
                // separate handling.
                gauche = ins.getSystemWindowInsetLeft();
                haut = ins.getSystemWindowInsetTop();
                droite = ins.getSystemWindowInsetRight();
                bas = ins.getSystemWindowInsetBottom();
            }
            v.setPadding(mg + gauche, mh + haut, md + droite, mb + bas);
            // Insets are returned unconsumed so children still receive them.
            return ins;
        });
        // Forces an inset pass so the padding applies even if insets were dispatched before the
        // listener was attached.
        conteneur.requestApplyInsets();
    }

    /** Fondu montant d'une rangée, échelonné par son index. */
    static void entree(View v, int index) {
        // Null views are ignored so callers can pass optional rows.
        if (v == null) return;
        if (!animations()) { // animations coupées → entrée instantanée
            v.setAlpha(1f);
            v.setTranslationY(0);
            return;
        }
        v.setAlpha(0f);
        // Each row starts 14 dp low and transparent, and the delay grows 45 ms per index; row 3
        // starts after 135 ms, so rows appear one after another.
        v.setTranslationY(dp(v.getContext(), 14));
        v.animate().alpha(1f).translationY(0)
                .setStartDelay(index * 45L).setDuration(DUREE)
                .setInterpolator(COURBE).start();
    }

    /** Bascule d'un état vers un autre par fondu. */
    static void fondu(View sortant, View entrant) {
        // Already in the target state, with incoming shown and outgoing hidden: nothing changes
        // and no fade restarts.
        if (entrant.getVisibility() == View.VISIBLE
                && sortant.getVisibility() != View.VISIBLE) return;
        if (!animations()) { // animations coupées → bascule instantanée
            sortant.setVisibility(View.GONE);
            entrant.setVisibility(View.VISIBLE);
            entrant.setAlpha(1f);
            return;
        }
        sortant.animate().cancel(); // annule une animation en cours
        // The outgoing view disappears at once; only the incoming one fades in, rising from 10 dp
        // below.
        sortant.setVisibility(View.GONE);
        entrant.setAlpha(0f);
        entrant.setTranslationY(dp(entrant.getContext(), 10));
        entrant.setVisibility(View.VISIBLE);
        // The start delay is reset to 0 because the view's property animator keeps a delay set
        // earlier, for example by entree.
        entrant.animate().alpha(1f).translationY(0)
                .setStartDelay(0).setDuration(DUREE)
                .setInterpolator(COURBE).start();
    }

    /** Apparition douce ou disparition immédiate d'un élément. */
    static void visible(View v, boolean visible) {
        int cible = visible ? View.VISIBLE : View.GONE;
        // Already in the target state, so repeated calls don't restart the fade.
        if (v.getVisibility() == cible) return;
        // Only showing animates; hiding, or any change with animations off, is immediate.
        if (animations() && visible) {
            v.setAlpha(0f);
            v.setVisibility(View.VISIBLE);
            v.animate().alpha(1f).setStartDelay(0)
                    .setDuration(DUREE).setInterpolator(COURBE).start();
        } else {
            v.animate().cancel(); // annule une animation en cours
            // Alpha goes back to 1 so a fade cancelled midway doesn't leave the view partly
            // transparent when it is next shown without animation.
            v.setAlpha(1f);
            v.setVisibility(cible);
        }
    }

    /**
     * Centre l'icône et le libellé d'un bouton en ajustant sa marge gauche,
     * sans descendre sous une marge minimale.
     */
    static void centrerIcone(final TextView v) {
        final int PAD = dp(v.getContext(), 16); // marge minimale de chaque côté
        final Runnable recentrer = () -> {
            // The start-relative drawable is checked first, falling back to the absolute left
            // drawable.
            Drawable[] d = v.getCompoundDrawablesRelative();
            Drawable icone = d[0] != null ? d[0] : v.getCompoundDrawables()[0];
            int largeur = v.getWidth();
            if (largeur == 0 || icone == null) return; // pas encore mesuré
            int texte = Math.round(v.getPaint().measureText(v.getText().toString()));
            int bloc = icone.getIntrinsicWidth() + v.getCompoundDrawablePadding() + texte;
            // The left padding centres the icon-plus-text block: width 300 and block 120 give 90,
            // while a block of 290 gives 5, which is clamped up to PAD.
            int bord = Math.max(PAD, (largeur - bloc) / 2);
            // Padding is only written when it changes, avoiding needless relayouts; the right
            // padding is always pinned to PAD.
            if (v.getPaddingLeft() != bord)
                v.setPadding(bord, v.getPaddingTop(), PAD, v.getPaddingBottom());
        };
        // Gravity stays at start so that the computed left padding alone positions the block.
        v.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
        // recalcul quand la largeur change ; la hauteur ne compte pas
        v.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> {
            // Posted so the measurement runs after the current layout pass has finished.
            if (r - l != or - ol) view.post(recentrer);
        });
        // et quand le texte change, en différé pour mesurer le nouveau texte
        v.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int n) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { v.post(recentrer); }
        });
        // This first attempt returns early while the width is still 0, and the layout listener
        // retries once the width is set.
        v.post(recentrer);
    }

    /** Brève pulsation d'échelle. */
    static void pulsation(View v) {
        // With animations off nothing happens and the scale is left as is.
        if (!animations()) return;
        // A running pulse is cancelled so rapid taps restart from 0.96 rather than stacking.
        v.animate().cancel();
        v.setScaleX(0.96f);
        v.setScaleY(0.96f);
        v.animate().scaleX(1f).scaleY(1f).setDuration(180)
                .setInterpolator(COURBE).start();
    }
}
