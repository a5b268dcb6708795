/*
 * Drives the host app end to end against the test relay. It covers the connection state on the
 * home screen, registration with ID and password, password renewal, clipboard copy, access
 * requests with their refusal or expiry, sessions and how they end, quitting and task removal.
 * Each test opens a Banc and acts through the real activities, the service and notification
 * actions. It then checks both the screens and the messages the relay received. Timed behaviour,
 * such as the 30-second request limit or the session duration, is driven with Banc.avancer instead
 * of real waiting.
 */
package fr.valvano.sikour.qs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import relais.Relais;

/** Connexion, mot de passe, copie, demande, session, fin et sortie, à travers l'appli. */
@RunWith(RobolectricTestRunner.class)
public class HoteTest {

    /**
     * Reads the text of a view on any activity; the id must name a TextView.
     */
    private static String texte(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static NotificationManager notifs(Banc b) {
        return b.app.getSystemService(NotificationManager.class);
    }

    /**
     * Builds the request screen from the intent the app last started, after checking that it
     * targets ActiviteDemande; with no started activity, the intent is null and the call fails.
     */
    private static ActivityController<ActiviteDemande> ecranDemande(Banc b) {
        Intent i = shadowOf(b.app).getNextStartedActivity();
        assertEquals(ActiviteDemande.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(ActiviteDemande.class, i).setup();
    }

    /** Touche le bouton positif de la dernière boîte de dialogue. */
    private static void confirmer() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper, so work posted by the button's handler is done before the test
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connexion, inscription, perte du relais et reconnexion. */
    @Test public void connexionEtReconnexion() throws Exception {
        // Started with lancer, the host is checked while still offline and then awaited until it
        // connects.
        try (Banc b = new Banc().lancer()) {
            ActivitePrincipale a = b.accueil.get();
            assertEquals("Connexion…", texte(a, R.id.etat_titre));
            assertEquals("hors ligne", texte(a, R.id.texte_connexion));
            Banc.attendre(() -> b.hote().connecte());
            assertEquals("Prêt", texte(a, R.id.etat_titre));
            assertEquals("en ligne", texte(a, R.id.texte_connexion));
            // The registration must carry the host's ID, current password, device name, machine
            // and app version.
            JSONObject i = b.relais.inscription();
            assertEquals(b.hote().id, i.getString("id"));
            assertEquals(b.hote().mdp(), i.getString("mdp"));
            assertEquals(Identite.nomAppareil(b.app), i.getString("nom"));
            assertEquals(Identite.machine(), i.getString("machine"));
            assertEquals(BuildConfig.VERSION_NAME, i.getString("version"));

            // Keeps the port so a new relay, on the same port and folder, can take the place of
            // the one stopped.
            int port = b.relais.getPort();
            b.relais.stop(1000);
            Banc.attendre(() -> !b.hote().connecte());
            assertEquals("Connexion…", texte(a, R.id.etat_titre));
            Relais revenu = new Relais(port, b.dossier);
            revenu.start();
            try {
                // The pause lets the new relay start listening; advancing the clock 3 seconds then
                // lets any delayed reconnection attempt run.
                Thread.sleep(300);
                Banc.avancer(Duration.ofSeconds(3));
                Banc.attendre(() -> b.hote().connecte());
                assertEquals("Prêt", texte(a, R.id.etat_titre));
                assertNotNull(revenu.inscription());
            } finally {
                revenu.stop(1000);
            }
        }
    }

    /** Le bouton fait un nouveau mot de passe, l'affiche et l'inscrit. */
    @Test public void nouveauMotDePasse() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            String avant = b.hote().mdp();
            b.accueil.get().findViewById(R.id.bt_nouveau).performClick();
            String apres = b.hote().mdp();
            assertNotEquals(avant, apres);
            assertEquals(apres, texte(b.accueil.get(), R.id.texte_mdp));
            // The relay must get a new registration carrying the new password.
            Banc.attendre(() -> apres.equals(b.relais.inscription().optString("mdp")));
        }
    }

    /** Copie de l'ID et du mot de passe, puis copie périmée effacée au focus. */
    @Test public void copieEtCopiePerimee() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            ActivitePrincipale a = b.accueil.get();
            ClipboardManager cm = b.app.getSystemService(ClipboardManager.class);
            // Tapping the ID copies the formatted ID and the password into one clip and turns the
            // copy button label to Copié.
            a.findViewById(R.id.texte_id).performClick();
            String copie = cm.getPrimaryClip().getItemAt(0).getText().toString();
            assertTrue(copie.contains(Identite.formater(b.hote().id)));
            assertTrue(copie.contains(b.hote().mdp()));
            assertEquals("Copié", texte(a, R.id.bt_copier));

