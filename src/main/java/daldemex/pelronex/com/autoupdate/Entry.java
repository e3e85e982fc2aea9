/*
 * Launches the system package installer for a downloaded APK from the current Unity activity. On
 * Android N and later the file is shared through a FileProvider content URI with read permission
 * granted. On older versions the file is made world-readable and passed as a plain file URI.
 * Resolving the installer activity and the stream probe only log their results, and the intent is
 * started in every case.
 */
package daldemex.pelronex.com.autoupdate;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class Entry {
    public Entry() {
    }

    /**
     * file is a filesystem path to the APK. The flags launch the installer in a fresh task.
     */
    public void StartInstall(String file) {
        File apkFile = new File(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority string has to match a provider that covers this file's directory, or
            // getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(UnityPlayer.currentActivity, "com.pelronex.daldemexMatchUP.update.provider", apkFile);

            List<String> pathSegment = uri.getPathSegments();
            for (String seg : pathSegment) {
                Log.i("PATH000000", seg);
            }

            // Probe that the provider can actually open the file
            try {
                InputStream inputStream = UnityPlayer.currentActivity.getContentResolver().openInputStream(uri);
                inputStream.close();
            } catch (Exception e) {
                Log.i("VVVVV", "file not exists??");
            }

            // Without this grant the installer cannot read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(getAPkUri(apkFile), "application/vnd.android.package-archive");
        }

        // The result is only logged, and startActivity runs even if no installer resolves.
        ComponentName component = intent.resolveActivity(UnityPlayer.currentActivity.getPackageManager());
        if (component != null) {
            Log.i("JHJHJHJHJHJHJHJHJHJHJH", component.toString());
        }

        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Used only before Android N, where a file URI is accepted. A chmod failure is logged and the
     * URI is returned anyway.
     */
    Uri getAPkUri(File apkFile) {
        // Chmod the apk to 644
        try {
            ProcessBuilder processBuilder = new ProcessBuilder("chmod", "644", apkFile.toString());
            // Waits for chmod, so the installer starts only once the file is readable.
            processBuilder.start().waitFor();
        } catch (Exception e) {
            Log.e("Oooops", "get apk uri failed");
        }
        return Uri.fromFile(apkFile);
    }
}
