/*
 * Displays the session chat as a scrolling thread of bubbles and sends typed messages through
 * Hote. While started, it marks the discussion visible, registers as a Hote view, marks messages
 * read and clears the message notification. majHote copies the shared message list under its lock.
 * It appends bubbles only for messages beyond those already shown, and rebuilds the whole thread
 * if the list has become shorter.
 */
package fr.valvano.sikour.qs;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Discussion de la session : fil de bulles, saisie en bas. */
public class ActiviteDiscussion extends Activity implements Hote.Vue {

    private LinearLayout fil;
    private ScrollView defilement;
    private EditText saisie;
    private TextView titre;
    private View vide, point, envoyer;
    private Hote hote;
    /**
     * Number of messages already turned into bubbles in fil; the next majHote starts appending
     * from this index.
     */
    private int affiches;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activite_discussion);
        Habillage.bordABord(this, findViewById(R.id.contenu));
        hote = Hote.get(this);

        fil = findViewById(R.id.fil);
        defilement = findViewById(R.id.defilement);
        saisie = findViewById(R.id.saisie);
        titre = findViewById(R.id.discussion_titre);
        vide = findViewById(R.id.vide);
        envoyer = findViewById(R.id.bt_envoyer);
        point = findViewById(R.id.point_session);

        findViewById(R.id.bt_fermer).setOnClickListener(x -> finish());
        envoyer.setOnClickListener(x -> envoyer());
        // The keyboard send action sends too, and returning true consumes it; any other action
        // falls through to default handling.
        saisie.setOnEditorActionListener((v, action, e) -> {
            if (action == EditorInfo.IME_ACTION_SEND) { envoyer(); return true; }
            return false;
        });
    }

    private void envoyer() {
        // Input is trimmed, so blank or whitespace-only text sends nothing and the field is left
        // as it is. No bubble is added here; bubbles only come from hote.discussion in majHote.
        String texte = saisie.getText().toString().trim();
        if (texte.isEmpty()) return;
        Habillage.pulsation(envoyer);
        hote.envoyerChat(texte);
        saisie.setText("");
    }

    @Override protected void onStart() {
        super.onStart();
        // The visibility flag is set before registering and cleared again in onStop.
        hote.discussionVisible = true;
        hote.ajouterVue(this);
        hote.messagesLus();
        Notifs.annulerMessages(this);     // les messages sont lus : on retire la notif
        // The immediate refresh fills the thread with existing messages on every start, without
        // waiting for a Hote change.
        majHote();
    }

    @Override protected void onStop() {
        hote.discussionVisible = false;
        hote.retirerVue(this);
        super.onStop();
    }

    @Override public void majHote() {
        boolean enSession = hote.enSession();
        titre.setText(enSession ? "avec " + hote.tech() : "session terminée");
        point.setBackgroundTintList(ColorStateList.valueOf(
                getColor(enSession ? R.color.k_signal : R.color.k_texte_3)));
        envoyer.setEnabled(enSession);
        saisie.setEnabled(enSession);

        List<Hote.Message> liste;
        // The copy is taken under the same lock as the shared list, so building the bubbles below
        // does not hold the lock or see concurrent changes.
        synchronized (hote.discussion) { liste = new ArrayList<>(hote.discussion); }
        // Liste raccourcie : on repart d'un fil propre
        if (liste.size() < affiches) { fil.removeAllViews(); affiches = 0; }
        vide.setVisibility(liste.isEmpty() ? View.VISIBLE : View.GONE);

        // Density converts dp to pixels: at 2.0, padding is 24 px vertically and 28 px
        // horizontally, and the side margin is 96 px.
        float d = getResources().getDisplayMetrics().density;
        for (int i = affiches; i < liste.size(); i++) {
            Hote.Message m = liste.get(i);
            TextView bulle = new TextView(this);
            SpannableStringBuilder txt = new SpannableStringBuilder();
            txt.append(m.de).append("  ·  ").append(m.heure);
            // Both spans cover only the sender and time header, because the text appended
            // afterwards falls outside their exclusive bounds.
            txt.setSpan(new ForegroundColorSpan(getColor(m.moi ? R.color.k_orange : R.color.k_texte_3)),
                    0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txt.setSpan(new AbsoluteSizeSpan(12, true), 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txt.append("\n").append(m.texte);
            bulle.setText(txt);
            bulle.setTextColor(getColor(R.color.k_texte));
            bulle.setTextSize(15);
            bulle.setLineSpacing(0, 1.15f);
            bulle.setTextIsSelectable(true);
            bulle.setBackgroundResource(m.moi ? R.drawable.bulle_moi : R.drawable.bulle_eux);
            int pv = (int) (12 * d), ph = (int) (14 * d);
            bulle.setPadding(ph, pv, ph, pv);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Own messages sit on the right with a 48 dp left margin; the technician's sit on the
            // left with a 48 dp right margin.
            lp.gravity = m.moi ? Gravity.END : Gravity.START;
            lp.topMargin = (int) (10 * d);
            lp.leftMargin = m.moi ? (int) (48 * d) : 0;
            lp.rightMargin = m.moi ? 0 : (int) (48 * d);
            fil.addView(bulle, lp);
            // affiches is only updated after the loop, so when the thread starts empty (first fill
            // or rebuild), no bubble is animated.
            if (affiches > 0) Habillage.entree(bulle, 0); // pas d'anim sur le préremplissage
        }
        affiches = liste.size();
        // The scroll is posted so it runs after the new bubbles have been laid out.
        defilement.post(() -> defilement.fullScroll(View.FOCUS_DOWN));
    }
}