            a.onWindowFocusChanged(true);      // mot de passe inchangé : la copie reste
            assertTrue(cm.hasPrimaryClip());
            // Renewing the password makes the clip stale, so the next focus gain clears it.
            b.hote().nouveauMdp();
            a.onWindowFocusChanged(true);
            assertFalse(cm.hasPrimaryClip());
        }
    }

    /** La demande s'affiche (notification, écran, compte à rebours) ; Refuser. */
    @Test public void demandeRefusee() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            String mdp = b.hote().mdp();
            b.demande("Jean Martin");
            Notification n = shadowOf(notifs(b)).getNotification(Notifs.ID_DEMANDE);
            // After the request, a notification starting with the technician's name is posted and
            // a request screen is started.
            assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Jean Martin"));
            ActiviteDemande d = ecranDemande(b).get();
            assertEquals("Jean Martin", texte(d, R.id.demande_qui));
            // The countdown starts at 30 s; 29 is accepted in case a second has passed before the
            // label is read.
            assertTrue(texte(d, R.id.demande_delai).matches(".* (30|29) s\\."));
            assertEquals("Demande d’accès", texte(b.accueil.get(), R.id.etat_titre));

            d.findViewById(R.id.bt_refuser).performClick();
            assertTrue(d.isFinishing());
            JSONObject r = b.recu("reponse");
            assertFalse(r.getBoolean("accepte"));
            assertEquals("refuse", r.getString("raison"));
            assertNull(shadowOf(notifs(b)).getNotification(Notifs.ID_DEMANDE));
            // Refusing also renews the password and reports that on the home screen.
            assertNotEquals(mdp, b.hote().mdp());
            assertEquals("Demande refusée. Nouveau mot de passe généré.",
                    texte(b.accueil.get(), R.id.etat_dernier));
        }
    }

    /** Un mauvais mot de passe est refusé sans rien montrer. */
    @Test public void mauvaisMotDePasse() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            // A wrong password gets the reason mdp and leaves no pending request, no notification
            // and no started screen.
            b.relais.demander(b.hote().id, "faux", "Intrus");
            assertEquals("mdp", b.recu("reponse").getString("raison"));
            assertFalse(b.hote().demandeEnAttente());
            assertNull(shadowOf(notifs(b)).getNotification(Notifs.ID_DEMANDE));
            assertNull(shadowOf(b.app).getNextStartedActivity());
        }
    }

    /** Sans réponse en 30 s, la demande est refusée d'elle-même. */
    @Test public void demandeExpiree() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            b.demande("Jean");
            // Advancing exactly 30 seconds is enough for the request to be answered with the
            // reason expire.
            Banc.avancer(Duration.ofSeconds(30));
            assertEquals("expire", b.recu("reponse").getString("raison"));
            assertFalse(b.hote().demandeEnAttente());
            assertEquals("Demande expirée. Nouveau mot de passe généré.",
                    texte(b.accueil.get(), R.id.etat_dernier));
        }
    }

    /** Refus par la touche retour de l'écran de demande, puis par l'action de la notification. */
    @Test public void refusParRetourEtParNotification() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            b.demande("Jean");
            ActiviteDemande d = ecranDemande(b).get();
            // Back on the request screen counts as a refusal with the reason refuse.
            d.onBackPressed();
            assertTrue(d.isFinishing());
            assertEquals("refuse", b.recu("reponse").getString("raison"));

            b.demande("Paul");
            Notification n = shadowOf(notifs(b)).getNotification(Notifs.ID_DEMANDE);
            assertEquals("Refuser", n.actions[0].title.toString());
            // Delivers the saved intent of the notification's Refuser action to the service, as
            // tapping it would.
            b.auService(shadowOf(n.actions[0].actionIntent).getSavedIntent());
            assertFalse(b.hote().demandeEnAttente());
            // Two reply messages in all, one for each refused request.
            Banc.attendre(() -> b.relais.recus().stream()
                    .filter(m -> "reponse".equals(m.optString("t"))).count() == 2);
        }
    }

    /** Autoriser, confirmation du relais, vue de session et notification de session. */
    @Test public void sessionAcceptee() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            b.demande("Jean Martin");
            ActiviteDemande d = ecranDemande(b).get();
            d.findViewById(R.id.bt_autoriser).performClick();
            assertTrue(b.recu("reponse").getBoolean("accepte"));
            Banc.attendre(() -> b.hote().enSession());
            ActivitePrincipale a = b.accueil.get();
            assertEquals(View.VISIBLE, a.findViewById(R.id.vue_session).getVisibility());
            assertEquals("Jean Martin", texte(a, R.id.session_tech));
            // Worked example: for Jean Martin the initials shown are JM.
            assertEquals("JM", texte(a, R.id.session_initiales));
            Banc.avancer(Duration.ofSeconds(3));
            // After 3 seconds are advanced, the duration reads 00:02 or 00:03, depending on when
            // the timer started counting.
            assertTrue(texte(a, R.id.session_duree).matches("00:0[23]"));
            // The foreground notification becomes the session notification, with Terminer first
            // and Discussion second.
            Notification n = shadowOf(b.service.get()).getLastForegroundNotification();
            assertEquals("Session Sikour en cours avec Jean Martin", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Terminer", n.actions[0].title.toString());
            assertEquals("Discussion", n.actions[1].title.toString());
        }
    }

    /** Fin par l'utilisateur (bouton et confirmation), par la notification, par le technicien. */
    @Test public void finDeSession() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            ActivitePrincipale a = b.accueil.get();
            b.session("Jean");
            a.findViewById(R.id.bt_terminer).performClick();
            // The end button only asks; the session ends once the positive button of the dialog is
            // pressed.
            confirmer();
            assertFalse(b.hote().enSession());
            b.recu("fin");
            assertEquals(View.VISIBLE, a.findViewById(R.id.vue_accueil).getVisibility());
            assertEquals("Session terminée. Nouveau mot de passe généré.", texte(a, R.id.etat_dernier));
            // Back outside a session, the foreground notification returns to the ready title.
            assertEquals("Sikour QS est prêt", shadowOf(b.service.get()).getLastForegroundNotification()
                    .extras.getString(Notification.EXTRA_TITLE));

            b.session("Paul");
            Notification n = shadowOf(b.service.get()).getLastForegroundNotification();
            // The first action of the session notification, delivered to the service, ends the
            // session.
            b.auService(shadowOf(n.actions[0].actionIntent).getSavedIntent());
            assertFalse(b.hote().enSession());

            b.session("Luc");
            String mdp = b.hote().mdp();
            // An end sent by the relay also renews the password and returns to the home view.
            b.relais.terminer();
            Banc.attendre(() -> !b.hote().enSession());
            assertNotEquals(mdp, b.hote().mdp());
            assertEquals(View.VISIBLE, a.findViewById(R.id.vue_accueil).getVisibility());
        }
    }

    /** Quitter, confirmation, puis l'action QUITTER coupe tout. */
    @Test public void quitter() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            ActivitePrincipale a = b.accueil.get();
            // Outside a session, the first action of the foreground notification is Quitter,
            // carrying ACTION_QUITTER.
            Notification.Action q = shadowOf(b.service.get()).getLastForegroundNotification().actions[0];
            assertEquals("Quitter", q.title.toString());
            assertEquals(ServiceSikour.ACTION_QUITTER, shadowOf(q.actionIntent).getSavedIntent().getAction());
            a.findViewById(R.id.bt_quitter).performClick();
            confirmer();
            // After confirmation the activity finishes and starts the service with ACTION_QUITTER,
            // which the test then delivers by hand.
            assertTrue(a.isFinishing());
            Intent i = shadowOf(a).getNextStartedService();
            assertEquals(ServiceSikour.ACTION_QUITTER, i.getAction());
            b.auService(i);
            // The service stops itself, disconnects and removes every notification; the relay may
            // see the connection close later, hence the wait.
            assertTrue(shadowOf(b.service.get()).isStoppedBySelf());
            assertFalse(b.hote().connecte());
            assertTrue(shadowOf(notifs(b)).getAllNotifications().isEmpty());
            Banc.attendre(() -> b.relais.getConnections().isEmpty());
        }
    }

    /** Tâche retirée des récents : l'agent s'arrête seulement hors session. */
    @Test public void tacheRetiree() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            b.session("Jean");
            // Removing the task during a session must keep both the service and the session.
            b.service.get().onTaskRemoved(null);
            assertFalse(shadowOf(b.service.get()).isStoppedBySelf());
            assertTrue(b.hote().enSession());
            // Outside a session, the same event stops the service and disconnects it.
            b.hote().terminerParUtilisateur();
            b.service.get().onTaskRemoved(null);
            assertTrue(shadowOf(b.service.get()).isStoppedBySelf());
            assertFalse(b.hote().connecte());
        }
    }
}
