/*
 * Mirrors the screen through a MediaProjection into an ImageReader and streams it as binary
 * messages to a Sortie. Images arrive on the sikour-images handler thread, which keeps only the
 * newest one under verrou. A separate sikour-envoi thread copies that image into a bitmap and an
 * int array, compares it by 64-pixel tiles with the last frame sent, and JPEG-encodes either the
 * whole frame or the bands that changed. Only one message is in flight at a time: the send loop
 * waits for ack(), which also feeds the latency average that releverStats() uses to tune JPEG
 * quality in auto mode. demarrer() must run once before the other calls, and arreter() tears
 * everything down on the image thread.
 */
package fr.valvano.sikour.qs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Capture de l'écran et encodage côté téléphone. La première image est envoyée complète,
 * ensuite seuls les blocs changés depuis le cadre précédent circulent, en JPEG. Les blocs
 * restent alignés sur une grille fixe de carreaux. En mode auto, la qualité JPEG s'adapte
 * à la latence mesurée via les accusés d'image.
 *
 * Le mode (auto/éco/équilibré/HD) et la cadence max fixent la taille du cadre,
 * la qualité JPEG et l'intervalle entre deux images.
 */
final class Capture {

    /** Destination des cadres et des événements de capture. */
    interface Sortie {
        /** Envoie le message binaire ; false en cas d'échec. */
        boolean envoyer(byte[] message);
        /** Projection arrêtée par le système : fermer proprement. */
        void projectionArretee();
        /** Dimensions du cadre changées (rotation, mode). */
        void dimensionsChangees();
    }

    // Côté des carreaux comparés par differences().
    private static final int TUILE = 64;

    /**
     * The application context is kept instead of the one passed in, so the instance holds no
     * reference to a shorter-lived context.
     */
    private final Context ctx;
    private final MediaProjection projection;
    private final Sortie sortie;

    // actif : capture en cours ; forcer : prochain envoi en cadre complet.
    private volatile boolean actif;
    /**
     * Starts true so the first frame sent is always complete. It is set again by qualite(), by
     * adapterTaille() and after errors or failed sends.
     */
    private volatile boolean forcer = true;

    // Qualité du flux : mode + cadence demandée, et ce que l'auto réclame
    // du JPEG selon ses stats. Écrits depuis d'autres fils, lus sur le fil d'envoi : volatile.
    private volatile String mode = "auto";   // auto | eco | equilibre | hd
    private volatile int fpsMax = 0;         // 0 = pas de plafond
    /**
     * Only used in auto mode. It stays within 40..75 because releverStats() only moves it by steps
     * of 5 inside that range.
     */
    private volatile int jpegAuto = 65;      // qualité pilotée par la latence

    // Fil des rappels d'images, du VirtualDisplay et de l'écouteur d'affichage.
    private final HandlerThread filImages = new HandlerThread("sikour-images");
    /**
     * Created in demarrer() and null before it. arreter() and qualite() check it to know whether
     * capture has started.
     */
    private Handler hImages;
    /**
     * Guards derniere and the lecteur swaps. It is also the monitor the send loop waits on for a
     * new image.
     */
    private final Object verrou = new Object();
    /**
     * Monitor the send loop waits on while a frame is unacknowledged. ack() and arreter() notify
     * it.
     */
    private final Object attenteAck = new Object();
    /**
     * Newest image the send loop has not yet taken. An unread image is closed when a newer one
     * replaces it.
     */
    private Image derniere;
    // Boucle d'envoi : la capture dépose l'image la plus récente, cette boucle ne fait que l'encoder et l'envoyer.
    private Thread filEnvoi;

    // État créé au démarrage, libéré à l'arrêt.
    private ImageReader lecteur;
    private VirtualDisplay ecranVirtuel;

    // Dimensions du cadre capturé, publiées dans les stats.
    private volatile int largeur;
    private volatile int hauteur;

    // Flux de contrôle : un seul cadre en vol jusqu'à son accusé.
    private volatile boolean enVol;
    /**
     * Wall-clock time of the last send. ack() reads it to measure the round trip.
     */
    private volatile long envoiMs;

