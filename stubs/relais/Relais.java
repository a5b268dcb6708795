/*
 * STAND-IN RELAY (stubs/): a plain replacement for the relay server, which cannot be had here. It
 * is a Java-WebSocket server on 127.0.0.1 that accepts the phone's registration and plays the
 * technician's side, through a console of typed commands (see aide()) or the same calls in Java,
 * which the tests use in-process. It prints what the phone sends, acks each frame as a viewer
 * does, lays the frames' JPEG blocks onto <folder>/ecran.png (the technician's view) and saves the
 * files it receives into that folder. The protocol is described in the README.
 *
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=relais.Relais -Dexec.args="8765 relais-recus"
 */
package relais;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class Relais extends WebSocketServer {

    private final File dossier;
    /** Le téléphone inscrit et sa dernière inscription. */
    private volatile WebSocket telephone;
    private volatile JSONObject inscription;
    /** Messages texte reçus du téléphone, dans l'ordre. */
    private final List<JSONObject> recus = new ArrayList<>();
    private int cadres;
    private BufferedImage vue;
    /** Blocs du dernier cadre : x, y, largeur, hauteur. */
    private List<Rectangle> derniersBlocs = new ArrayList<>();

    public Relais(int port, File dossier) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.dossier = dossier;
        setReuseAddr(true);
    }

    // --- Côté téléphone -------------------------------------------------------

    @Override public void onOpen(WebSocket conn, ClientHandshake h) {
        System.out.println("[relais] connexion de " + conn.getRemoteSocketAddress());
    }

    @Override public void onClose(WebSocket conn, int code, String raison, boolean distant) {
        if (conn == telephone) telephone = null;
        System.out.println("[relais] déconnexion (" + code + ")");
    }

    @Override public void onError(WebSocket conn, Exception e) {
        System.out.println("[relais] erreur : " + e);
    }

    @Override public void onStart() {
        System.out.println("[relais] à l'écoute sur ws://127.0.0.1:" + getPort() + "/ws");
    }

    @Override public void onMessage(WebSocket conn, String texte) {
        JSONObject m;
        try { m = new JSONObject(texte); } catch (JSONException e) { return; }
        String t = m.optString("t");
        if ("fichier".equals(t)) {
            enregistrer(m);
        } else {
            System.out.println("[téléphone] " + texte);
        }
        synchronized (recus) { recus.add(m); }
        if ("inscription".equals(t)) {
            telephone = conn;
            inscription = m;
            envoyer(msg("inscrit"));
        } else if ("reponse".equals(t) && m.optBoolean("accepte")) {
            // Le technicien prend aussitôt la session acceptée.
            envoyer(msg("session"));
        }
    }

    /** Cadre binaire : u8 type | u16 L | u16 H | blocs (u16 x | u16 y | u32 taille | jpeg), petit-boutiste. */
    @Override public void onMessage(WebSocket conn, ByteBuffer octets) {
        ByteBuffer b = octets.order(ByteOrder.LITTLE_ENDIAN);
        int type = b.get() & 0xff, l = b.getShort() & 0xffff, h = b.getShort() & 0xffff, blocs = 0;
        synchronized (this) {
            if (vue == null || vue.getWidth() != l || vue.getHeight() != h)
                vue = new BufferedImage(l, h, BufferedImage.TYPE_INT_RGB);
            derniersBlocs = new ArrayList<>();
            while (b.remaining() >= 8) {
                int x = b.getShort() & 0xffff, y = b.getShort() & 0xffff, n = b.getInt();
                byte[] jpeg = new byte[n];
                b.get(jpeg);
                blocs++;
                try {
                    BufferedImage bloc = ImageIO.read(new ByteArrayInputStream(jpeg));
                    if (bloc == null) continue;
                    vue.getGraphics().drawImage(bloc, x, y, null);
                    derniersBlocs.add(new Rectangle(x, y, bloc.getWidth(), bloc.getHeight()));
                } catch (IOException ignore) { }
            }
            cadres++;
            try { dossier.mkdirs(); ImageIO.write(vue, "png", new File(dossier, "ecran.png")); }
            catch (IOException ignore) { }
        }
        System.out.println("[téléphone] cadre " + type + " " + l + "x" + h + ", " + blocs + " bloc(s), "
                + octets.capacity() + " octets");
        envoyer(msg("ack"));
    }

    private void enregistrer(JSONObject m) {
        String nom = new File(m.optString("nom", "fichier")).getName();
        byte[] donnees = Base64.getDecoder().decode(m.optString("donnees"));
        try {
            dossier.mkdirs();
            Files.write(new File(dossier, nom).toPath(), donnees);
            System.out.println("[téléphone] fichier " + nom + " (" + donnees.length + " octets) → " + dossier);
        } catch (IOException e) {
            System.out.println("[relais] fichier " + nom + " non enregistré : " + e);
        }
    }

    // --- Ce que le relais a reçu -------------------------------------------------

    public JSONObject inscription() { return inscription; }

    public List<JSONObject> recus() {
        synchronized (recus) { return new ArrayList<>(recus); }
    }

    public synchronized int cadres() { return cadres; }

    public synchronized List<Rectangle> derniersBlocs() { return derniersBlocs; }

    // --- Côté technicien ------------------------------------------------------------

    private void envoyer(JSONObject m) {
        WebSocket c = telephone;
        if (c != null && c.isOpen()) c.send(m.toString());
        else System.out.println("[relais] aucun téléphone inscrit");
    }

    /** Message de type donné, avec ses paires clé, valeur. */
    private static JSONObject msg(String type, Object... cles) {
        JSONObject o = new JSONObject();
        try {
            o.put("t", type);
            for (int i = 0; i < cles.length; i += 2) o.put((String) cles[i], cles[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** Demande d'accès du technicien : ID visé, mot de passe saisi, nom. */
    public void demander(String id, String mdp, String nom) {
        JSONObject i = inscription;
        if (i == null || !i.optString("id").equals(id.replace(" ", ""))) {
            System.out.println("[relais] ID inconnu : " + id);
            return;
        }
        envoyer(msg("demande", "mdp", mdp, "nom", nom));
    }

    public void terminer() { envoyer(msg("fin")); }

    public void chat(String texte) { envoyer(msg("chat", "texte", texte)); }

    public void fichier(Path chemin) throws IOException {
        envoyer(msg("fichier", "nom", chemin.getFileName().toString(), "type", Files.probeContentType(chemin),
                "donnees", Base64.getEncoder().encodeToString(Files.readAllBytes(chemin))));
    }

    public void qualite(String mode, int fps) { envoyer(msg("qualite", "mode", mode, "fps", fps)); }

    public void tap(double x, double y) { envoyer(msg("tap", "x", x, "y", y)); }

    public void glisser(double x1, double y1, double x2, double y2, int ms) {
        envoyer(msg("glisser", "x1", x1, "y1", y1, "x2", x2, "y2", y2, "ms", ms));
    }

    public void texte(String texte) { envoyer(msg("texte", "texte", texte)); }

    /** retour, accueil ou recents. */
    public void action(String nom) { envoyer(msg("action", "nom", nom)); }

    public void laser(double x, double y) { envoyer(msg("laser", "x", x, "y", y)); }

    public void finLaser() { envoyer(msg("finLaser")); }

    /** Un trait : points [[x, y], …] normalisés 0..1. */
    public void dessin(String id, String couleur, double epaisseur, double[][] points) {
        JSONArray p = new JSONArray();
        for (double[] q : points) p.put(new JSONArray().put((Object) q[0]).put((Object) q[1]));
        envoyer(msg("dessin", "id", id, "couleur", couleur, "epaisseur", epaisseur, "points", p));
    }

    public void effacer() { envoyer(msg("effacer")); }

    // --- Console ------------------------------------------------------------------------

    private static String aide() {
        return "commandes : demande <id> <mdp> <nom…> | fin | chat <texte…> | fichier <chemin>\n"
                + "  qualite <auto|eco|equilibre|hd> <fps> | tap <x> <y> | glisser <x1> <y1> <x2> <y2> [ms]\n"
                + "  texte <texte…> | retour | accueil | recents | laser <x> <y> | finlaser\n"
                + "  dessin <id> <#couleur> <x,y> <x,y>… | effacer | quitter   (coordonnées 0..1)";
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Relais r = new Relais(port, new File(args.length > 1 ? args[1] : "relais-recus"));
        r.start();
        System.out.println(aide());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String ligne; (ligne = in.readLine()) != null; ) {
            String[] a = ligne.trim().split("\\s+");
            String reste = a.length > 1 ? ligne.trim().substring(a[0].length()).trim() : "";
            try {
                switch (a[0]) {
                    case "demande": {
                        String[] d = ligne.trim().split("\\s+", 4);
                        r.demander(d[1], d[2], d.length > 3 ? d[3] : "Technicien");
                        break;
                    }
                    case "fin": r.terminer(); break;
                    case "chat": r.chat(reste); break;
                    case "fichier": r.fichier(Path.of(reste)); break;
                    case "qualite": r.qualite(a[1], Integer.parseInt(a[2])); break;
                    case "tap": r.tap(Double.parseDouble(a[1]), Double.parseDouble(a[2])); break;
                    case "glisser":
                        r.glisser(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                                Double.parseDouble(a[4]), a.length > 5 ? Integer.parseInt(a[5]) : 300);
                        break;
                    case "texte": r.texte(reste); break;
                    case "retour": case "accueil": case "recents": r.action(a[0]); break;
                    case "laser": r.laser(Double.parseDouble(a[1]), Double.parseDouble(a[2])); break;
                    case "finlaser": r.finLaser(); break;
                    case "dessin": {
                        double[][] pts = new double[a.length - 3][];
                        for (int i = 3; i < a.length; i++) {
                            String[] xy = a[i].split(",");
                            pts[i - 3] = new double[]{Double.parseDouble(xy[0]), Double.parseDouble(xy[1])};
                        }
                        r.dessin(a[1], a[2], 4, pts);
                        break;
                    }
                    case "effacer": r.effacer(); break;
                    case "quitter": r.stop(); return;
                    case "": break;
                    default: System.out.println(aide());
                }
            } catch (RuntimeException | IOException e) {
                System.out.println("[relais] commande invalide : " + e.getMessage() + "\n" + aide());
            }
        }
        r.stop();
    }
}
