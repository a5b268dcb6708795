package fr.valvano.sikour.qs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Réglages et guide d'accessibilité, chacun par son écran. */
@RunWith(RobolectricTestRunner.class)
public class ReglagesGuideTest {

    private static void controle(Activity a, boolean actif) {
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                actif ? "com.autre/.Service:fr.valvano.sikour.qs/.ServiceControle" : "com.autre/.Service");
    }

    private static String texte(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test public void adresseDuServeur() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            ActiviteReglages r = Robolectric.setupActivity(ActiviteReglages.class);
            EditText champ = r.findViewById(R.id.champ_serveur);
            assertEquals(Identite.serveur(r), champ.getText().toString());
            assertEquals("Par défaut\u00a0: " + BuildConfig.SERVEUR_WS, texte(r, R.id.texte_defaut));
            assertEquals(4, ((LinearLayout) r.findViewById(R.id.carte_infos)).getChildCount() - 3);

            champ.setText("http://127.0.0.1:" + b.relais.getPort());
            r.findViewById(R.id.bt_enregistrer).performClick();
            String adresse = "ws://127.0.0.1:" + b.relais.getPort() + "/ws";
            assertEquals(adresse, champ.getText().toString());
            assertEquals(adresse, Identite.serveur(r));
            Banc.attendre(() -> b.relais.getConnections().size() == 1 && b.hote().connecte()
                    && b.relais.recus().stream().filter(m -> "inscription".equals(m.optString("t"))).count() == 2);

            champ.setText(BuildConfig.SERVEUR_WS);                // l'adresse par défaut n'est pas gardée
            r.findViewById(R.id.bt_enregistrer).performClick();
            assertEquals(BuildConfig.SERVEUR_WS, Identite.serveur(r));
            assertEquals(null, r.getSharedPreferences("sikour", 0).getString("serveur", null));

            champ.setText("  ");
            r.findViewById(R.id.bt_enregistrer).performClick();
            assertNotNull(champ.getError());

            Identite.enregistrerServeur(r, adresse);
            b.hote().changerServeur();
            Banc.attendre(() -> b.hote().connecte());
            b.session("Jean");                                   // refusé pendant une session
            champ.setText("ws://ailleurs.example/ws");
            r.findViewById(R.id.bt_enregistrer).performClick();
            r.findViewById(R.id.bt_defaut).performClick();
            assertEquals(adresse, Identite.serveur(r));
            b.hote().terminerParUtilisateur();

            r.findViewById(R.id.bt_defaut).performClick();
            assertEquals(BuildConfig.SERVEUR_WS, Identite.serveur(r));
            assertEquals(BuildConfig.SERVEUR_WS, champ.getText().toString());
        }
    }

    @Test public void etatDuControleDansLesReglages() throws Exception {
        Banc.oublierHote();
        ActivityController<ActiviteReglages> c = Robolectric.buildActivity(ActiviteReglages.class).setup();
        assertEquals("Désactivé", texte(c.get(), R.id.puce_acces));
        controle(c.get(), true);
        c.pause().resume();
        assertEquals("Activé", texte(c.get(), R.id.puce_acces));
    }

    @Test public void guide() throws Exception {
        Banc.oublierHote();
        ActivityController<ActiviteGuide> c = Robolectric.buildActivity(ActiviteGuide.class).setup();
        ActiviteGuide g = c.get();
        ViewGroup etapes = g.findViewById(R.id.etapes);
        assertEquals(3, etapes.getChildCount());
        for (int i = 0; i < 3; i++) {
            View ill = ((ViewGroup) etapes.getChildAt(i)).getChildAt(1);
            assertTrue(ill instanceof IllustrationEtape);
            assertEquals(String.valueOf(i + 1), ill.getTag());
        }
        assertEquals(View.GONE, g.findViewById(R.id.succes).getVisibility());

        g.findViewById(R.id.bt_ouvrir).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(g).getNextStartedActivity().getAction());
        g.findViewById(R.id.bt_infos_appli).performClick();
        Intent infos = shadowOf(g).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, infos.getAction());
        assertEquals("package:fr.valvano.sikour.qs", infos.getDataString());

        controle(g, true);
        c.pause().resume();
        assertEquals(View.VISIBLE, g.findViewById(R.id.succes).getVisibility());
        g.findViewById(R.id.bt_ouvrir).performClick();
        assertTrue(g.isFinishing());
    }
}