    // Octets de travail du fil d'envoi, réalloués seulement si les dimensions changent.
    private ByteBuffer tampon;
    private Bitmap image;
    /**
     * Size of the working bitmap. An image of a different size makes prendreImage reallocate
     * tampon, image and courant.
     */
    private int imgL, imgH;
    private int[] courant;
    // Dernier cadre envoyé, base de la comparaison par carreaux ; forcer fait repartir d'un cadre complet.
    private int[] envoye;


    // Latence : EMA des allers-retours d'images, et compteurs relevés par releverStats().
    private final Object verrouStats = new Object();
    /**
     * Counts since statDepuis. The send loop updates them under verrouStats, and releverStats()
     * reads and resets them together.
     */
    private long statImages, statOctets, statDepuis = System.currentTimeMillis();
    /**
     * Stays -1 until the first ack that arrives while a frame is in flight.
     */
    private volatile double latenceMoy = -1;

    // Changement de l'affichage principal (rotation) : réadapter la taille.
    private final DisplayManager.DisplayListener ecouteurEcran = new DisplayManager.DisplayListener() {
        // Only the default display matters. The callback runs on the image thread because the
        // listener is registered with hImages.
        public void onDisplayChanged(int id) { if (id == Display.DEFAULT_DISPLAY) adapterTaille(); }
        public void onDisplayAdded(int id) { }
        public void onDisplayRemoved(int id) { }
    };

    Capture(Context ctx, MediaProjection projection, Sortie sortie) {
        this.ctx = ctx.getApplicationContext();
        this.projection = projection;
        this.sortie = sortie;
    }

    /** Démarre la capture sur le fil d'images et le fil d'envoi. */
    void demarrer() {
        // The thread must be started before its looper is used. Because a HandlerThread cannot be
        // started twice, demarrer() can only run once per instance.
        filImages.start();
        hImages = new Handler(filImages.getLooper());
        projection.registerCallback(new MediaProjection.Callback() {
            // A stop is reported to Sortie only while actif is true, so the stop that arreter()
            // triggers itself is not reported back.
            public void onStop() { if (actif) sortie.projectionArretee(); }
        }, hImages);
        Point t = tailleCible();
        largeur = t.x;
        hauteur = t.y;
        lecteur = nouveauLecteur(largeur, hauteur);
        // The virtual display mirrors the screen into the reader's surface. densite() reads
        // largeur, so largeur must be set before this call.
        ecranVirtuel = projection.createVirtualDisplay("Sikour", largeur, hauteur, densite(),
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, lecteur.getSurface(), null, hImages);
        ctx.getSystemService(DisplayManager.class).registerDisplayListener(ecouteurEcran, hImages);
        // actif is raised only once everything exists, so imageDisponible drops any image
        // delivered earlier.
        actif = true;
        forcer = true;
        enVol = false;
        // The send loop starts last. It runs until actif falls or the thread is interrupted.
        filEnvoi = new Thread(this::boucle, "sikour-envoi");
        filEnvoi.start();
    }

    /** Arrêt complet, idempotent : écouteurs, VirtualDisplay, lecteur, projection, puis les deux fils. */
    void arreter() {
        // Returns without doing anything when capture was never started.
        if (!actif && hImages == null) return;
        // Clearing actif first stops the send loop, imageDisponible and adapterTaille from acting
        // before resources are released.
        actif = false;
        // Réveiller les deux attentes (accusé et nouvelle image).
        synchronized (attenteAck) { attenteAck.notifyAll(); }
        synchronized (verrou) { verrou.notifyAll(); }
        // Les objets créés sur le fil d'images se libèrent là aussi.
        Handler h = hImages;
        if (h == null) return;
        // Release runs on the image thread, which also delivers images and display events, so none
        // of those callbacks can run in the middle of it.
        h.post(() -> {
            try { ctx.getSystemService(DisplayManager.class).unregisterDisplayListener(ecouteurEcran); }
            catch (Exception e) { }
            try { if (ecranVirtuel != null) ecranVirtuel.release(); }
            catch (Exception e) { }
            // The reader is closed under verrou, so this cannot happen while prendreImage is
            // copying one of its images.
            synchronized (verrou) {
                if (derniere != null) { derniere.close(); derniere = null; }
                try { if (lecteur != null) lecteur.close(); }
                catch (Exception e) { }
            }
            try { projection.stop(); }
            catch (Exception e) { }
            // quitSafely lets messages already queued run before the image thread ends.
            filImages.quitSafely();
        });
    }

