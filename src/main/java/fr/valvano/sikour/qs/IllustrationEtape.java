/*
 * Draws, with no images, one of three small screens that show a setup step, and animates a pulsing
 * finger on the element to touch. The step is read once, in the constructor, from the android
 * "tag" attribute. Any value other than 1 or 2 draws the permission dialog, and a missing or
 * non-numeric tag keeps step 1. The field phase drives everything: a looping ValueAnimator moves
 * it from 0 to 1 while the view is visible and animations are allowed, and otherwise it is fixed
 * at 0.6. onDraw reads phase for the finger ring, the toggle switch and the button highlight.
 * Paint, textPaint and r are reused across every drawing helper, so each helper sets its own style
 * and colour before drawing.
 */
package fr.valvano.sikour.qs;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Petite scène vectorielle dessinée (sans image) qui anime une étape de
 * l'activation du service. Trois écrans : Accessibilité, Applications
 * installées, et la modale « Autoriser Sikour QS ? ». Un doigt fantôme
 * pulse en boucle sur l'élément à toucher.
 *
 * tag XML : 1 = Accessibilité, 2 = Applications installées, 3 = Autorisation.
 */
public class IllustrationEtape extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final RectF r = new RectF();

	private int etape = 1;
	/**
	 * The resting value 0.6 is past every step-3 threshold, so the still frame shows the switch
	 * on, the button lit and the finger on the button.
	 */
	private float phase = 0.6f; // 0..1, avance le long de la boucle
	private ValueAnimator boucle;
	private final float density;
	/**
	 * Replaced in the constructor by the string resource; used as the step-3 header and as the
	 * highlighted row in step 2.
	 */
	private String nomAcces = "Sikour QS – contrôle à distance";

	public IllustrationEtape(Context c, AttributeSet a) {
		super(c, a);
		density = getResources().getDisplayMetrics().density;
		if (a != null) {
			try {
				// getAttributeValue returns null when there is no tag, and parseInt then throws,
				// so etape stays 1.
				etape = Integer.parseInt(
					a.getAttributeValue("http://schemas.android.com/apk/res/android", "tag"));
			} catch (Exception ignore) {}
		}
		try {
			textPaint.setTypeface(getResources().getFont(R.font.barlow));
		} catch (Exception ignore) {}
		nomAcces = c.getString(R.string.acces_nom);
		// The scene is decorative, so accessibility services skip it.
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
	}

	public IllustrationEtape(Context c) { this(c, null); }

	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		// The height is in dp: 118 for the two-row list and 156 for the other screens. The width
		// takes the spec size whatever its mode.
		int h = (etape == 2 ? 118 : 156);
		setMeasuredDimension(MeasureSpec.getSize(wSpec), Math.round(h * density));
	}

	@Override
	public void onVisibilityAggregated(boolean visible) {
		super.onVisibilityAggregated(visible);
		// Any running loop is cancelled first, so repeated visibility changes never leave two
		// animators writing phase.
		if (boucle != null) { boucle.cancel(); boucle = null; }
		if (visible && Habillage.animations()) {
			// Les étapes 1-2 bougent aussi : un doigt qui pulse en continu.
			boucle = ValueAnimator.ofFloat(0f, 1f).setDuration(2200);
			boucle.setRepeatCount(ValueAnimator.INFINITE);
			boucle.setInterpolator(new LinearInterpolator());
			boucle.addUpdateListener(an -> { phase = (float) an.getAnimatedValue(); invalidate(); });
			boucle.start();
		} else {
			// Without animations the view stops on the 0.6 frame and redraws once.
			phase = 0.6f;
			invalidate();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The loop is cancelled on detach so the animator no longer calls back into a view that is
		// off screen.
		if (boucle != null) { boucle.cancel(); boucle = null; }
		super.onDetachedFromWindow();
	}

	private void texte(Canvas c, String t, float x, float y, float sp, int argb, boolean gras, float maxW) {
		textPaint.setTextSize(sp * density);
		textPaint.setColor(argb);
		textPaint.setFakeBoldText(gras);
		// Text wider than maxW is cut with an ellipsis, so long localised names stay inside their
		// row.
		CharSequence ell = TextUtils.ellipsize(t, textPaint, maxW, TextUtils.TruncateAt.END);
		c.drawText(ell, 0, ell.length(), x, y, textPaint);
	}

	/** Dessine un « doigt » (point lumineux qui pulse) à (cx, cy). */
	private void doigt(Canvas c, float cx, float cy) {
		// The ring grows from 10 dp to 26 dp and fades from alpha 200 to 0 over one loop; at phase
		// 0.5 it is 18 dp wide with alpha 100. The two filled circles stay fixed.
		float r1 = (10f + 16f * phase) * density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.5f * density);
		paint.setColor(Color.argb(Math.round(200 * (1f - phase)), 255, 107, 44));
		c.drawCircle(cx, cy, r1, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(70, 255, 255, 255));
		c.drawCircle(cx, cy, 11 * density, paint);
		paint.setColor(Color.argb(230, 255, 255, 255));
		c.drawCircle(cx, cy, 5 * density, paint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		r.set(0, 0, w, h);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFF0C1120);
		canvas.drawRoundRect(r, 12 * density, 12 * density, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1f * density);
		paint.setColor(0x1FFFFFFF);
		canvas.drawRoundRect(r, 12 * density, 12 * density, paint);

		float pad = 14 * density;
		float cw = w - 2 * pad;

		// Steps 1 and 2 use fixed headers; step 3 uses the accessibility service name.
		String entete = etape == 1 ? "Accessibilité"
				: etape == 2 ? "Applications installées" : nomAcces;
		// En-tête : une flèche « retour » + le titre.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.6f * density);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(0xFF9AA4BD);
		// cy is the vertical centre of the back arrow, which is drawn as a shaft and two barbs
		// from its left tip.
		float cy = pad + 10 * density;
		canvas.drawLine(pad, cy, pad + 8 * density, cy, paint);
		canvas.drawLine(pad, cy, pad + 4 * density, cy - 4 * density, paint);
		canvas.drawLine(pad, cy, pad + 4 * density, cy + 4 * density, paint);
		texte(canvas, entete, pad + 18 * density, cy + 5 * density, 14, 0xFFE8ECF6, true,
			cw - 20 * density);

		float top = pad + 28 * density;
		float rowH = 31 * density;

		if (etape == 1) {
			// Liste de services : le 2e (Applications installées) est mis en avant.
			String[] noms = { "TalkBack", "Taille et affichage", "Applications installées", "Sous-titres" };
			// Three rows are drawn from four names: row 0 is noms[0], row 1 is noms[2]
			// (highlighted) and row 2 is noms[3], so noms[1] is never shown.
			for (int i = 0; i < 3; i++) {
				float y = top + i * (rowH + 4 * density);
				ligne(canvas, pad, y, cw, rowH, i == 0 ? noms[0] : (i == 1 ? noms[2] : noms[3]),
					i == 1, false);
			}
			// Doigt qui presse le 2e service (les applis installées).
			float dx = pad + cw - 40 * density;
			// Row 1 starts one row height plus the 4 dp gap below top; adding half a row puts the
			// finger at its vertical centre.
			float dy = top + (rowH + 4 * density) + rowH / 2f;
			doigt(canvas, dx, dy);
		} else if (etape == 2) {
			// Liste : le service Sikour QS surligné, avec son icône.
			ligne(canvas, pad, top, cw, rowH, nomAcces, true, true);
			ligne(canvas, pad, top + rowH + 4 * density, cw, rowH, "Autre service", false, false);
			doigt(canvas, pad + cw - 40 * density, top + rowH / 2f);
		} else {
			// Modale : l'interrupteur s'active, puis le bouton « Autoriser » s'allume.
			float s0 = 0.15f, s1 = 0.35f; // portion de la boucle où ça se passe
			// g ramps linearly from 0 to 1 while phase goes from 0.15 to 0.35, and is clamped
			// outside that range; phase 0.25 gives g = 0.5.
			float g = phase < s0 ? 0 : (phase > s1 ? 1 : (phase - s0) / (s1 - s0));
			// Ligne de fond
			r.set(pad, top, pad + cw, top + rowH);
			paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF131A2E);
			canvas.drawRoundRect(r, 8 * density, 8 * density, paint);
			texte(canvas, "Utiliser Sikour QS", pad + 12 * density, top + rowH / 2f + 5 * density,
				13, 0xFFE8ECF6, false, cw - 80 * density);
			// Interrupteur
			float swW = 36 * density, swH = 20 * density;
			float swX = pad + cw - swW - 12 * density, swY = top + (rowH - swH) / 2f;
			r.set(swX, swY, swX + swW, swY + swH);
			// The track colour runs from the dark tone to the accent colour with g, and its alpha
			// rises from 70 to 190; at g = 0.5 the alpha is 130. When g is 0 the opaque dark tone
			// is used.
			paint.setColor(g > 0 ? Color.argb(Math.round(70 + 120 * g), Color.red(blend(0xFF1B2440, 0xFF3DF5C8, g)),
				Color.green(blend(0xFF1B2440, 0xFF3DF5C8, g)), Color.blue(blend(0xFF1B2440, 0xFF3DF5C8, g))) : 0xFF1B2440);
			canvas.drawRoundRect(r, swH / 2, swH / 2, paint);
			// Pastille
			paint.setColor(g > 0.5f ? 0xFF3DF5C8 : 0xFF9AA4BD);
			// The knob starts at the left end and moves right by (swW − swH)·g, that is 16 dp at g
			// = 1.
			canvas.drawCircle(swX + swH / 2 + (swW - swH) * g, swY + swH / 2, swH / 2 - 3 * density, paint);

			// Boîte de dialogue
			float boxY = top + rowH + 12 * density;
			r.set(pad + cw * 0.18f, boxY, pad + cw * 0.82f, h - pad);
			paint.setColor(0xFF1B2440);
			canvas.drawRoundRect(r, 10 * density, 10 * density, paint);
			texte(canvas, "Autoriser Sikour QS\u00a0?", r.left + 12 * density, boxY + 20 * density,
				12, 0xFF9AA4BD, false, r.width() - 24 * density);
			// Bouton « Autoriser » : s'allume dans la seconde moitié de la boucle.
			float bw = 84 * density, bh = 24 * density;
			float bx = r.right - bw, by = r.bottom - bh - 10 * density;
			// The button's left edge is bw from the box's right edge and its right edge is 12 dp
			// in, so the button is 72 dp wide.
			RectF btn = new RectF(bx, by, r.right - 12 * density, by + bh);
			// The same 0.45 threshold decides the button highlight and where the finger is drawn,
			// so the finger reaches the button just as it lights up.
			boolean pret = phase > 0.45f;
			paint.setColor(pret ? 0x33FF6B2C : 0x14FFFFFF);
			canvas.drawRoundRect(btn, 6 * density, 6 * density, paint);
			if (pret) {
				paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f * density);
				paint.setColor(0xFFFF6B2C); canvas.drawRoundRect(btn, 6 * density, 6 * density, paint);
				paint.setStyle(Paint.Style.FILL);
			}
			// textPaint is shared, so the alignment is set back to LEFT right after the centred
			// label; without that, every later text would be centred on x.
			textPaint.setTextAlign(Paint.Align.CENTER);
			texte(canvas, "Autoriser", btn.centerX(), btn.centerY() + 4 * density, 12,
				pret ? 0xFFFF6B2C : 0xFF9AA4BD, true, btn.width());
			textPaint.setTextAlign(Paint.Align.LEFT);

			// Le doigt appuie d'abord sur l'interrupteur, puis sur « Autoriser ».
			if (phase < 0.45f) doigt(canvas, swX + swW / 2f, swY + swH / 2f);
			else doigt(canvas, btn.right - 6 * density, btn.bottom - 2 * density);
		}
	}

	/** Ligne de liste : surlignée si active, avec une icône optionnelle. */
	private void ligne(Canvas canvas, float x, float y, float w, float h, String nom,
	                   boolean actif, boolean icone) {
		r.set(x, y, x + w, y + h);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(actif ? 0x24FF6B2C : 0xFF131A2E);
		canvas.drawRoundRect(r, 8 * density, 8 * density, paint);
		if (actif) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1.5f * density);
			paint.setColor(0xFFFF6B2C);
			canvas.drawRoundRect(r, 8 * density, 8 * density, paint);
		}
		float tx = x + 12 * density;
		if (icone) {
			RectF ic = new RectF(tx, y + (h - 20 * density) / 2f,
				tx + 20 * density, y + (h + 20 * density) / 2f);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFF070A12);
			canvas.drawRoundRect(ic, 5 * density, 5 * density, paint);
			paint.setColor(0xFFE8ECF6);
			canvas.drawRect(ic.left + 5 * density, ic.top + 4 * density,
				ic.left + 8 * density, ic.bottom - 4 * density, paint);
			paint.setColor(0xFFFF6B2C);
			canvas.drawCircle(ic.left + 13 * density, ic.top + 13 * density, 3.5f * density, paint);
			tx += 28 * density;
		}
		// The width left for the label keeps 56 dp clear at the right for the chevron, and the
		// finger drawn there.
		texte(canvas, nom, tx, y + h / 2f + 5 * density, 13,
			actif ? 0xFFE8ECF6 : 0xFF9AA4BD, actif,
			w - (tx - x) - 56 * density);
		// Chevron de navigation
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.5f * density);
		paint.setColor(0xFF5F6A86);
		float ax = x + w - 14 * density;
		canvas.drawLine(ax - 4 * density, y + h / 2f - 5 * density, ax, y + h / 2f, paint);
		canvas.drawLine(ax - 4 * density, y + h / 2f + 5 * density, ax, y + h / 2f, paint);
	}

	/**
	 * Each RGB channel is interpolated on its own and the result is opaque; callers that need
	 * transparency apply their own alpha, as the step-3 switch does.
	 */
	private static int blend(int a, int b, float t) {
		int ra = Color.red(a), rb = Color.red(b);
		int ga = Color.green(a), gb = Color.green(b);
		int ba = Color.blue(a), bb = Color.blue(b);
		return Color.rgb(Math.round(ra + (rb - ra) * t),
			Math.round(ga + (gb - ga) * t), Math.round(ba + (bb - ba) * t));
	}
}
