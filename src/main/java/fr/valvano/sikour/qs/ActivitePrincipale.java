/*
 * Main screen that shows either a home view with the ID and password or a live-session view,
 * chosen from the shared Hote state. Between onStart and onStop the activity is registered as a
 * Hote view, so Hote can call majHote, which repaints the whole screen from Hote getters. A
 * self-rescheduling Runnable on the main-thread Handler ticks the session timer over the same
 * window. User actions are forwarded to Hote or the background service: copying, a new password,
 * replying, sending files, ending the session and quitting. Picked files come back through
 * onActivityResult.
 */
package fr.valvano.sikour.qs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

/**
 * L'appli au repos : grande carte ID + mot de passe, statut, liens rapides.
 */
public class ActivitePrincipale extends Activity implements Hote.Vue {

    /**
     * Request code for the document picker; onActivityResult drops any result that does not carry
     * it.
     */
    private static final int CHOIX_FICHIER = 1;

    private Hote hote;
    /**
     * Bound to the main looper so chrono runs on the UI thread and may touch views directly.
     */
    private final Handler minuteur = new Handler(Looper.getMainLooper());

    // Vues
    private FondNuit fond;
    private HaloEtat halo, haloSession;
    private TextView etatTitre, etatTexte, etatDernier, texteId, texteMdp, texteConnexion;
    private View pointConnexion;
    private Button btCopier, btRepondre;
    private View vueAccueil, vueSession, carteAcces;
    // Session
    private TextView sessionDuree, sessionTech, sessionInitiales, sessionTexte,
            puceEcran, puceControle, badge;
    /**
     * Last password put on screen; it stays null until the first majHote, so the first display
     * skips the fade and only later changes fade in.
     */
    private String mdpAffiche;
    // Chronomètre de session
    private final Runnable chrono = new Runnable() {
        // Refreshes the timer and re-posts itself every second until onStop removes it; majDuree
        // returns at once outside a session, so the loop does nothing on the home view.
        @Override public void run() {
            majDuree();
            minuteur.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle etat) {
        super.onCreate(etat);
        setContentView(R.layout.activite_principale);
        Habillage.bordABord(this, findViewById(R.id.contenu));
        sortieSplash();

        hote = Hote.get(this);
        fond = findViewById(R.id.fond);
        halo = findViewById(R.id.halo);
        haloSession = findViewById(R.id.halo_session);
        // The session halo stays in SESSION, while majHote switches the home halo between
        // CONNEXION, PRET and DEMANDE.
        haloSession.mode(HaloEtat.SESSION);
        etatTitre = findViewById(R.id.etat_titre);
        etatTexte = findViewById(R.id.etat_texte);
        etatDernier = findViewById(R.id.etat_dernier);
        texteId = findViewById(R.id.texte_id);
        texteMdp = findViewById(R.id.texte_mdp);
        texteConnexion = findViewById(R.id.texte_connexion);
        pointConnexion = findViewById(R.id.point_connexion);
        vueAccueil = findViewById(R.id.vue_accueil);
        vueSession = findViewById(R.id.vue_session);
        carteAcces = findViewById(R.id.carte_acces);
        btRepondre = findViewById(R.id.bt_repondre);
        btCopier = findViewById(R.id.bt_copier);

        sessionDuree = findViewById(R.id.session_duree);
        sessionTech = findViewById(R.id.session_tech);
        sessionInitiales = findViewById(R.id.session_initiales);
        sessionTexte = findViewById(R.id.session_texte);
        puceEcran = findViewById(R.id.puce_ecran);
        puceControle = findViewById(R.id.puce_controle);
        badge = findViewById(R.id.badge_messages);

        // Icônes + texte : on recentre tout l'ensemble à la main.
        Habillage.centrerIcone(btCopier);
        Habillage.centrerIcone(btRepondre);
        Habillage.centrerIcone(findViewById(R.id.bt_terminer));

        findViewById(R.id.bt_nouveau).setOnClickListener(v -> {
            // With animations off the rotation is 0°, so the 240 ms animation runs without visible
            // motion.
            v.animate().rotationBy(Habillage.animations() ? 360 : 0).setDuration(240)
                    .setInterpolator(Habillage.COURBE).start();
            hote.nouveauMdp();
        });
        btCopier.setOnClickListener(v -> copier());
        // Tapping the ID copies the same text as the copy button.
        texteId.setOnClickListener(v -> copier());
        btRepondre.setOnClickListener(v -> hote.ouvrirDemande());
        carteAcces.setOnClickListener(v -> startActivity(new Intent(this, ActiviteGuide.class)));
        findViewById(R.id.bt_discussion).setOnClickListener(v ->
                startActivity(new Intent(this, ActiviteDiscussion.class)));
        findViewById(R.id.bt_fichier).setOnClickListener(v -> choisirFichier());
        findViewById(R.id.bt_terminer).setOnClickListener(v -> confirmerFin());
        findViewById(R.id.bt_reglages).setOnClickListener(v ->
                startActivity(new Intent(this, ActiviteReglages.class)));
        findViewById(R.id.bt_quitter).setOnClickListener(v -> quitter());

        // Vue initiale, sans effet de fondu.
        boolean session = hote.enSession();
        // The first view is set directly with no fade; later switches go through Habillage.fondu
        // in majHote.
        vueAccueil.setVisibility(session ? View.GONE : View.VISIBLE);
        vueSession.setVisibility(session ? View.VISIBLE : View.GONE);

        // Apparition en cascade des sections (première création seulement).
        if (etat == null) {
            // Only children that are currently visible get a cascade index, so hidden sections
            // leave no gap in the staggering. For example, children that are visible, gone and
            // visible get indexes 0 and 1.
            View actif = session ? vueSession : vueAccueil;
            if (actif instanceof ViewGroup) {
                ViewGroup groupe = (ViewGroup) actif;
                int index = 0;
                for (int i = 0; i < groupe.getChildCount(); i++) {
                    if (groupe.getChildAt(i).getVisibility() == View.VISIBLE) {
                        Habillage.entree(groupe.getChildAt(i), index++);
                    }
                }
            }
        }
        demanderPermissions();
    }

    /** Android 12+ : sortie en fondu de l'écran de démarrage. */
    private void sortieSplash() {
        // getSplashScreen exists only from API 31, so older versions keep the system's default
        // exit.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        getSplashScreen().setOnExitAnimationListener(splash -> {
            // With animations off the splash is removed at once; otherwise it fades out while
            // growing 4% over 200 ms and is removed in the end action.
            if (!Habillage.animations()) {
                splash.remove();
                return;
            }
            splash.animate().alpha(0f).scaleX(1.04f).scaleY(1.04f).setDuration(200)
                    .setInterpolator(Habillage.COURBE)
                    .withEndAction(splash::remove).start();
        });
    }

    // --- Cycle de vie ------------------------------------------------

    @Override
    protected void onStart() {
        super.onStart();
        // The service is started on every onStart; the activity then registers with Hote and
        // repaints right away, without waiting for the next change.
        ServiceSikour.demarrer(this);
        hote.ajouterVue(this);
        majHote();
        // Paired with removeCallbacks in onStop, so only one timer loop runs while the activity is
        // started.
        minuteur.post(chrono);
        // Une demande en attente s'ouvre d'elle-même.
        if (hote.demandeEnAttente() || hote.projectionAttendue()) hote.ouvrirDemande();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // majHote polls ServiceControle.active, so coming back from another screen refreshes the
        // control chip and the guide card.
        majHote();
    }

    @Override
    protected void onStop() {
        // Stops the timer and detaches from Hote, mirroring the order set up in onStart.
        minuteur.removeCallbacks(chrono);
        hote.retirerVue(this);
        super.onStop();
    }

    /** Vérifie le presse-papiers quand la fenêtre prend le focus. */
    @Override
    public void onWindowFocusChanged(boolean aFocus) {
        super.onWindowFocusChanged(aFocus);
        // Android 10 and later let only the focused app read the clipboard, so the check waits for
        // focus.
        if (aFocus) hote.verifierPressePapier();
    }

    /** Retour : l'appli passe en arrière-plan sans se fermer. */
    @Override
    public void onBackPressed() {
        // The task goes to the back instead of finishing, so Hote and the service keep running.
        moveTaskToBack(true);
    }

    // --- Vue de l'État -----------------------------------------------

    @Override
    public void majHote() {
        // Rebuilds every field from Hote on each call, so repeated calls are harmless. The session
        // branch returns early, which leaves the home fields untouched during a session.
        boolean session = hote.enSession();
        if (session) Habillage.fondu(vueAccueil, vueSession);
        else Habillage.fondu(vueSession, vueAccueil);
        boolean controle = ServiceControle.active(this);

        int signal = getColor(R.color.k_signal), ambre = getColor(R.color.k_ambre),
                orange = getColor(R.color.k_orange);

        if (session) {
            // Mise en page « session ».
            fond.accent(signal, 0.14f);
            // A null technician name falls back to a generic label, used for the text and the
            // initials.
            String tech = hote.tech() == null ? "Technicien" : hote.tech();
            sessionTech.setText(tech);
            sessionInitiales.setText(initiales(tech));
            boolean projection = hote.projectionActive();
            puce(puceEcran, projection ? "Écran partagé" : "Partage en attente",
                    projection ? signal : ambre);
            puce(puceControle, controle ? "Contrôle actif" : "Affichage seul",
                    controle ? signal : ambre);
            // No projection shows instructions; projection with control says the technician can
            // drive the screen; projection alone says view-only.
            sessionTexte.setText(!projection
                    ? "Validez la fenêtre Android de partage d’écran («\u00a0Tout l’écran\u00a0»)."
                    : controle ? tech + " voit votre écran et peut le piloter. Vous gardez la main à tout moment."
                        : tech + " voit votre écran mais ne peut pas le toucher.");
            // Compteur de messages non lus.
            int nonLus = hote.nonLus();
            badge.setVisibility(nonLus > 0 ? View.VISIBLE : View.GONE);
            // The count is capped for display: 12 unread shows "9+". At 0 the badge is hidden,
            // though its text is still set to "0".
            badge.setText(nonLus > 9 ? "9+" : String.valueOf(nonLus));
            majDuree();
            return;
        }

        // Accueil : ID et mot de passe, fondu quand le mot de passe change.
        texteId.setText(Identite.formater(hote.id));
        String mdp = hote.mdp();
        // mdp must be non-null here because equals is called on it. Comparing with the last shown
        // value skips redundant updates and fades.
        if (!mdp.equals(mdpAffiche)) {
            if (mdpAffiche != null && Habillage.animations()) {
                texteMdp.setAlpha(0f);
                texteMdp.animate().alpha(1f).setDuration(220)
                        .setInterpolator(Habillage.COURBE).start();
            }
            mdpAffiche = mdp;
            texteMdp.setText(mdp);
        }
        // The guide card is hidden once the control service is active.
        Habillage.visible(carteAcces, !controle); // pas de rappel guidé si tout roule

        // Trace discrète du dernier acte.
        String dernier = hote.dernierStatut();
        // This text shows only when a status exists, the host is connected and no request is
        // pending.
        etatDernier.setText(dernier == null ? "" : dernier + " Nouveau mot de passe généré.");
        Habillage.visible(etatDernier, dernier != null && hote.connecte() && !hote.demandeEnAttente());

        // Bandeau d'état
        if (hote.demandeEnAttente() || hote.accepteEnAttente()) {
            halo.mode(HaloEtat.DEMANDE);
            fond.accent(orange, 0.16f);
            etatTitre.setText("Demande d’accès");
            etatTexte.setText((hote.techAttente() == null ? "Un technicien" : hote.techAttente())
                    + " souhaite accéder à cet appareil.");
            Habillage.visible(btRepondre, hote.demandeEnAttente());
            connexion(true);
        } else if (hote.connecte()) {
            halo.mode(HaloEtat.PRET);
            fond.accent(signal, 0.10f);
            etatTitre.setText("Prêt");
            etatTexte.setText("Votre technicien NEXALIS peut se connecter.");
            Habillage.visible(btRepondre, false);
            connexion(true);
        } else {
            halo.mode(HaloEtat.CONNEXION);
            fond.accent(ambre, 0.08f);
            etatTitre.setText("Connexion…");
            etatTexte.setText("Connexion au serveur NEXALIS en cours.");
            Habillage.visible(btRepondre, false);
            connexion(false);
        }
    }

    /** Point + libellé de connexion, teintés sans toucher au layout. */
    private void connexion(boolean enLigne) {
        // Signal colour plus "en ligne" when connected; amber dot with a muted label otherwise.
        int c = getColor(enLigne ? R.color.k_signal : R.color.k_ambre);
        pointConnexion.setBackgroundTintList(ColorStateList.valueOf(c));
        texteConnexion.setText(enLigne ? "en ligne" : "hors ligne");
        texteConnexion.setTextColor(enLigne ? c : getColor(R.color.k_texte_3));
    }

    /** Puce de la session : texte + pastille tintée. */
    private void puce(TextView vue, String texte, int couleur) {
        vue.setText(texte);
        vue.setTextColor(couleur);
        vue.setCompoundDrawableTintList(ColorStateList.valueOf(couleur));
        // The same colour tints the text, the compound drawable and the background.
        vue.setBackgroundTintList(ColorStateList.valueOf(couleur));
    }

    /** Met à jour le chronomètre. Ne fait rien hors session. */
    private void majDuree() {
        // A start of 0 means no start time yet, and it is skipped so the elapsed time is not
        // measured from boot. debutSession must be on the elapsedRealtime clock.
        if (!hote.enSession() || hote.debutSession() == 0) return;
        long s = (SystemClock.elapsedRealtime() - hote.debutSession()) / 1000;
        // 3725 s gives "1:02:05"; 125 s gives "02:05".
        sessionDuree.setText(s >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                : String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60));
    }

    /** Initiales pour le sceau de session : 2 lettres max, « S » par défaut. */
    static String initiales(String nom) {
        // Splits on runs of whitespace, hyphens, underscores or dots and keeps the upper-cased
        // first code point of the first two non-empty words. For example, "jean-luc picard" gives
        // "JL", and null or "  " gives "S".
        StringBuilder s = new StringBuilder();
        if (nom != null) {
            for (String mot : nom.trim().split("[\\s\\-_.]+")) {
                // The empty token produced by a leading separator such as "-abc" is skipped rather
                // than counted.
                if (mot.isEmpty() || s.length() >= 2) continue;
                s.appendCodePoint(Character.toUpperCase(mot.codePointAt(0)));
            }
        }
        return s.length() == 0 ? "S" : s.toString();
    }

    // --- Actions -----------------------------------------------------

    private void copier() {
        ClipboardManager cm = getSystemService(ClipboardManager.class);
        // The clip carries both the formatted ID and the current password.
        ClipData clip = ClipData.newPlainText("Sikour",
                "ID Sikour\u00a0: " + Identite.formater(hote.id) + "\nMot de passe\u00a0: " + hote.mdp());
        // On Android 13 and later, the sensitive flag makes the system hide the clip's content in
        // its copy preview.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(extras);
        }
        cm.setPrimaryClip(clip);
        Habillage.pulsation(btCopier);
        // Brève confirmation sur le bouton lui-même, sans toast.
        btCopier.setText("Copié");
        btCopier.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_coche, 0, 0, 0);
        btCopier.setTextColor(getColor(R.color.k_signal));
        btCopier.setCompoundDrawableTintList(ColorStateList.valueOf(getColor(R.color.k_signal)));
        // After 1600 ms the button returns to its normal text, icon and colours; every tap
        // schedules its own restore to that same state.
        btCopier.postDelayed(() -> {
            btCopier.setText("Copier l’ID et le mot de passe");
            btCopier.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_copier, 0, 0, 0);
            btCopier.setTextColor(getColor(R.color.k_texte));
            btCopier.setCompoundDrawableTintList(ColorStateList.valueOf(getColor(R.color.k_texte_2)));
        }, 1600);
    }

    /** Fin initiée par l'utilisateur, après confirmation. */
    private void confirmerFin() {
        // Only "Terminer" ends the session; "Continuer" just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Terminer la session\u00a0?")
                .setMessage((hote.tech() == null ? "Le technicien" : hote.tech())
                        + " ne verra plus votre écran. Un nouveau mot de passe sera généré.")
                .setPositiveButton("Terminer", (d, w) -> hote.terminerParUtilisateur())
                .setNegativeButton("Continuer", null)
                .show();
    }

    private void demanderPermissions() {
        // Notifications à partir d'Android 13 ; stockage avant Android 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }

    private void choisirFichier() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // If no app can pick documents, the tap does nothing.
        try {
            startActivityForResult(i, CHOIX_FICHIER);
        } catch (ActivityNotFoundException ignore) {
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != CHOIX_FICHIER || res != RESULT_OK || data == null) return;
        // Multi-select returns ClipData, while a single pick may come only as getData. ClipData is
        // checked first, so each file is sent once.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                hote.envoyerFichier(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            hote.envoyerFichier(data.getData());
        }
    }

    private void quitter() {
        // Runs only after confirmation: sends the QUITTER action to the service, then finishes and
        // removes the task.
        Runnable partir = () -> {
            startService(new Intent(this, ServiceSikour.class).setAction(ServiceSikour.ACTION_QUITTER));
            finishAndRemoveTask();
        };
        // The message depends on whether a session is active, naming the technician when known.
        new AlertDialog.Builder(this)
                .setTitle("Quitter Sikour QS\u00a0?")
                .setMessage(hote.enSession()
                        ? "La session en cours avec " + (hote.tech() == null ? "le technicien" : hote.tech())
                            + " sera terminée."
                        : "Votre technicien ne pourra plus vous envoyer de demande tant que l’appli est fermée.")
                .setPositiveButton("Quitter", (d, w) -> partir.run())
                .setNegativeButton("Annuler", null)
                .show();
    }
}
