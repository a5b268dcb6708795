/*
 * Shows an incoming access request from a technician with a countdown ring and accept or refuse
 * buttons, then walks the user through the connection and screen-capture consent steps. While
 * started, the activity is registered as a view of the shared Hote, and a 250 ms tick on the main
 * looper calls majHote. majHote reads Hote state and picks one phase: request pending, acceptance
 * pending, projection expected, or ended. When projection is expected, it opens the system capture
 * dialog. A granted result is passed to ServiceSikour, and any other result tells Hote the
 * projection was refused; both paths then finish the activity.
 */
package fr.valvano.sikour.qs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/** Demande d'accès entrante : compte à rebours + autoriser / refuser. */
public class ActiviteDemande extends Activity implements Hote.Vue {

    /**
     * Request code that onActivityResult checks, so results from any other request are ignored.
     */
    private static final int CAPTURE = 1;

    private AnneauCompteur anneau;
    private TextView qui, texte, etiquette, delai, garantieControle, attenteTexte;
    private View boutons, garanties, attente;
    private Button autoriser;
    private Hote hote;
    /**
     * Last countdown value written to delai. It starts at -1 so the first tick always writes the
     * text; after that, the text and colour are rewritten only when the second changes.
     */
    private int dernieresSecondes = -1;

    private final Handler minuteur = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 250 ms, so the displayed seconds lag by at most a quarter second. It
     * is posted in onStart and removed in onStop, so it only runs while the activity is visible.
     */
    private final Runnable tic = new Runnable() {
        @Override public void run() { majHote(); minuteur.postDelayed(this, 250); }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activite_demande);
        Habillage.bordABord(this, findViewById(R.id.contenu));
        // The show-when-locked and turn-screen-on window flags are only added here below API level
        // 27.
        if (Build.VERSION.SDK_INT < 27) {
            // La fenêtre s'affiche par-dessus l'écran verrouillé et allume l'écran
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        hote = Hote.get(this);

        anneau = findViewById(R.id.anneau);
        qui = findViewById(R.id.demande_qui);
        texte = findViewById(R.id.demande_texte);
        etiquette = findViewById(R.id.demande_etiquette);
        delai = findViewById(R.id.demande_delai);
        boutons = findViewById(R.id.demande_boutons);
        garanties = findViewById(R.id.garanties);
        garantieControle = findViewById(R.id.garantie_controle);
        attente = findViewById(R.id.demande_attente);
        attenteTexte = findViewById(R.id.attente_texte);

        autoriser = findViewById(R.id.bt_autoriser);
        Habillage.centrerIcone(autoriser);
        // Accepting only sends the reply and leaves the activity open, so majHote can move on to
        // the connection and capture steps; refusing finishes at once.
        autoriser.setOnClickListener(v -> { Habillage.pulsation(v); hote.repondre(true, null); });
        findViewById(R.id.bt_refuser).setOnClickListener(v -> {
            hote.repondre(false, "refuse");
            finish();
        });

        // The cascade runs only on a fresh creation, not when state is restored. Visible children
        // get consecutive indexes 0, 1, 2…, so hidden blocks leave no gap in the timing, and the
        // button row always uses index 5.
        if (b == null) {
            // Entrée en cascade des blocs, puis de la rangée de réponse
            ViewGroup corps = findViewById(R.id.corps);
            int i = 0;
            for (int k = 0; k < corps.getChildCount(); k++) {
                if (corps.getChildAt(k).getVisibility() == View.VISIBLE) {
                    Habillage.entree(corps.getChildAt(k), i++);
                }
            }
            Habillage.entree(boutons, 5);
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // Hote can now call majHote on its own changes, and the tick also calls it regularly for
        // the countdown; onStop undoes both in reverse order.
        hote.ajouterVue(this);
        minuteur.post(tic);
    }

    @Override protected void onStop() {
        minuteur.removeCallbacks(tic);
        hote.retirerVue(this);
        super.onStop();
    }

    @Override public void majHote() {
        if (hote.demandeEnAttente()) {
            // Bloc demande
            String tech = hote.techAttente() == null ? "Un technicien" : hote.techAttente();
            qui.setText(tech);
            anneau.initiales(tech);
            // The ring receives Hote's deadline together with the full span of a request.
            anneau.echeance(hote.echeance(), Hote.DELAI_DEMANDE);
            texte.setText("Technicien Exemple · souhaite accéder à cet appareil.");

            // ServiceControle is checked again on every tick, so enabling control in settings
            // changes the wording and tint without reopening the activity.
            boolean actif = ServiceControle.active(this);
            garantieControle.setText(actif
                    ? "Il pourra toucher l’écran pour vous aider."
                    : "Il ne pourra pas toucher l’écran (contrôle à distance désactivé).");
            garantieControle.setCompoundDrawableTintList(ColorStateList.valueOf(
                    getColor(actif ? R.color.k_signal : R.color.k_ambre)));

            int s = hote.secondesRestantes();
            if (s != dernieresSecondes) {
                dernieresSecondes = s;
                delai.setText("Sans réponse, la demande sera refusée dans " + s + " s.");
                // The delay text turns red from 8 seconds down: s = 9 keeps k_texte_3, s = 8
                // switches to k_rouge.
                delai.setTextColor(getColor(s <= 8 ? R.color.k_rouge : R.color.k_texte_3));
            }
            boutons.setVisibility(View.VISIBLE);
            delai.setVisibility(View.VISIBLE);
            attente.setVisibility(View.GONE);
        } else if (hote.accepteEnAttente()) {
            etape("Connexion", "Connexion avec le technicien…", R.drawable.ic_serveur);
        } else if (hote.projectionAttendue()) {
            // Here the name comes from tech() rather than techAttente().
            String tech = hote.tech();
            qui.setText(tech);
            anneau.initiales(tech);
            etape("Dernière étape", "Touchez « Tout l’écran » puis « Partager » dans la fenêtre d’Android.",
                    R.drawable.ic_ecran);
            demanderCapture();
        } else if (!hote.enSession() || hote.projectionActive()) {
            finish();
        }
    }

    // Bloc d'attente : anneau indéterminé + étape en cours
    private void etape(String titre, String detail, int icone) {
        anneau.indetermine(true);
        etiquette.setText(titre);
        etiquette.setTextColor(getColor(R.color.k_signal));
        texte.setText("Technicien Exemple");
        attenteTexte.setText(detail);
        ((ImageView) findViewById(R.id.attente_icone)).setImageResource(icone);
        // The swap from buttons to the waiting block happens only while the buttons are still
        // visible, so later ticks refresh the text and icon without replaying the visibility
        // animation.
        if (boutons.getVisibility() == View.VISIBLE) {
            boutons.setVisibility(View.GONE);
            delai.setVisibility(View.GONE);
            garanties.setVisibility(View.GONE);
            Habillage.visible(attente, true);
        }
    }

    private void demanderCapture() {
        // Hote is notified before the dialog is launched.
        hote.projectionDemandee();
        MediaProjectionManager mpm = getSystemService(MediaProjectionManager.class);
        // Android 14+ : configuration pour l'écran par défaut
        Intent intention = Build.VERSION.SDK_INT >= 34
                ? mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
                : mpm.createScreenCaptureIntent();
        // If no activity can show the capture dialog, Hote records a refusal and the screen closes
        // instead of waiting.
        try {
            startActivityForResult(intention, CAPTURE);
        } catch (ActivityNotFoundException e) {
            hote.projectionRefusee();   // pas de dialogue possible
            finish();
        }
    }

    @Override protected void onActivityResult(int requete, int code, Intent donnees) {
        super.onActivityResult(requete, code, donnees);
        if (requete != CAPTURE) return;
        // A granted capture passes the result code and data as extras to ServiceSikour. Because
        // the service is started with startForegroundService, it has to promote itself to the
        // foreground shortly after starting.
        if (code == RESULT_OK && donnees != null) {
            startForegroundService(new Intent(this, ServiceSikour.class)
                    .setAction(ServiceSikour.ACTION_PROJECTION)
                    .putExtra(ServiceSikour.EXTRA_CODE, code)
                    .putExtra(ServiceSikour.EXTRA_DONNEES, donnees));
        } else {
            hote.projectionRefusee();
        }
        // Reached after both a grant and a refusal, so this screen never stays open after the
        // capture dialog.
        finish();
    }

    /**
     * Back only does something while a request is pending, where it counts as a refusal. In other
     * phases super is not called, so the press is swallowed and the activity stays open.
     */
    @Override public void onBackPressed() {
        if (hote.demandeEnAttente()) {
            hote.repondre(false, "refuse");
            finish();
        }
    }
}
