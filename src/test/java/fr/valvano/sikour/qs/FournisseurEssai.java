/*
 * Stands in for a content provider. Each insert records its values and creates an empty temp file,
 * and the returned URI carries the list index as its ID. query, getType and openFile parse that ID
 * back to find the entry. Entries are never removed, and update and delete change nothing.
 */
package fr.valvano.sikour.qs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fournisseur de remplacement, la part du système que Robolectric n'a pas : le sélecteur de
 * documents et les téléchargements de MediaStore. Chaque entrée insérée est un fichier temporaire.
 */
public class FournisseurEssai extends ContentProvider {

    /**
     * Parallel lists: index N of each belongs to the URI whose ID is N.
     */
    final List<ContentValues> entrees = new ArrayList<>();
    final List<File> fichiers = new ArrayList<>();

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues valeurs) {
        try {
            File f = File.createTempFile("entree", ".bin");
            entrees.add(valeurs);
            fichiers.add(f);
            return ContentUris.withAppendedId(uri, entrees.size() - 1);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns one row holding only the display name, whatever columns were asked for; an ID past
     * the list's end throws IndexOutOfBoundsException.
     */
    @Override public Cursor query(Uri uri, String[] colonnes, String s, String[] a, String tri) {
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
        c.addRow(new Object[]{entrees.get((int) ContentUris.parseId(uri)).getAsString(OpenableColumns.DISPLAY_NAME)});
        return c;
    }

    @Override public String getType(Uri uri) {
        return entrees.get((int) ContentUris.parseId(uri)).getAsString("mime_type");
    }

    /**
     * Opens the entry's temp file in the requested mode, so a writer fills it and a later reader
     * gets those bytes back.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fichiers.get((int) ContentUris.parseId(uri)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
}
