package fr.valvano.sikour.qs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Démarrage de l'appli sous Robolectric, son hôte : ce n'est pas un test, seulement la part de
 * l'hôte. Pointe le réglage du serveur vers le relais donné, lance ActivitePrincipale, crée le
 * service qu'elle a demandé, puis fait tourner le fil principal le temps donné en affichant la
 * ligne d'état, l'ID et le mot de passe à chaque changement.
 *
 *   mvn -q test -Dtest=Demarrage -Dsikour.relais=ws://127.0.0.1:8765/ws -Dsikour.duree=120
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    @Test public void demarrer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Identite.enregistrerServeur(app, System.getProperty("sikour.relais", "ws://127.0.0.1:8765/ws"));
        ActivitePrincipale a = Robolectric.buildActivity(ActivitePrincipale.class).setup().get();
        Intent i = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ServiceSikour.class, i).create().startCommand(0, 1);
        long fin = System.currentTimeMillis() + 1000 * Long.getLong("sikour.duree", 120);
        String affiche = "";
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String etat = texte(a, R.id.etat_titre) + " (" + texte(a, R.id.texte_connexion) + ") — "
                    + texte(a, R.id.etat_texte) + "  ID " + texte(a, R.id.texte_id)
                    + "  mot de passe " + texte(a, R.id.texte_mdp);
            if (!etat.equals(affiche)) System.out.println("[appli] " + (affiche = etat));
            Thread.sleep(100);
        }
    }

    private static String texte(ActivitePrincipale a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
