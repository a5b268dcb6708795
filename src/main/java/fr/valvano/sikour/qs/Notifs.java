/*
 * Creates the app's four notification channels and builds or posts its notifications: the ongoing
 * status notification (ready or in session), the control request, technician messages and received
 * files. Posting methods first check autorisees and return silently without the Android 13
 * permission, while the status notification is only built and returned. Tapping a notification
 * goes through immutable PendingIntents that open an activity or send an action string to
 * ServiceSikour. Distinct request codes keep each PendingIntent separate, and the fixed
 * notification ids make a new request or message replace the previous one.
 */
package fr.valvano.sikour.qs;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * Canaux et notifications de Sikour QS : état du service, demandes de prise
 * en main, messages du technicien et fichiers reçus.
 */
final class Notifs {

	static final String CANAL_ETAT = "etat";
	static final String CANAL_DEMANDE = "demande";
	static final String CANAL_MESSAGES = "messages";
	static final String CANAL_FICHIERS = "fichiers";

	static final int ID_SERVICE = 1;
	static final int ID_DEMANDE = 2;
	static final int ID_MESSAGE = 3;
	/**
	 * The base for file notifications: file id n is posted as 10 + n, so each file keeps its own
	 * notification and ids from 0 upward avoid ids 1 to 3.
	 */
	static final int ID_FICHIER = 10;

	static final int ORANGE = 0xFFFF6B2C;

	private Notifs() { }

	/**
	 * Must run before any notification is posted on these channels. Creating a channel that
	 * already exists does not reset the importance the user has set for it.
	 */
	static void creerCanaux(Context c) {
		NotificationManager nm = c.getSystemService(NotificationManager.class);
		NotificationChannel etat = new NotificationChannel(CANAL_ETAT,
			"Assistance en cours", NotificationManager.IMPORTANCE_LOW);
		etat.setDescription("Indique que Sikour QS est pr\u00eat ou qu\u2019une session est en cours (avec le bouton Terminer).");
		etat.setShowBadge(false);

		NotificationChannel demande = new NotificationChannel(CANAL_DEMANDE,
			"Demandes de prise en main", NotificationManager.IMPORTANCE_HIGH);
		demande.setDescription("Un technicien ATELIO demande \u00e0 prendre le contr\u00f4le de l\u2019appareil.");
		NotificationChannel messages = new NotificationChannel(CANAL_MESSAGES,
			"Messages du technicien", NotificationManager.IMPORTANCE_HIGH);
		NotificationChannel fichiers = new NotificationChannel(CANAL_FICHIERS,
			"Fichiers re\u00e7us", NotificationManager.IMPORTANCE_DEFAULT);

		nm.createNotificationChannel(etat);
		nm.createNotificationChannel(demande);
		nm.createNotificationChannel(messages);
		nm.createNotificationChannel(fichiers);
	}

	/** Android 13+ peut refuser les notifications, même au premier plan. */
	static boolean autorisees(Context c) {
		// The runtime notification permission only exists from API 33, so earlier versions always
		// count as allowed.
		return Build.VERSION.SDK_INT < 33
			|| c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
			== PackageManager.PERMISSION_GRANTED;
	}

