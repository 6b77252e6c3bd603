/*
 * Serves the verified APK to the package installer as a read-only file, behind a content URI built
 * by uri(). openFile accepts only mode "r" and a path of exactly two segments: a positive version
 * code and a 64-hex-digit name ending in .apk. It then asks UpdateCoordinator.verifiedFile for the
 * file. Every rejection or failure surfaces as FileNotFoundException "installer_uri", and the
 * other provider operations do nothing.
 */
package com.fenroro.luckyday;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.List;

/** Hands the package installer the verified APK, read-only, as content://<package>.update/<code>/<sha256>.apk. */
public final class VerifiedUpdateProvider extends ContentProvider {
    static Uri uri(Context context, UpdateManifest manifest) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".update")
                .appendPath(Long.toString(manifest.versionCode)).appendPath(manifest.sha256 + ".apk").build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        // The code pattern allows 1 to 19 digits with no leading zero. A value such as
        // 9999999999999999999 still passes it but overflows parseLong and lands in the catch
        // below.
        if (!"r".equals(mode) || path.size() != 2 || !path.get(0).matches("[1-9][0-9]{0,18}")
                || !path.get(1).matches("[0-9a-f]{64}\\.apk"))
            throw new FileNotFoundException("installer_uri");
        try {
            return ParcelFileDescriptor.open(UpdateCoordinator.verifiedFile(getContext(),
                    Long.parseLong(path.get(0)), path.get(1).substring(0, 64)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception failure) {
            throw new FileNotFoundException("installer_uri");
        }
    }

    @Override
    public String getType(Uri uri) {
        // The same APK type is returned for any uri.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
