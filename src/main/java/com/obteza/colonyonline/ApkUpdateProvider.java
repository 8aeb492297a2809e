/*
 * Serves the approved update APK to other apps through a read-only content URI. Each call resolves
 * the manifest and file from the URI through ApkUpdateBridge, so nothing is cached between calls.
 * openFile hashes the very descriptor it returns, and every failure becomes null or
 * FileNotFoundException rather than a partial result. Writes are refused outright.
 */
package com.obteza.colonyonline;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileNotFoundException;

public final class ApkUpdateProvider extends ContentProvider {
    /**
     * Validation runs before super.attachInfo, so a provider declared with the wrong authority,
     * exported, or without URI grants throws during attach.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        ApkUpdatePolicy.provider(
            context.getPackageName(),
            info.authority,
            info.exported,
            info.grantUriPermissions
        );
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private ApkUpdatePolicy.Manifest manifest(Uri uri) throws Exception {
        if (getContext() == null) throw new FileNotFoundException();
        return ApkUpdateBridge.sharedManifest(getContext(), uri);
    }

    @Override
    public String getType(Uri uri) {
        // The MIME type is reported only when both the manifest and the shared file resolve; any
        // failure yields null.
        try {
            ApkUpdatePolicy.Manifest manifest = manifest(uri);
            ApkUpdateBridge.sharedFile(getContext(), uri, manifest);
            return "application/vnd.android.package-archive";
        } catch (Exception exception) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor descriptor = null;
        try {
            // Hashing up to MAX_BYTES would block the UI, so calls on the main looper are refused,
            // as is any mode but plain read.
            if (!"r".equals(mode) || Looper.myLooper() == Looper.getMainLooper()) {
                throw new SecurityException();
            }
            ApkUpdatePolicy.Manifest manifest = manifest(uri);
            descriptor = ParcelFileDescriptor.open(
                ApkUpdateBridge.sharedFile(getContext(), uri, manifest),
                ParcelFileDescriptor.MODE_READ_ONLY
            );
            // The duplicate shares its file offset with the descriptor being returned, and closing
            // the stream closes only the duplicate; the lseek below undoes the read position it
            // leaves.
            try (ParcelFileDescriptor.AutoCloseInputStream input = new ParcelFileDescriptor.AutoCloseInputStream(
                ParcelFileDescriptor.dup(descriptor.getFileDescriptor())
            )) {
                ApkUpdatePolicy.verify(input, manifest, () -> false);
            }
            // Rewind the verified descriptor before handing it out.
            Os.lseek(descriptor.getFileDescriptor(), 0, OsConstants.SEEK_SET);
            return descriptor;
        } catch (Exception exception) {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (Exception ignored) {}
            }
            throw new FileNotFoundException("Verified update unavailable");
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            if (selection != null || selectionArgs != null || sortOrder != null) throw new SecurityException();
            ApkUpdatePolicy.Manifest manifest = manifest(uri);
            File file = ApkUpdateBridge.sharedFile(getContext(), uri, manifest);
            // A null projection means both supported columns; duplicates such as two size columns
            // are accepted and each cell is filled.
            String[] names =
                projection == null ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE } : projection;
            if (names.length > 2) throw new SecurityException();
            MatrixCursor cursor = new MatrixCursor(names, 1);
            Object[] row = new Object[names.length];
            for (int index = 0; index < names.length; index++) {
                if (
                    !OpenableColumns.DISPLAY_NAME.equals(names[index]) &&
                    !OpenableColumns.SIZE.equals(names[index])
                ) throw new SecurityException();
                // Size is read from the file on every call; the display name is a fixed string.
                row[index] =
                    OpenableColumns.DISPLAY_NAME.equals(names[index])
                    ? "KnightOfBattle-update.apk"
                    : file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * The provider is read-only; all write operations throw.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
