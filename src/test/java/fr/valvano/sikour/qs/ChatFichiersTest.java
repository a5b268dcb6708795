/*
 * Drives chat and file transfer through the app against the test relay held by Banc. Each test
 * opens a bench and a session for a technician. It then either acts on the app's screens and
 * checks what the relay received, or makes the relay send something and checks the badge,
 * notifications, chat thread and stored files. The file tests register FournisseurEssai under an
 * authority, so the picker's URIs and MediaStore downloads resolve to temporary files the test can
 * read. Every bench is closed by try-with-resources.
 */
package fr.valvano.sikour.qs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Discussion, envoi et réception de fichiers. */
@RunWith(RobolectricTestRunner.class)
public class ChatFichiersTest {

    /**
     * Shorthand for the system notification manager, whose Robolectric shadow returns posted
     * notifications by their ID.
     */
    private static NotificationManager notifs(Banc b) {
        return b.app.getSystemService(NotificationManager.class);
    }

    /**
     * Counts every message of type chat the relay has received so far, so the test can prove that
     * the blank entry sent nothing and that the real one was sent exactly once.
     */
    private static long chats(Banc b) {
        return b.relais.recus().stream().filter(m -> "chat".equals(m.optString("t"))).count();
    }

    @Test public void messageEnvoye() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            b.session("Jean");
            ActiviteDiscussion d = Robolectric.setupActivity(ActiviteDiscussion.class);
            EditText saisie = d.findViewById(R.id.saisie);
            // Spaces only: the click below must leave the text as typed and send nothing, so the
            // chat count checked after the real send is 1, not 2.
            saisie.setText("   ");
            d.findViewById(R.id.bt_envoyer).performClick();   // vide : rien ne part
            assertEquals("   ", saisie.getText().toString());
            saisie.setText("Bonjour");
            d.findViewById(R.id.bt_envoyer).performClick();
            assertEquals("Bonjour", b.recu("chat").getString("texte"));
            assertEquals(1, chats(b));
            // A successful send clears the field and appends one view to the thread, whose text
            // ends with the message after a line break.
            assertEquals("", saisie.getText().toString());
            LinearLayout fil = d.findViewById(R.id.fil);
            assertEquals(1, fil.getChildCount());
            assertTrue(((TextView) fil.getChildAt(0)).getText().toString().endsWith("\nBonjour"));
        }
    }

    /**
     * An incoming message while the chat screen is closed counts as unread, shows the badge with
     * its count and posts a message notification; opening the chat clears all three.
     */
    @Test public void messageRecu() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            b.session("Jean");
            ActivitePrincipale a = b.accueil.get();
            b.relais.chat("Pouvez-vous ouvrir les réglages ?");
            // The message arrives asynchronously, so the test waits on the host's unread count
            // instead of reading it at once.
            Banc.attendre(() -> b.hote().nonLus() == 1);
            TextView badge = a.findViewById(R.id.badge_messages);
            assertEquals(View.VISIBLE, badge.getVisibility());
            assertEquals("1", badge.getText().toString());
            Notification n = shadowOf(notifs(b)).getNotification(Notifs.ID_MESSAGE);
            assertEquals("Pouvez-vous ouvrir les réglages ?", n.extras.getString(Notification.EXTRA_TEXT));

            // Building through a controller, rather than setupActivity, keeps a handle so the chat
            // screen can be stopped at the end.
            ActivityController<ActiviteDiscussion> c = Robolectric.buildActivity(ActiviteDiscussion.class).setup();
            LinearLayout fil = c.get().findViewById(R.id.fil);
            assertEquals(1, fil.getChildCount());
            assertTrue(((TextView) fil.getChildAt(0)).getText().toString().startsWith("Jean"));
            assertEquals(0, b.hote().nonLus());
            assertNull(shadowOf(notifs(b)).getNotification(Notifs.ID_MESSAGE));
            assertEquals(View.GONE, badge.getVisibility());

            b.relais.chat("Merci");                       // discussion ouverte : lu aussitôt
            Banc.attendre(() -> fil.getChildCount() == 2);
            assertEquals(0, b.hote().nonLus());
            c.stop();
        }
    }

    @Test public void fichiersEnvoyes() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            FournisseurEssai docs = Robolectric.setupContentProvider(FournisseurEssai.class, "essai");
            Uri[] uris = new Uri[2];
            for (int i = 0; i < 2; i++) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.MediaColumns.DISPLAY_NAME, "note" + i + ".txt");
                v.put("mime_type", "text/plain");
                // insert returns the collection URI with the entry index appended, 0 then 1, and
                // creates the empty temp file that the next line fills; query, getType and
                // openFile later find the entry by that index.
                uris[i] = docs.insert(Uri.parse("content://essai/docs"), v);
                Files.write(docs.fichiers.get(i).toPath(), ("contenu " + i).getBytes(StandardCharsets.UTF_8));
            }
            b.session("Jean");
            ActivitePrincipale a = b.accueil.get();
            a.findViewById(R.id.bt_fichier).performClick();
            Intent choix = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, choix.getAction());
            // The first URI enters through newRawUri with an empty label and the second as an
            // added item, the shape of a multi-selection ACTION_OPEN_DOCUMENT result.
            ClipData clip = ClipData.newRawUri("", uris[0]);
            clip.addItem(new ClipData.Item(uris[1]));
            Intent resultat = new Intent();
            resultat.setClipData(clip);
            shadowOf(a).receiveResult(choix, Activity.RESULT_OK, resultat);
            // Each picked document must appear in the bench folder under its display name, for
            // example note1.txt holding contenu 1.
            for (int i = 0; i < 2; i++) {
                File f = new File(b.dossier, "note" + i + ".txt");
                String attendu = "contenu " + i;
                Banc.attendre(() -> f.length() == attendu.length());   // le relais crée le fichier, puis l'écrit
                assertEquals(attendu, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * A file pushed by the relay must be saved through MediaStore under Download/Sikour with its
     * own name and bytes, then announced by a notification that has a content intent.
     */
    @Test public void fichierRecu() throws Exception {
        try (Banc b = new Banc().demarrer()) {
            // Registered under MediaStore.AUTHORITY, so the app's download insert lands in this
            // provider's first entry and temp file.
            FournisseurEssai media = Robolectric.setupContentProvider(FournisseurEssai.class, MediaStore.AUTHORITY);
            File source = new File(b.dossier, "facture.pdf");
            byte[] octets = {1, 2, 3, 4, 5};
            Files.write(source.toPath(), octets);
            b.session("Jean");
            b.relais.fichier(source.toPath());
            // Waits for the file notification before reading the provider's first entry and file.
            Banc.attendre(() -> shadowOf(notifs(b)).getNotification(Notifs.ID_FICHIER) != null);
            ContentValues v = media.entrees.get(0);
            assertEquals("facture.pdf", v.getAsString(MediaStore.Downloads.DISPLAY_NAME));
            assertEquals("Download/Sikour", v.getAsString(MediaStore.Downloads.RELATIVE_PATH));
            assertArrayEquals(octets, Files.readAllBytes(media.fichiers.get(0).toPath()));
            Notification n = shadowOf(notifs(b)).getNotification(Notifs.ID_FICHIER);
            assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("facture.pdf"));
            assertNotNull(n.contentIntent);
        }
    }
}
