/*
 * Explains how to turn on the accessibility service, with a button that opens the system
 * accessibility settings and another that opens the app's info page. onResume checks
 * ServiceControle again each time the user returns from settings. Once the service is active, it
 * shows the success block and turns the main button into a return button, which then just closes
 * the screen.
 */
package fr.valvano.sikour.qs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

/** Mode d'emploi de l'accessibilité. */
public class ActiviteGuide extends Activity {

    private Button ouvrir;
    private View succes;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activite_guide);
        Habillage.bordABord(this, findViewById(R.id.contenu));

        ouvrir = findViewById(R.id.bt_ouvrir);
        succes = findViewById(R.id.succes);
        Habillage.centrerIcone(ouvrir);
        findViewById(R.id.bt_fermer).setOnClickListener(x -> finish());
        // The restricted-settings card only appears on Android 13 (TIRAMISU) and later.
        findViewById(R.id.carte_restreints).setVisibility(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? View.VISIBLE : View.GONE);
        findViewById(R.id.bt_infos_appli).setOnClickListener(x -> ouvrirInfosAppli(this));

        ouvrir.setOnClickListener(v -> {
            if (ServiceControle.active(this)) {
                finish();            // déjà activé : retour à l'accueil
            } else {
                ouvrirAccessibilite(this);
            }
        });
        // The step cascade runs only on a fresh creation; hidden steps take no index.
        if (b == null) {
            // Les étapes entrent en cascade
            ViewGroup etapes = findViewById(R.id.etapes);
            int i = 0;
            for (int k = 0; k < etapes.getChildCount(); k++) {
                if (etapes.getChildAt(k).getVisibility() == View.VISIBLE) {
                    Habillage.entree(etapes.getChildAt(k), i++);
                }
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // The check runs in onResume because the user comes back here from settings. The restyle
        // only goes one way: nothing here restores the original button if the service later
        // becomes inactive.
        boolean actif = ServiceControle.active(this);
        Habillage.visible(succes, actif);
        if (actif) {
            ouvrir.setText("C’est fait — revenir à l’accueil");
            ouvrir.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_coche, 0, 0, 0);
            ouvrir.setBackgroundResource(R.drawable.bouton_secondaire);
            ouvrir.setTextColor(getColor(R.color.k_signal));
            ouvrir.setCompoundDrawableTintList(ColorStateList.valueOf(getColor(R.color.k_signal)));
        }
    }

    static void ouvrirAccessibilite(Activity a) {
        // This static helper is shared with other screens; when no accessibility settings screen
        // exists, a toast gives the menu path instead.
        try {
            a.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(a, "Ouvrez Paramètres › Accessibilité.", Toast.LENGTH_LONG).show();
        }
    }

    /** Ouvre la page d'infos système de l'appli. */
    static void ouvrirInfosAppli(Activity a) {
        // If no app-details screen can be opened, the failure is ignored and nothing is shown.
        try {
            a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + a.getPackageName())));
        } catch (ActivityNotFoundException ignore) { }
    }
}
