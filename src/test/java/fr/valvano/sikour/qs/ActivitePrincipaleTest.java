package fr.valvano.sikour.qs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitePrincipaleTest {

    private static String texte(ActivitePrincipale a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Accueil, service au premier plan avec sa notification, ID et mot de passe. */
    @Test public void demarrage() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            ActivitePrincipale a = b.accueil.get();
            Notification n = shadowOf(b.service.get()).getLastForegroundNotification();
            assertEquals("Sikour QS est prêt", n.extras.getString(Notification.EXTRA_TITLE));
            assertTrue(texte(a, R.id.texte_id).matches("\\d{3} \\d{3} \\d{3}"));
            assertEquals(b.hote().id, texte(a, R.id.texte_id).replace(" ", ""));
            assertEquals(b.hote().mdp(), texte(a, R.id.texte_mdp));
            assertEquals(8, texte(a, R.id.texte_mdp).length());
        }
    }

    /** Le retour envoie l'appli en arrière-plan sans rien terminer. */
    @Test public void retourEnArrierePlan() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            b.accueil.get().onBackPressed();
            assertFalse(b.accueil.get().isFinishing());
            assertTrue(b.hote().connecte());
        }
    }
}
