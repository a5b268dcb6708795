/*
 * The app's one agent, shared by every screen and ServiceSikour through Hote.get. It holds the
 * WebSocket connection to the relay, the state that the screens read (connection, pending request,
 * session, chat) and the screen capture. Incoming relay messages are posted to the main thread, so
 * every state change and every majHote call to the registered views happens there. While started,
 * a dropped connection is tried again after a pause. Every refusal, expiry and end of session
 * makes a new password and registers it again.
 */
package fr.valvano.sikour.qs;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** L'agent de l'appli : connexion au relais, demande, session, discussion. */
final class Hote {

    /** Un écran qui se redessine à chaque changement d'état. */
    interface Vue { void majHote(); }

    /** Un message de la discussion. */
    static final class Message {
        final String de, heure, texte;
        final boolean moi;

        Message(String de, String heure, String texte, boolean moi) {
            this.de = de;
            this.heure = heure;
            this.texte = texte;
            this.moi = moi;
        }
    }

    /** Délai de réponse à une demande, aussi la durée de l'anneau. */
    static final long DELAI_DEMANDE = 30_000;
    private static final long PAUSE_RECONNEXION = 3_000;
    /** Période des relevés de capture, qui rythme aussi la qualité JPEG du mode auto. */
    private static final long PERIODE_STATS = 1_000;

    private static Hote instance;

    static synchronized Hote get(Context c) {
        if (instance == null) instance = new Hote(c.getApplicationContext());
        return instance;
    }

    final String id;
    /** Fil de la discussion de la session ; verrou : la liste elle-même. */
    final List<Message> discussion = new ArrayList<>();
    /** Vrai tant que l'écran de discussion est ouvert. */
    boolean discussionVisible;

    private final Context ctx;
    private final Handler principal = new Handler(Looper.getMainLooper());
    private final List<Vue> vues = new ArrayList<>();
    private ServiceSikour service;

    private volatile WebSocketClient ws;
    private boolean demarre, connecte;
    private String mdp = Identite.nouveauMdp();
    private String dernierStatut;

    // Demande en cours
    private boolean demandeEnAttente, accepteEnAttente;
    private String techAttente;
    private long echeance;

    // Session
    private boolean enSession;
    private String tech;
    private long debutSession;
    private boolean projectionDemandee, projectionRefusee;
    private volatile boolean partage;
    private Capture capture;
    private int nonLus, fichiers;

    private final Runnable reconnexion = this::connecter;
    private final Runnable expiration = () -> repondre(false, "expire");
    private final Runnable stats = new Runnable() {
        @Override public void run() {
            if (capture == null) return;
            double[] s = capture.releverStats();
            envoyer(json("stats", "ips", s[0], "kops", s[1], "latence", s[2],
                    "l", (int) s[3], "h", (int) s[4], "mode", capture.mode()));
            principal.postDelayed(this, PERIODE_STATS);
        }
    };

    private Hote(Context ctx) {
        this.ctx = ctx;
        id = Identite.id(ctx);
    }

    // --- Vues ----------------------------------------------------------

    void ajouterVue(Vue v) { if (!vues.contains(v)) vues.add(v); }

    void retirerVue(Vue v) { vues.remove(v); }

    private void maj() {
        for (Vue v : new ArrayList<>(vues)) v.majHote();
    }

    // --- Cycle de vie et connexion ---------------------------------------

    void attacher(ServiceSikour s) { service = s; }

    /** Lance l'agent ; sans effet s'il tourne déjà. */
    void demarrer() {
        Notifs.creerCanaux(ctx);
        demarre = true;
        if (ws == null) connecter();
    }

    /** Se reconnecte à l'adresse enregistrée. */
    void changerServeur() {
        couper();
        maj();
        if (demarre) connecter();
    }

    void quitter() {
        finSession(true);
        if (demandeEnAttente) repondre(false, "refuse");
        demarre = false;
        service = null;
        couper();
        ctx.getSystemService(NotificationManager.class).cancelAll();
        maj();
    }