    /** Accusé d'un cadre : nourrit la latence et libère le flux de contrôle. */
    void ack() {
        // envoiMs is read once so the check and the subtraction both use the same value.
        long sentMs = envoiMs;
        if (enVol && sentMs > 0) {
            long ms = System.currentTimeMillis() - sentMs;
            // Exponential average with weight 0.2 on the new sample. Example: an average of 200 ms
            // and a 300 ms round trip give 220 ms. The first sample replaces the -1 directly.
            latenceMoy = latenceMoy < 0 ? ms : latenceMoy * 0.8 + ms * 0.2;
        }
        // The flag is cleared even without a measurement, for example when an ack comes after the
        // 4 s timeout has already reopened the flow.
        enVol = false;
        synchronized (attenteAck) { attenteAck.notifyAll(); }
    }

    /**
     * Réglage de qualité : mode (inconnu → auto) et cadence max (0 = pas de
     * plafond, sinon bornée à 5..60). Le prochain cadre part complet et la
     * taille du cadre est réadaptée sur le fil d'images.
     */
    void qualite(String nouveauMode, int fps) {
        // The constants sit on the left of equals, so a null mode is accepted and falls back to
        // auto.
        mode = "eco".equals(nouveauMode) || "equilibre".equals(nouveauMode)
            || "hd".equals(nouveauMode) ? nouveauMode : "auto";
        // Example: fps 2 becomes 5, fps 100 becomes 60, and 0 or a negative value removes the cap.
        fpsMax = fps <= 0 ? 0 : Math.max(5, Math.min(60, fps));
        forcer = true;
        Handler h = hImages;
        // Before demarrer() there is no handler. The new mode still applies then, because
        // tailleCible() reads it when capture starts.
        if (h != null) h.post(this::adapterTaille);
    }

    /** Mode de débit courant. */
    String mode() { return mode; }

    /** Plus grand côté du cadre selon le mode. */
    private int coteMax() {
        // The longer side is capped at 1600 px in hd, 900 in eco, and 1280 in both auto and
        // equilibre.
        return "hd".equals(mode) ? 1600 : "eco".equals(mode) ? 900 : 1280;
    }

    /** Qualité JPEG du mode (l'auto obéit à jpegAuto, que l'adaptation pilote). */
    private int jpeg() {
        switch (mode) {
            case "hd": return 85;
            case "eco": return 45;
            case "equilibre": return 65;
            default: return jpegAuto;
        }
    }

    /** Intervalle entre deux images (ms) : celui du mode, plafonné par le fps
     * demandé sans descendre sous la moitié de celui du mode. */
    private int intervalle() {
        // Example: equilibre with fpsMax 30 gives max(30, 33) = 33 ms, and hd with fpsMax 60 gives
        // max(20, 16) = 20 ms. The cap can never speed a mode up more than twofold.
        int base = "hd".equals(mode) ? 40 : "eco".equals(mode) ? 90 : 60;
        if (fpsMax > 0) return Math.max(base / 2, 1000 / fpsMax);
        return base;
    }

