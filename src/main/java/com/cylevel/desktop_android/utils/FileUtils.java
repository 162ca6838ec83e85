package com.cylevel.desktop_android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.MediaType;

/**
 * Gestiona la obtención de archivos
 */
public class FileUtils {

    /**
     * Obtiene la extensión de un fichero
     */
    public static String getExtension(String fileName) {
        // Returns the text after the last dot: "a.tar.gz" gives "gz", and a name with no dot is
        // returned whole.
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    /**
     * Obtiene un MediaType a partir del nombre de un fichero
     */
    public static MediaType getMediaType(String fileName) {
        // An extension the mime map does not know gives no media type (null), as parse does for
        // text it cannot read.
        String mimeType = getMimeType(getExtension(fileName));
        return mimeType == null ? null : MediaType.parse(mimeType);
    }

    /**
     * Obtiene el mime type de una extensión
     */
    public static String getMimeType(String extension) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }


    /**
     * Guarda un bitmap (comprimido en PNG) en un archivo temporal .jpg
     *
     * @return El archivo
     */
    public static File saveBitmapToTempFile(Context context, Bitmap bitmap) {
        // Returns null if the temp file cannot be created. A write failure after creation still
        // returns the file.
        File f = null;
        try {
            f = File.createTempFile("face", ".jpg", context.getCacheDir());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] bitmapdata = bos.toByteArray();
            // Closed even when the write or flush throws.
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(bitmapdata);
                fos.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            e.printStackTrace();
        }
        return f;
    }

    /**
     * Elimina un archivo
     */
    public static void deleteFile(File f) {
        // Falls back to deletion when the JVM exits; f must not be null.
        if (!f.delete())
            f.deleteOnExit();
    }
}
