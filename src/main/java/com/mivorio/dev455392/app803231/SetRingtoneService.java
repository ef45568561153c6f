package com.mivorio.dev455392.app803231;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies its audio into the
 * public folder for that kind of sound, enters it in the MediaStore and makes it the default,
 * then answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of the extra names and of the answer actions, for example PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.mivorio.dev455392.app803231.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item fails on item.uri with a NullPointerException, which ends as ERROR.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // 0 is none of TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. A missing type therefore
        // throws in getDirectoryName and ends as ERROR.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        String result = "ERROR";

        try {
            File file = copyToStorage(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            // The sound must already be in the MediaStore before it can be made the default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The call returns quietly when the system refuses the sound.
            if (uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // the answer stays ERROR
        }

        Intent answer = new Intent(PREFIX + result);
        // Receivers' filters must list CATEGORY_DEFAULT, or this answer does not match them.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Copies the track's audio (the asset, else the cached file, else the remote file) into the
     * public folder for the sound type; a partly written file is removed.
     */
    private File copyToStorage(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        // The result of mkdirs is not checked. If it fails, opening the file throws an
        // IOException, which ends as ERROR.
        directory.mkdirs();
        // The name is the URI's last path segment. A track with the same name overwrites the
        // earlier copy.
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());

        InputStream in = openAudio(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Runs after the inner finally has closed the stream. It also covers a
            // FileOutputStream that could not be opened.
            file.delete();
            throw e;
        } finally {
            in.close();
        }
        return file;
    }

    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Unknown sound type " + type);
        }
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder makes uri the whole asset path. Otherwise "Audio321754" and
            // "intro.wav" give "Audio321754/intro.wav".
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        // The cache map may not be loaded yet (null). The track then falls through to the network.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isDownloaded(item.uri)) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        // The network read blocks, which is fine because onHandleIntent runs on the IntentService
        // worker thread.
        return new URL(item.uri).openStream();
    }

    /**
     * Enters the file in the MediaStore as a sound of the type, replacing an earlier entry of the
     * same file; the file's own Uri when the MediaStore gives none.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
        // Null for an extension it does not know. The row then has no MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Only one of the three flags is true, matching the folder getDirectoryName picked.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The file Uri is used when the insert gives no row.
        return uri != null ? uri : Uri.fromFile(file);
    }
}