    /** Mesures du flux : images/s, Ko/s, latence EMA (ms,
     * -1 si jamais mesurée), taille du cadre - réinitialise les stats. */
    double[] releverStats() {
        long now = System.currentTimeMillis(), img, octets, apres;
        // The counters and their start time are swapped under one lock, so a frame counted
        // meanwhile falls in exactly one period.
        synchronized (verrouStats) {
            img = statImages; octets = statOctets; apres = statDepuis;
            statImages = 0; statOctets = 0; statDepuis = now;
        }
        // The period is at least 0.5 s, so two calls close together do not inflate the rates.
        double secondes = Math.max(0.5, (now - apres) / 1000.0);
        double lat = latenceMoy;
        // Adaptation auto : la latence pilote la qualité JPEG, par pas de 5 entre 40 et 75.
        if ("auto".equals(mode) && lat >= 0) {
            // One step per call: an average above 350 ms lowers quality by 5, below 140 ms raises
            // it by 5, and in between leaves it unchanged. How often releverStats() is called
            // therefore sets the speed of adaptation.
            if (lat > 350 && jpegAuto > 40) jpegAuto -= 5;
            else if (lat < 140 && jpegAuto < 75) jpegAuto += 5;
        }
        // Example: 30 frames and 600 KiB over 2 s give 15 images/s and 300 KiB/s. They are
        // followed by the latency, or -1, then the frame width and height.
        return new double[] { img / secondes, octets / 1024.0 / secondes,
            lat < 0 ? -1 : lat, largeur, hauteur };
    }

    /** Dimensions de l'écran réel (métriques de l'affichage avant l'API 30). */
    Point tailleEcran() {
        WindowManager wm = ctx.getSystemService(WindowManager.class);
        // From API 30, the maximum window bounds give the full screen size. Before that, the real
        // metrics of the default display include the system bars.
        if (Build.VERSION.SDK_INT >= 30) {
            Rect b = wm.getMaximumWindowMetrics().getBounds();
            return new Point(b.width(), b.height());
        }
        DisplayMetrics m = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(m);
        return new Point(m.widthPixels, m.heightPixels);
    }

    // Taille du cadre : l'écran réduit à coteMax(), dimensions paires.
    private Point tailleCible() {
        Point e = tailleEcran();
        // The scale is capped at 1 so the frame is never larger than the screen. Example: a
        // 1080×2400 screen in auto mode gives a ratio of 1280/2400, which makes a 576×1280 frame.
        double ratio = Math.min(1.0, (double) coteMax() / Math.max(e.x, e.y));
        // Masking with ~1 clears the low bit to make the size even, and the minimum of 2 keeps it
        // positive.
        int l = Math.max(2, (int) Math.round(e.x * ratio) & ~1);
        int h = Math.max(2, (int) Math.round(e.y * ratio) & ~1);
        return new Point(l, h);
    }

    /** La densité à l'échelle de l'image : tailles de l'UI lisibles dans un cadre réduit. */
    private int densite() {
        Point e = tailleEcran();
        // Screen dpi scaled by the frame-to-screen width ratio, never below 72. Example: 420 dpi
        // at a 576/1080 ratio gives 224.
        return Math.max(72, (int) (ctx.getResources().getDisplayMetrics().densityDpi * ((double) largeur / Math.max(1, e.x))));
    }

    private ImageReader nouveauLecteur(int l, int h) {
        // RGBA_8888 gives one plane with 4 bytes per pixel, which prendreImage relies on. At most
        // 3 images can be held at once.
        ImageReader r = ImageReader.newInstance(l, h, PixelFormat.RGBA_8888, 3);
        r.setOnImageAvailableListener(this::imageDisponible, hImages);
        return r;
    }

    private void imageDisponible(ImageReader r) {
        Image img;
        // acquireLatestImage drops older queued images. If it fails, this callback is simply
        // skipped.
        try { img = r.acquireLatestImage(); } catch (Exception e) { return; }
        if (img == null) return;
        synchronized (verrou) {
            // The image is closed and dropped if it comes from a reader that adapterTaille has
            // replaced, or if it arrives after the stop.
            if (r != lecteur || !actif) { img.close(); return; } // image orpheline au changement de taille
            if (derniere != null) derniere.close();   // un cadre jamais encodé : on garde le plus récent
            derniere = img;
            // Wakes the send loop if it is waiting in prendreImage.
            verrou.notifyAll();
        }
    }

