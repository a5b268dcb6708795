/*
 * Settings screen for the server address, device information and the accessibility state. Saving
 * or resetting the address is refused during a session. Otherwise the input is normalised, stored
 * through Identite, and Hote.changerServeur is called. The accessibility chip is refreshed in
 * onResume, so it reflects changes made in system settings.
 */
package fr.valvano.sikour.qs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Réglages de l'hôte : serveur, informations, accès. */
public class ActiviteReglages extends Activity {

    private Hote hote;
    private EditText champ;
    private TextView puceAcces, etatAcces;

    @Override
    protected void onCreate(Bundle etat) {
        super.onCreate(etat);
        setContentView(R.layout.activite_reglages);
        Habillage.bordABord(this, findViewById(R.id.contenu));
        hote = Hote.get(this);

        champ = findViewById(R.id.champ_serveur);
        puceAcces = findViewById(R.id.puce_acces);
        etatAcces = findViewById(R.id.texte_etat_acces);
        // Prefilled with the currently stored server address.
        champ.setText(Identite.serveur(this));
        ((TextView) findViewById(R.id.texte_defaut)).setText("Par défaut\u00a0: " + BuildConfig.SERVEUR_WS);

        // Carte d'infos.
        LinearLayout infos = findViewById(R.id.carte_infos);
        // Only the first row gets no top padding and no divider above it.
        ligne(infos, "Version", "Sikour QS " + BuildConfig.VERSION_NAME, true);
        ligne(infos, "ID", Identite.formater(hote.id), false);
        ligne(infos, "Appareil", Identite.machine(), false);
        ligne(infos, "Système", "Android " + Build.VERSION.RELEASE, false);

        findViewById(R.id.bt_fermer).setOnClickListener(v -> finish());

        findViewById(R.id.bt_enregistrer).setOnClickListener(v -> {
            if (hote.enSession()) {
                Toast.makeText(this, "Impossible pendant une session.", Toast.LENGTH_LONG).show();
                return;
            }
            // normaliserServeur returns null for input it rejects; the error shows on the field
            // and nothing is stored.
            String url = Identite.normaliserServeur(champ.getText().toString());
            if (url == null) {
                champ.setError("Adresse invalide (ex. wss://sikour.exemple.fr/ws)");
                return;
            }
            // Entering the default address stores null, the same as the reset button, so only a
            // custom address is ever kept.
            Identite.enregistrerServeur(this, url.equals(BuildConfig.SERVEUR_WS) ? null : url);
            // The field is rewritten with the normalised form of what was typed.
            champ.setText(url);
            hote.changerServeur();
            Habillage.pulsation(v);
            Toast.makeText(this, "Adresse enregistrée.", Toast.LENGTH_SHORT).show();
        });
        findViewById(R.id.bt_defaut).setOnClickListener(v -> {
            if (hote.enSession()) {
                Toast.makeText(this, "Impossible pendant une session.", Toast.LENGTH_LONG).show();
                return;
            }
            Identite.enregistrerServeur(this, null);
            // The field shows the default address again after the stored value is cleared.
            champ.setText(BuildConfig.SERVEUR_WS);
            hote.changerServeur();
        });

        findViewById(R.id.bt_guide).setOnClickListener(v ->
                startActivity(new Intent(this, ActiviteGuide.class)));
        findViewById(R.id.bt_acces).setOnClickListener(v -> ActiviteGuide.ouvrirAccessibilite(this));
        findViewById(R.id.bt_infos_appli).setOnClickListener(v -> ActiviteGuide.ouvrirInfosAppli(this));

        // Les sections entrent en cascade, comme l'accueil.
        if (etat == null) {
            ViewGroup groupe = findViewById(R.id.sections);
            for (int i = 0; i < groupe.getChildCount(); i++) {
                // The cascade index is capped at 6, so sections past the seventh enter together
                // with it.
                Habillage.entree(groupe.getChildAt(i), Math.min(i, 6));
            }
        }
    }

    /** Une ligne d'infos : libellé à gauche, valeur sélectionnable à droite. */
    private void ligne(LinearLayout parent, String libelle, String valeur, boolean premiere) {
        LinearLayout ligne = new LinearLayout(this);
        ligne.setOrientation(LinearLayout.HORIZONTAL);
        ligne.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Habillage.dp(this, 8);
        // 8 dp of vertical padding, with none on top of the first row.
        ligne.setPadding(0, premiere ? 0 : pad, 0, pad);

        TextView l = new TextView(this);
        l.setText(libelle);
        l.setTextColor(getColor(R.color.k_texte_3));
        l.setTextSize(14);
        TextView v = new TextView(this);
        v.setText(valeur);
        v.setTextColor(getColor(R.color.k_texte));
        v.setTextSize(14);
        v.setTypeface(getResources().getFont(R.font.jetbrains_mono));
        v.setGravity(Gravity.END);
        v.setTextIsSelectable(true);

        // Zero width with weight 1 lets the label fill the free space and pushes the value to the
        // end.
        ligne.addView(l, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ligne.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A 1 dp divider is added above every row except the first.
        if (!premiere) {
            View filet = new View(this);
            filet.setBackgroundColor(getColor(R.color.k_filet));
            parent.addView(filet, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Habillage.dp(this, 1)));
        }
        parent.addView(ligne);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // État du service d'accessibilité.
        boolean ok = ServiceControle.active(this);
        int couleur = getColor(ok ? R.color.k_signal : R.color.k_ambre);
        puceAcces.setText(ok ? "Activé" : "Désactivé");
        puceAcces.setTextColor(couleur);
        puceAcces.setBackgroundTintList(ColorStateList.valueOf(couleur));
        etatAcces.setText(ok
                ? "Pendant une session acceptée, votre technicien peut toucher l’écran, écrire et vous montrer des éléments (pointeur, annotations)."
                : "Votre technicien pourra seulement voir l’écran. Activez «\u00a0Sikour QS \u2013 contrôle à distance\u00a0» dans Accessibilité.");
    }
}
