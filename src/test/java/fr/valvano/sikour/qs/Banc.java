package fr.valvano.sikour.qs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import relais.Relais;

/**
 * Banc d'essai : le relais de remplacement sur un port libre de 127.0.0.1, pointé par le réglage
 * du serveur, puis l'appli lancée comme l'hôte le ferait (ActivitePrincipale, puis le service
 * créé depuis l'intention enregistrée).
 */
final class Banc implements AutoCloseable {

    final Application app = RuntimeEnvironment.getApplication();
    final File dossier;
    final Relais relais;
    ActivityController<ActivitePrincipale> accueil;
    ServiceController<ServiceSikour> service;

    Banc() throws Exception {
        oublierHote();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        dossier = Files.createTempDirectory("relais").toFile();
        relais = new Relais(0, dossier);
        relais.start();
        long fin = System.currentTimeMillis() + 5000;
        while (relais.getPort() <= 0 && System.currentTimeMillis() < fin) Thread.sleep(10);
        Identite.enregistrerServeur(app, "ws://127.0.0.1:" + relais.getPort() + "/ws");
    }

    /** Lance l'appli comme l'hôte : l'accueil, puis le service qu'il a demandé. */
    Banc lancer() {
        accueil = Robolectric.buildActivity(ActivitePrincipale.class).setup();
        Intent i = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(ServiceSikour.class, i).create().startCommand(0, 1);
        return this;
    }

    /** Lance l'appli et attend qu'elle soit inscrite auprès du relais. */
    Banc demarrer() {
        lancer();
        attendre(() -> hote().connecte());
        return this;
    }

    /** Passe au service une intention que l'appli ou une notification lui a adressée. */
    void auService(Intent i) {
        service.withIntent(i).startCommand(0, 2);
    }

    Hote hote() { return Hote.get(app); }

    /** Fait tourner le fil principal jusqu'à la condition (5 s au plus). */
    static void attendre(BooleanSupplier condition) {
        long fin = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("condition jamais remplie");
    }

    static void avancer(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }

    /** Le technicien demande l'accès avec le bon mot de passe ; attend l'écran de la demande. */
    void demande(String nom) {
        relais.demander(hote().id, hote().mdp(), nom);
        attendre(() -> hote().demandeEnAttente());
    }

    /** Demande acceptée et session confirmée par le relais. */
    void session(String nom) {
        demande(nom);
        hote().repondre(true, null);
        attendre(() -> hote().enSession());
    }

    /** Dernier message du téléphone de ce type reçu par le relais, après l'attente. */
    org.json.JSONObject recu(String type) {
        org.json.JSONObject[] m = new org.json.JSONObject[1];
        attendre(() -> {
            for (org.json.JSONObject o : relais.recus()) if (type.equals(o.optString("t"))) m[0] = o;
            return m[0] != null;
        });
        return m[0];
    }

    static void oublierHote() throws Exception {
        Field f = Hote.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Override public void close() throws Exception {
        hote().quitter();
        relais.stop(1000);
        oublierHote();
    }
}