    /** Taille cible changée : nouveau lecteur aux nouvelles dims, puis retailler le VD dans la foulée. */
    private void adapterTaille() {
        // Runs on the image thread, called by the display listener or by qualite(). It does
        // nothing after the stop or before the virtual display exists.
        if (!actif || ecranVirtuel == null) return;
        Point t = tailleCible();
        // An unchanged target leaves everything as it is, including the current frame and forcer.
        if (t.x == largeur && t.y == hauteur) return;
        largeur = t.x; hauteur = t.y;
        ImageReader ancien = lecteur;
        ImageReader neuf = nouveauLecteur(largeur, hauteur);
        synchronized (verrou) {
            // The new reader is published under verrou before the display switches to it, so its
            // images pass the check in imageDisponible. Any pending image from the old reader is
            // discarded.
            lecteur = neuf;
            if (derniere != null) { derniere.close(); derniere = null; }
        }
        // The display is resized with a density recomputed for the new width, then pointed at the
        // new surface.
        ecranVirtuel.resize(largeur, hauteur, densite());
        ecranVirtuel.setSurface(neuf.getSurface());
        // The old reader is closed only after the switch, and under verrou, so prendreImage is
        // never copying one of its images at that moment.
        synchronized (verrou) { ancien.close(); }
        forcer = true;  // dimensions du cadre changées : repartir d'un cadre complet
        sortie.dimensionsChangees();
    }

    // Fil d'envoi : un cadre à la fois ; le suivant attend l'accusé (4 s au plus) puis l'intervalle du mode.
    // Une interruption arrête la boucle ; toute autre erreur la relance après une pause, en cadre complet.
    private void boucle() {
        // Time of the last send. It is 0 at the start, so the first interval wait is skipped.
        long dernier = 0;
        while (actif) {
            try {
                // Flux de contrôle : tant qu'un cadre est en vol, n'encoder rien (la capture dépose et écrase).
                if (enVol) {
                    // The 4 s wait counts from the last send, not from this iteration. Once it has
                    // elapsed, the frame is treated as lost.
                    long reste = 4000 - (System.currentTimeMillis() - dernier);
                    if (reste <= 0) { enVol = false; continue; } // accusé perdu : on rouvre
                    synchronized (attenteAck) {
                        // Both flags are checked again under the lock, so an ack or a stop that
                        // came just before is not waited through.
                        if (enVol && actif) attenteAck.wait(reste);
                    }
                    continue;
                }
                // Example: with a 60 ms interval and an ack 20 ms after the send, the loop sleeps
                // 40 ms more.
                long attente = intervalle() - (System.currentTimeMillis() - dernier);
                if (attente > 0) Thread.sleep(attente);
                if (!actif) break;
                // prendreImage can block up to 500 ms waiting for an image, unless a full frame is
                // forced.
                boolean neuf = prendreImage();
                // With no new image and nothing forced, there is nothing to send. A forced frame
                // reuses the last copied bitmap.
                if (image == null || (!neuf && !forcer)) continue;
                // Première image, géométrie changée ou forçage : cadre complet. Sinon seuls les carreaux changés.
                boolean plein = forcer || envoye == null || envoye.length != courant.length;
                forcer = false;
                List<Rect> rects;
                if (plein) {
                    rects = new ArrayList<>();
                    rects.add(new Rect(0, 0, imgL, imgH));
                } else {
                    rects = differences(envoye, courant, imgL, imgH);
                    if (rects.isEmpty()) continue; // écran fixe : rien ne circule
                }
                byte[] message = encoder(rects);
                // envoye becomes a copy of the frame just encoded, so the next comparison is made
                // against it. If the send fails, forcer makes the next frame complete anyway.
                if (envoye == null || envoye.length != courant.length) envoye = new int[courant.length];
                System.arraycopy(courant, 0, envoye, 0, courant.length);
                enVol = true; // mis avant l'envoi : l'accusé peut arriver avant le retour d'envoyer()
                dernier = System.currentTimeMillis();
                envoiMs = dernier;
                if (!sortie.envoyer(message)) {
                    // Échec d'envoi : prochain cadre complet, après une pause.
                    enVol = false;
                    forcer = true;
                    Thread.sleep(500);
                    continue;
                }
                // Only successful sends count in the stats.
                synchronized (verrouStats) { statImages++; statOctets += message.length; }
            } catch (InterruptedException sortieNormale) {
                break; // arrêt
            } catch (Exception e) {
                // imprévu : la boucle repart après une pause, en cadre complet
                forcer = true;
                // An interrupt during this pause still ends the loop.
                try { Thread.sleep(300); } catch (InterruptedException i) { break; }
            }
        }
        // The send thread owns the bitmap, so it recycles it when the loop ends.
        if (image != null) { image.recycle(); image = null; }
    }

