/*
 * Write-only counterpart of the read provider. openFile maps the URI onto the app's cache
 * directory and applies the same canonical-path containment check. It then deletes any existing
 * file and creates an empty one before returning a write-only descriptor, so each open starts from
 * an empty file. The query, insert, update, delete and getType calls all throw
 * UnsupportedOperationException.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileWriteContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String fileLocation = getContext().getCacheDir() + uri.toString()
                .replace("content://br.com.brilabex.qualitor.localfile.write", "");

        File privateFile = new File(fileLocation);

        try {
            String privateFileCanonicalPath = privateFile.getCanonicalPath().replace("/data/br", "/user/0/br");
            // Rejects any path whose canonical form leaves the requested location, with or without
            // the /data/br to /user/0/br rewrite.
            if (!privateFile.getCanonicalPath().startsWith(fileLocation) && !privateFileCanonicalPath.startsWith(fileLocation)) {
                throw new IllegalArgumentException();
            }

            // Deleting first lets createNewFile succeed, since it creates a file only when none
            // exists. Parent directories are not created, so a missing folder surfaces as an
            // IOException.
            if (privateFile.exists()) {
                privateFile.delete();
            }

            // If creation reports false, the method falls through and returns null.
            if(privateFile.createNewFile()) {
                return ParcelFileDescriptor.open(privateFile, ParcelFileDescriptor.MODE_WRITE_ONLY);
            }

        } catch (IOException e) {
            // Wrapping the IOException keeps the method within its declared FileNotFoundException.
            throw new FileNotFoundException(e.getMessage());
        }
        return null;
    }

    @Override
    public int delete(Uri arg0, String arg1, String[] arg2) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

}
