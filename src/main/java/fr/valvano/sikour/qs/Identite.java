/*
 * Derives a stable nine-digit call number from a hash of the device identifier and formats it for
 * display. It also creates and checks random eight-character remote-control passwords, builds
 * display names for the device, and keeps the signalling server URL in the private preferences
 * file "sikour". Every method is static and independent of the others. The only shared state is
 * that preferences file, read by serveur and written by enregistrerServeur, plus one SecureRandom.
 * The output of normaliserServeur, null included, can go straight to enregistrerServeur, where
 * null clears the custom URL.
 */
package fr.valvano.sikour.qs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Identité stable de l'appareil client : numéro d'appel à 9 chiffres déduit de
 * l'ANDROID_ID, et génération du mot de passe aléatoire de contrôle à distance.
 *
 * L'alphabet exclut les caractères ambigus (0/O, 1/l/i) pour faciliter la dictée.
 */
final class Identite {

    /**
     * Thirty-one characters; nouveauMdp picks each password character by index into this string.
     */
    private static final String ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789";
    /**
     * One generator shared by every call to nouveauMdp.
     */
    private static final SecureRandom HASARD = new SecureRandom();

    private Identite() { }

    /** Numéro d'appel stable de cet appareil, 9 chiffres (format technicien). */
    static String id(Context c) {
        String ap = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        // With this fallback, devices of the same maker and model that report no identifier all
        // get the same call number.
        if (ap == null || ap.isEmpty()) ap = Build.MANUFACTURER + Build.MODEL;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest((ap + "sikour").getBytes(StandardCharsets.UTF_8));
            // The first eight hash bytes are read as a signed little-endian long, so v can be
            // negative; remainderUnsigned treats it as unsigned and keeps the remainder
            // non-negative.
            long v = ByteBuffer.wrap(h, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
            // The remainder lies in 0..899,999,999, so n lies in 100,000,000..999,999,999; a
            // remainder of 23 gives "100000023", which always has nine digits and no leading zero.
            long n = Long.remainderUnsigned(v, 900_000_000L) + 100_000_000L; // 9 chiffres
            return String.valueOf(n);
        } catch (Exception e) {
            // Every device that reaches this path shares the lowest number in the range.
            return "100000000";
        }
    }

    /** Formate un numéro d'appel en "XXX XXX XXX" (lisible à l'écran). */
    static String formater(String id) {
        // Null and strings whose length is not nine are returned unchanged, so an unexpected id
        // still displays.
        return (id == null || id.length() != 9)
                ? id
                : id.substring(0, 3) + " " + id.substring(3, 6) + " " + id.substring(6, 9);
    }

    /** Génère un mot de passe lisible aléatoire (8 caractères). */
    static String nouveauMdp() {
        byte[] n = new byte[8];
        HASARD.nextBytes(n);
        StringBuilder sb = new StringBuilder();
        // The mask maps a negative byte to 0..255 before the modulo; byte 200 gives 200 % 31 = 14,
        // the character 'r'.
        for (byte b : n) sb.append(ALPHABET.charAt((b & 0xff) % ALPHABET.length()));
        return sb.toString();
    }

    /**
     * Vérifie un mot de passe saisi (insensible à la casse et aux espaces)
     * par comparaison à temps constant, pour éviter les fuites par chronométrage.
     */
    static boolean mdpCorrect(String saisi, String attendu) {
        // Only the typed value is normalised, so attendu must already be lowercase with no outer
        // spaces, as nouveauMdp produces; trim removes outer spaces only, not inner ones.
        String normalise = (saisi == null ? "" : saisi).trim().toLowerCase(Locale.ROOT);
        byte[] a = normalise.getBytes(StandardCharsets.UTF_8);
        byte[] b = attendu.getBytes(StandardCharsets.UTF_8);
        // A length mismatch makes diff non-zero from the start. The loop always runs over the
        // expected length and uses 0 where the typed value is shorter, so the work done does not
        // depend on where the first difference is.
        int diff = a.length ^ b.length;
        for (int i = 0; i < b.length; i++) {
            byte ca = i < a.length ? a[i] : 0;
            diff |= ca ^ b[i];
        }
        return diff == 0;
    }

    /**
     * Nom du modèle affichable (ex. "Samsung SM-S928B"). Évite l'écho quand le
     * modèle commence déjà par la marque.
     */
    static String machine() {
        String co = (Build.MANUFACTURER == null) ? "" : Build.MANUFACTURER.trim();
        String modele = (Build.MODEL == null) ? "" : Build.MODEL.trim();
        // Only the first letter is raised; the rest of the maker name keeps its case.
        if (!co.isEmpty()) co = Character.toUpperCase(co.charAt(0)) + co.substring(1);
        String m = modele.toLowerCase(Locale.ROOT), c = co.toLowerCase(Locale.ROOT);
        // The prefix test ignores case. With maker "acme" and model "Acme X1" the result is "Acme
        // X1", and with model "X1" it is "Acme X1". An empty maker always matches, so only the
        // model is returned.
        return m.startsWith(c) ? modele : (co + " " + modele).trim();
    }

    /** Nom court de l'appareil (réglage "Nom de l'appareil") ou repli "Android". */
    static String nomAppareil(Context c) {
        try {
            String nom = Settings.Global.getString(c.getContentResolver(), Settings.Global.DEVICE_NAME);
            // A blank or missing setting, or any exception while reading it, falls through to the
            // fixed name.
            if (nom != null && !nom.trim().isEmpty()) return nom.trim();
        } catch (Exception ignored) {
        }
        return "Android";
    }

    // --- Serveur de signalisation, configurable et mémorisé -----------------

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("sikour", Context.MODE_PRIVATE);
    }

    /** URL du serveur à utiliser (personnalisée sinon celle par défaut). */
    static String serveur(Context c) {
        String u = prefs(c).getString("serveur", null);
        // An empty stored value is treated like no value, so the default URL is used.
        return (u == null || u.isEmpty()) ? BuildConfig.SERVEUR_WS : u;
    }

    /** Mémorise une URL personnalisée (null/vide = revenir au serveur par défaut). */
    static void enregistrerServeur(Context c, String url) {
        // apply writes asynchronously, but a serveur call made right after already sees the new
        // value through the same preferences object.
        if (url == null || url.isEmpty()) prefs(c).edit().remove("serveur").apply();
        else prefs(c).edit().putString("serveur", url).apply();
    }

    /** Normalise une saisie (https:// → wss://, ajoute /ws si le chemin manque). */
    static String normaliserServeur(String saisie) {
        if (saisie == null) return null;
        String u = saisie.trim();
        if (u.isEmpty()) return null;
        // Secure and plain HTTP schemes become their WebSocket equivalents; input with no scheme
        // is given the secure one.
        if (u.startsWith("https://")) u = "wss://" + u.substring("https://".length());
        else if (u.startsWith("http://")) u = "ws://" + u.substring("http://".length());
        else if (!u.startsWith("ws://") && !u.startsWith("wss://")) u = "wss://" + u;
        // The prefix was ensured just above, so "://" is always found and debut points just past
        // it.
        int debut = u.indexOf("://") + 3;
        if (u.indexOf('/', debut) < 0) u = u + "/ws"; // chemin manquant → /ws
        try { if (Uri.parse(u).getHost() == null || Uri.parse(u).getHost().isEmpty()) return null; }
        catch (Exception e) { return null; }
        return u;
    }
}