    /** Image la plus récente copiée dans {@link #image} et {@link #courant} ; false s'il n'y en a pas. */
    private boolean prendreImage() throws InterruptedException {
        synchronized (verrou) {
            // Attente bornée d'une nouvelle image, sauf sur forçage.
            if (derniere == null && !forcer) verrou.wait(500);
            Image img = derniere;
            // Clearing derniere means the same image is never encoded twice.
            derniere = null;
            if (img == null) return false;
            try {
                int L = img.getWidth(), H = img.getHeight();
                Image.Plane plan = img.getPlanes()[0];
                // Each pixel takes 4 bytes, and rowStride can be larger than L * 4 when rows are
                // padded.
                int rowStride = plan.getRowStride(), ligne = L * 4;
                // Buffers are reallocated only when the size changes. envoye is dropped so the
                // next frame goes out complete.
                if (tampon == null || imgL != L || imgH != H) {
                    tampon = ByteBuffer.allocateDirect(L * H * 4);
                    if (image != null) image.recycle();
                    image = Bitmap.createBitmap(L, H, Bitmap.Config.ARGB_8888);
                    courant = new int[L * H];
                    envoye = null;   // géométrie changée : pas de comparaison avec l'ancien cadre
                    imgL = L;
                    imgH = H;
                }
                tampon.clear();
                // Recopie ligne à ligne uniquement si le rowStride padde les lignes.
                ByteBuffer lecteurTampon = plan.getBuffer().duplicate();
                if (rowStride == ligne) {
                    lecteurTampon.position(0);
                    lecteurTampon.limit(ligne * H);
                    tampon.put(lecteurTampon);
                } else {
                    for (int y = 0; y < H; y++) {
                        // Each row copies its L * 4 bytes starting at y * rowStride and skips the
                        // padding. Example: L = 576 gives 2 304 bytes per row.
                        int debut = y * rowStride;
                        lecteurTampon.limit(debut + ligne);
                        lecteurTampon.position(debut);
                        tampon.put(lecteurTampon);
                    }
                }
                // flip sets the limit to the bytes written and the position back to 0, ready for
                // the bitmap copy.
                tampon.flip();
                image.copyPixelsFromBuffer(tampon);
                // La couche d'écran est opaque.
                image.setHasAlpha(false);
                // Mêmes pixels en int (1 pixel par int), pour la comparaison par carreaux.
                tampon.rewind();
                // The position goes back to 0 so the same bytes are read as ints. Pixels are only
                // compared for equality, so byte order does not matter here.
                tampon.asIntBuffer().get(courant);
            } finally {
                // The image is closed in every case, which returns it to the reader's pool of 3.
                img.close();
            }
            return true;
        }
    }