    boolean connecte() { return connecte; }

    private void couper() {
        principal.removeCallbacks(reconnexion);
        WebSocketClient c = ws;
        ws = null;
        connecte = false;
        if (c != null) c.close();
    }

    private void connecter() {
        if (!demarre || ws != null) return;
        URI adresse;
        try {
            adresse = new URI(Identite.serveur(ctx));
        } catch (Exception e) {
            return;
        }
        ws = new WebSocketClient(adresse) {
            // Each callback is handed to the main thread and dropped there if this client has
            // been replaced meanwhile.
            @Override public void onOpen(ServerHandshake h) {
                principal.post(() -> { if (ws == this) inscrire(); });
            }
            @Override public void onMessage(String m) {
                principal.post(() -> { if (ws == this) recevoir(m); });
            }
            @Override public void onClose(int code, String raison, boolean distant) {
                principal.post(() -> { if (ws == this) perdu(); });
            }
            @Override public void onError(Exception e) { }
        };
        ws.connect();
    }

    private void perdu() {
        ws = null;
        connecte = false;
        // Sans relais, ni la demande ni la session ne peuvent continuer.
        finSession(false);
        if (demandeEnAttente) repondre(false, "refuse");
        maj();
        if (demarre) principal.postDelayed(reconnexion, PAUSE_RECONNEXION);
    }

    private void inscrire() {
        envoyer(json("inscription", "id", id, "mdp", mdp, "nom", Identite.nomAppareil(ctx),
                "machine", Identite.machine(), "version", BuildConfig.VERSION_NAME));
    }

    private void envoyer(JSONObject m) {
        WebSocketClient c = ws;
        try {
            if (c != null && c.isOpen()) c.send(m.toString());
        } catch (Exception ignore) {
        }
    }