	private static PendingIntent activite(Context c, int requ, Class<?> cible) {
		Intent i = new Intent(c, cible).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
			| Intent.FLAG_ACTIVITY_NEW_TASK);
		// Activities with different request codes get separate PendingIntents; codes 3 and 7 both
		// open the chat but stay distinct. FLAG_IMMUTABLE is required for PendingIntents on recent
		// Android.
		return PendingIntent.getActivity(c, requ, i,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	static PendingIntent service(Context c, int requ, String action) {
		Intent i = new Intent(c, ServiceSikour.class).setAction(action);
		return PendingIntent.getService(c, requ, i,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * session chooses the wording and actions: "Terminer" sends the TERMINER action to the service
	 * and "Quitter" sends QUITTER. The time of posting and a running chronometer are shown only
	 * during a session.
	 */
	static Notification service(Context c, String nomTech, boolean session) {
		Notification.Builder b = new Notification.Builder(c, CANAL_ETAT)
			.setSmallIcon(R.drawable.ic_notif)
			.setColor(ORANGE)
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setShowWhen(session)
			.setContentIntent(activite(c, 1, ActivitePrincipale.class));
		if (session) {
			b.setContentTitle("Session Sikour en cours avec " + nomTech)
				.setContentText("Votre technicien ATELIO voit votre \u00e9cran. Touchez \u00ab\u00a0Terminer\u00a0\u00bb pour arr\u00eater.")
				.setStyle(new Notification.BigTextStyle().bigText(
					"Votre technicien ATELIO voit votre \u00e9cran et peut le contr\u00f4ler. Touchez \u00ab\u00a0Terminer\u00a0\u00bb pour arr\u00eater \u00e0 tout moment."))
				.setCategory(Notification.CATEGORY_CALL)
				.setUsesChronometer(true)
				.addAction(new Notification.Action.Builder(null, "Terminer",
					service(c, 2, ServiceSikour.ACTION_TERMINER)).build())
				.addAction(new Notification.Action.Builder(null, "Discussion",
					activite(c, 3, ActiviteDiscussion.class)).build());
		} else {
			b.setContentTitle("Sikour QS est pr\u00eat")
				.setContentText("Votre technicien ATELIO peut vous envoyer une demande d\u2019assistance.")
				.setCategory(Notification.CATEGORY_SERVICE)
				.addAction(new Notification.Action.Builder(null, "Quitter",
					service(c, 4, ServiceSikour.ACTION_QUITTER)).build());
		}
		// From API 31 this shows the notification at once instead of letting the system delay a
		// foreground service notification.
		if (Build.VERSION.SDK_INT >= 31)
			b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
		return b.build();
	}

	static void demande(Context c, String nomTech) {
		if (!autorisees(c)) return;
		// One PendingIntent is used for the tap, the full-screen launch and the "Répondre" action,
		// so all three open the request screen.
		PendingIntent plein = activite(c, 5, ActiviteDemande.class);
		Notification n = new Notification.Builder(c, CANAL_DEMANDE)
			.setSmallIcon(R.drawable.ic_notif)
			.setColor(ORANGE)
			.setContentTitle("Demande de prise en main")
			.setContentText(nomTech + " (technicien ATELIO) souhaite prendre le contr\u00f4le de cet appareil.")
			.setCategory(Notification.CATEGORY_CALL)
			.setContentIntent(plein)
			.setFullScreenIntent(plein, true)
			.setAutoCancel(true)
			.setTimeoutAfter(31_000L)
			.addAction(new Notification.Action.Builder(null, "Refuser",
				service(c, 6, ServiceSikour.ACTION_REFUSER)).build())
			.addAction(new Notification.Action.Builder(null, "R\u00e9pondre", plein).build())
			.build();
		// The fixed id makes a new request replace any request still on screen; annulerDemande
		// removes it.
		c.getSystemService(NotificationManager.class).notify(ID_DEMANDE, n);
	}

	static void annulerDemande(Context c) {
		c.getSystemService(NotificationManager.class).cancel(ID_DEMANDE);
	}

	static void message(Context c, String auteur, String texte) {
		if (!autorisees(c)) return;
		Notification n = new Notification.Builder(c, CANAL_MESSAGES)
			.setSmallIcon(R.drawable.ic_notif)
			.setColor(ORANGE)
			.setContentTitle(auteur + " \u2014 Sikour")
			.setContentText(texte)
			.setStyle(new Notification.BigTextStyle().bigText(texte))
			.setCategory(Notification.CATEGORY_MESSAGE)
			.setContentIntent(activite(c, 7, ActiviteDiscussion.class))
			.setAutoCancel(true)
			.build();
		// Each new message replaces the previous one under the same id, so only the latest text is
		// visible.
		c.getSystemService(NotificationManager.class).notify(ID_MESSAGE, n);
	}

	static void annulerMessages(Context c) {
		c.getSystemService(NotificationManager.class).cancel(ID_MESSAGE);
	}

	static void fichierRecu(Context c, int id, String nom, Uri uri, String mime) {
		if (!autorisees(c)) return;
		Notification.Builder b = new Notification.Builder(c, CANAL_FICHIERS)
			.setSmallIcon(R.drawable.ic_notif)
			.setColor(ORANGE)
			.setContentTitle("Fichier re\u00e7u")
			.setContentText(nom + " \u2014 T\u00e9l\u00e9chargements/Sikour")
			.setAutoCancel(true);
		// With no uri the notification only shows the name and has no tap action.
		if (uri != null) {
			Intent voir = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(uri, mime == null || mime.isEmpty() ? "*/*" : mime)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			// The chooser intents for different files differ only in their extras, which
			// PendingIntent matching ignores. The request code 100 + id stops FLAG_UPDATE_CURRENT
			// from pointing older file notifications at the newest file.
			b.setContentIntent(PendingIntent.getActivity(c, 100 + id,
				Intent.createChooser(voir, "Ouvrir avec").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		c.getSystemService(NotificationManager.class).notify(ID_FICHIER + id, b.build());
	}
}