    // Cadre : u8 type | u16 L (dims du cadre complet) | u16 H | blocs : u16 x | u16 y | u32 taille | jpeg (petit-boutiste)
    private byte[] encoder(List<Rect> rects) {
        // Quality is read once, so every block in a message uses the same value even if the mode
        // changes meanwhile.
        int qualite = jpeg();
        ByteArrayOutputStream flux = new ByteArrayOutputStream(64 * 1024);
        ByteArrayOutputStream morceau = new ByteArrayOutputStream(32 * 1024);
        flux.write(0x01); // type 1 = cadre
        // L and H are always the full frame size, even when only some blocks are sent, so the
        // receiver can place each block by its x and y.
        u16(flux, imgL);
        u16(flux, imgH);
        for (Rect r : rects) {
            morceau.reset();
            Bitmap blocJpeg;
            // A rectangle covering the whole frame compresses the bitmap directly. Any other
            // rectangle is cut out into a new bitmap first.
            if (r.left == 0 && r.top == 0 && r.width() == imgL && r.height() == imgH) {
                // Cadre complet : image directement, pas une recopie de plus.
                blocJpeg = image;
                image.compress(Bitmap.CompressFormat.JPEG, qualite, morceau);
            } else {
                blocJpeg = Bitmap.createBitmap(image, r.left, r.top, r.width(), r.height());
                blocJpeg.compress(Bitmap.CompressFormat.JPEG, qualite, morceau);
            }
            u16(flux, r.left);
            u16(flux, r.top);
            // The JPEG length comes before its bytes. Example: a 5 000-byte block at x 64, y 128
            // writes 40 00 80 00 88 13 00 00 followed by the data.
            u32(flux, morceau.size());
            byte[] octets = morceau.toByteArray();
            flux.write(octets, 0, octets.length);
            // Only cut-out blocks are recycled, because the full bitmap is reused for the next
            // frame.
            if (blocJpeg != image) blocJpeg.recycle();
        }
        return flux.toByteArray();
    }

    private static void u16(ByteArrayOutputStream flux, int valeur) {
        // Low byte first: 576, which is 0x240, is written as 40 02.
        flux.write(valeur & 0xff);
        flux.write((valeur >>> 8) & 0xff);
    }

    /**
     * Two u16 halves, low half first, make a 4-byte little-endian value.
     */
    private static void u32(ByteArrayOutputStream flux, int valeur) { u16(flux, valeur & 0xffff); u16(flux, (valeur >>> 16) & 0xffff); }

    /**
     * Différence par carreaux {@link #TUILE}² : sur chaque rangée de carreaux, les carreaux
     * changés contigus forment une bande, envoyée comme un seul rectangle.
     *
     * @return rectangles disjoints des bandes changées.
     */
    static List<Rect> differences(int[] ancien, int[] nouveau, int L, int H) {
        // Both arrays must have the same L × H layout in rows of L. The send loop guarantees this
        // by sending a full frame whenever the length changes.
        List<Rect> rects = new ArrayList<>();
        // Ceiling division counts a partial last tile. Example: a width of 600 gives 10 columns,
        // the last one 24 px wide.
        int colonnes = (L + TUILE - 1) / TUILE, lignes = (H + TUILE - 1) / TUILE;
        for (int ty = 0; ty < lignes; ty++) {
            int y0 = ty * TUILE, th = Math.min(TUILE, H - y0);
            int bande = -1; // début de la plage de carreaux sales en cours
            // The loop runs one step past the last column, where sale is false, so a band that
            // reaches the right edge is still closed.
            for (int tx = 0; tx <= colonnes; tx++) {
                boolean sale = tx < colonnes && carreauSale(ancien, nouveau, L, tx * TUILE, y0, Math.min(TUILE, L - tx * TUILE), th);
                if (sale && bande < 0) bande = tx;
                else if (!sale && bande >= 0) {
                    // The right edge is clipped to L for a partial tile. Example: changed tiles 2
                    // to 4 in row 1 give the rectangle from (128, 64) to (320, 128).
                    rects.add(new Rect(bande * TUILE, y0, Math.min(tx * TUILE, L), y0 + th));
                    bande = -1;
                }
            }
        }
        return rects;
    }

    private static boolean carreauSale(int[] ancien, int[] nouveau, int L, int x0, int y0, int tw, int th) {
        // Scans the tile row by row and returns at the first differing pixel, so a changed tile
        // usually costs much less than a full scan.
        for (int y = y0; y < y0 + th; y++) {
            int debut = y * L + x0, fin = debut + tw;
            for (int i = debut; i < fin; i++) if (ancien[i] != nouveau[i]) return true;
        }
        return false;
    }

}