    private static JSONObject json(String type, Object... cles) {
        JSONObject o = new JSONObject();
        try {
            o.put("t", type);
            for (int i = 0; i < cles.length; i += 2) o.put((String) cles[i], cles[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private void recevoir(String texte) {
        JSONObject m;
        try {
            m = new JSONObject(texte);
        } catch (JSONException e) {
            return;
        }
        String t = m.optString("t");
        switch (t) {
            case "inscrit": connecte = true; maj(); break;
            case "demande": demande(m.optString("nom", null), m.optString("mdp")); break;
            case "session": debuterSession(); break;
            case "fin": finSession(false); break;
            case "ack": if (capture != null) capture.ack(); break;
            case "qualite": if (capture != null) capture.qualite(m.optString("mode"), m.optInt("fps")); break;
            case "chat": if (enSession) recevoirChat(m.optString("texte")); break;
            case "fichier":
                if (enSession) recevoirFichier(m.optString("nom", "fichier"), m.optString("type", null),
                        m.optString("donnees"));
                break;
            default:
                // Commandes du technicien : toucher, glisser, texte, touches, pointeur, dessins.
                if (enSession) ServiceControle.commande(m);
        }
    }

    // --- Identifiants -----------------------------------------------------

    String mdp() { return mdp; }

    void nouveauMdp() {
        mdp = Identite.nouveauMdp();
        inscrire();
        maj();
    }

    String dernierStatut() { return dernierStatut; }

    private void renouveler(String statut) {
        dernierStatut = statut;
        nouveauMdp();
    }

    /** Efface une copie « Sikour » dont le mot de passe n'est plus le bon. */
    void verifierPressePapier() {
        ClipboardManager cm = ctx.getSystemService(ClipboardManager.class);
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0 || clip.getDescription().getLabel() == null
                || !"Sikour".contentEquals(clip.getDescription().getLabel())) return;
        CharSequence texte = clip.getItemAt(0).getText();
        if (texte != null && texte.toString().endsWith("\u00a0: " + mdp)) return;
        if (Build.VERSION.SDK_INT >= 28) cm.clearPrimaryClip();
        else cm.setPrimaryClip(ClipData.newPlainText("", ""));
    }

    // --- Demande ------------------------------------------------------------

    private void demande(String nom, String saisi) {
        // Un mauvais mot de passe est refusé sans rien montrer à l'utilisateur.
        if (!Identite.mdpCorrect(saisi, mdp)) {
            envoyer(json("reponse", "accepte", false, "raison", "mdp"));
            return;
        }
        if (enSession || demandeEnAttente || accepteEnAttente) {
            envoyer(json("reponse", "accepte", false, "raison", "occupe"));
            return;
        }
        demandeEnAttente = true;
        techAttente = nom;
        echeance = System.currentTimeMillis() + DELAI_DEMANDE;
        principal.postDelayed(expiration, DELAI_DEMANDE);
        Notifs.demande(ctx, nom == null ? "Un technicien" : nom);
        if (!vues.isEmpty()) ouvrirDemande();
        maj();
    }

    boolean demandeEnAttente() { return demandeEnAttente; }

    boolean accepteEnAttente() { return accepteEnAttente; }

    String techAttente() { return techAttente; }

    /** Échéance de la demande, sur System.currentTimeMillis. */
    long echeance() { return echeance; }

    int secondesRestantes() {
        return (int) Math.max(0, (echeance - System.currentTimeMillis() + 999) / 1000);
    }

    /** Ouvre l'écran de la demande, depuis n'importe quel contexte. */
    void ouvrirDemande() {
        ctx.startActivity(new Intent(ctx, ActiviteDemande.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    void repondre(boolean accepte, String raison) {
        if (!demandeEnAttente) return;
        principal.removeCallbacks(expiration);
        demandeEnAttente = false;
        Notifs.annulerDemande(ctx);
        envoyer(json("reponse", "accepte", accepte, "raison", raison));
        if (accepte) {
            accepteEnAttente = true;
            maj();
        } else {
            techAttente = null;
            renouveler("expire".equals(raison) ? "Demande expirée." : "Demande refusée.");
        }
    }

    // --- Session ------------------------------------------------------------

    private void debuterSession() {
        if (!accepteEnAttente) return;
        accepteEnAttente = false;
        enSession = true;
        tech = techAttente;
        techAttente = null;
        debutSession = SystemClock.elapsedRealtime();
        projectionDemandee = projectionRefusee = partage = false;
        synchronized (discussion) { discussion.clear(); }
        nonLus = 0;
        if (service != null) service.afficherSession(tech, false);
        maj();
    }

    boolean enSession() { return enSession; }

    String tech() { return tech; }

    /** Début de la session, sur SystemClock.elapsedRealtime. */
    long debutSession() { return debutSession; }

    void terminerParUtilisateur() { finSession(true); }

    private void finSession(boolean prevenir) {
        if (!enSession && !accepteEnAttente) return;
        if (prevenir) envoyer(json("fin"));
        boolean etaitSession = enSession;
        enSession = accepteEnAttente = false;
        tech = techAttente = null;
        debutSession = 0;
        principal.removeCallbacks(stats);
        if (capture != null) capture.arreter();
        capture = null;
        partage = false;
        ServiceControle.toutEffacer();
        Notifs.annulerMessages(ctx);
        if (service != null) service.afficherPret();
        renouveler(etaitSession ? "Session terminée." : "Demande annulée.");
    }

    // --- Partage d'écran ------------------------------------------------------

    boolean projectionAttendue() {
        return enSession && !projectionDemandee && !projectionRefusee && capture == null;
    }

    void projectionDemandee() { projectionDemandee = true; }

    void projectionRefusee() {
        if (!enSession) return;
        projectionRefusee = true;
        envoyer(json("partage", "actif", false));
        maj();
    }

    boolean projectionActive() { return partage; }

    void demarrerCapture(MediaProjection mp) {
        if (!enSession) { mp.stop(); return; }
        capture = new Capture(ctx, mp, sortie);
        capture.demarrer();
        principal.postDelayed(stats, PERIODE_STATS);
    }

    private final Capture.Sortie sortie = new Capture.Sortie() {
        @Override public boolean envoyer(byte[] message) {
            WebSocketClient c = ws;
            try {
                if (c == null || !c.isOpen()) return false;
                c.send(message);
            } catch (Exception e) {
                return false;
            }
            if (!partage) { partage = true; principal.post(Hote.this::maj); }
            return true;
        }

        @Override public void projectionArretee() { principal.post(() -> finSession(true)); }

        @Override public void dimensionsChangees() {
            // The next frame is complete and carries the new frame size; the screen size is given
            // here.
            principal.post(() -> {
                if (capture == null) return;
                Point e = capture.tailleEcran();
                Hote.this.envoyer(json("dimensions", "ecranL", e.x, "ecranH", e.y));
            });
        }
    };

    // --- Discussion -------------------------------------------------------------

    int nonLus() { return nonLus; }

    void messagesLus() {
        nonLus = 0;
        maj();
    }

    void envoyerChat(String texte) {
        if (!enSession) return;
        envoyer(json("chat", "texte", texte));
        ajouter(new Message("Vous", heure(), texte, true));
    }

    private void recevoirChat(String texte) {
        String de = tech == null ? "Technicien" : tech;
        if (!discussionVisible) {
            nonLus++;
            Notifs.message(ctx, de, texte);
        }
        ajouter(new Message(de, heure(), texte, false));
    }

    private void ajouter(Message m) {
        synchronized (discussion) { discussion.add(m); }
        maj();
    }

    private static String heure() {
        return new SimpleDateFormat("HH:mm", Locale.FRANCE).format(new Date());
    }

    // --- Fichiers ---------------------------------------------------------------

    /** Envoie un fichier choisi au technicien, lu hors du fil principal. */
    void envoyerFichier(Uri uri) {
        if (!enSession) return;
        ContentResolver cr = ctx.getContentResolver();
        new Thread(() -> {
            String nom = uri.getLastPathSegment();
            try (Cursor c = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst() && c.getString(0) != null) nom = c.getString(0);
            } catch (Exception ignore) {
            }
            try (InputStream in = cr.openInputStream(uri)) {
                ByteArrayOutputStream octets = new ByteArrayOutputStream();
                byte[] tampon = new byte[16 * 1024];
                for (int n; (n = in.read(tampon)) > 0; ) octets.write(tampon, 0, n);
                envoyer(json("fichier", "nom", nom, "type", cr.getType(uri),
                        "donnees", Base64.getEncoder().encodeToString(octets.toByteArray())));
            } catch (Exception ignore) {
            }
        }, "sikour-fichier").start();
    }

    /** Range un fichier du technicien dans Téléchargements/Sikour et le notifie. */
    private void recevoirFichier(String nom, String type, String donnees) {
        int numero = fichiers++;
        String propre = new File(nom).getName();
        new Thread(() -> {
            try {
                byte[] octets = Base64.getDecoder().decode(donnees);
                Uri uri = null;
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentValues v = new ContentValues();
                    v.put(MediaStore.Downloads.DISPLAY_NAME, propre);
                    if (type != null) v.put(MediaStore.Downloads.MIME_TYPE, type);
                    v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Sikour");
                    ContentResolver cr = ctx.getContentResolver();
                    uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                    try (OutputStream o = cr.openOutputStream(uri)) { o.write(octets); }
                } else {
                    File dossier = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS), "Sikour");
                    dossier.mkdirs();
                    try (OutputStream o = new FileOutputStream(new File(dossier, propre))) { o.write(octets); }
                }
                Notifs.fichierRecu(ctx, numero, propre, uri, type);
            } catch (IOException | RuntimeException ignore) {
            }
        }, "sikour-fichier").start();
    }
}
