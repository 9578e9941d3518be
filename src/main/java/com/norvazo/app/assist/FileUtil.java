package com.norvazo.app.assist;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;

public class FileUtil {

    // The anonymous class is only used to look up the enclosing class name.
    public static final String logTag = Objects.requireNonNull(new Object() {}.getClass().getEnclosingClass()).getSimpleName();

    /**
     * Creates a temporary file of the passed Uri.
     * <p>
     * The file is deleted on normal exit.
     *
     * @param context context.
     *
     * @param uri file.
     *
     * @return Temporary file.
     *
     * @throws IOException If an error occurs.
     */
    public static File createTmpFileFromUri(Context context, Uri uri) throws IOException {

        // The stream is opened before the name lookup, so a failure to open throws before any
        // temporary file is created.
        InputStream inputStream = context.getContentResolver().openInputStream(uri);

        String fileName = null;

        // Only content URIs can report a display name; other schemes fall back to the last path
        // segment.
        if (uri.getScheme().equals("content")) {

            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

            try {

                if (cursor != null && cursor.moveToFirst()) {

                    // If the provider has no display name column, the index is -1 and the
                    // exception is caught here, leaving the name null for the path fallback.
                    fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }

            } catch (Exception e) {

                e.printStackTrace();

            } finally {

                if (cursor != null) {

                    cursor.close();
                }
            }
        }

        if (fileName == null) {

            fileName = uri.getPath();

            int cut = fileName.lastIndexOf(File.separator);

            if (cut != -1) {

                fileName = fileName.substring(cut + 1);
            }
        }

        // Keeps only the final name component, so a display name holding separators cannot place
        // the copy outside the temp directory.
        fileName = new File(fileName).getName();

        File res = null;

        String basename;

        String extension;

        // The last dot splits the suffix, so "a.tar.gz" gives basename "a.tar" and extension
        // ".gz"; a leading dot as in ".rc" gives an empty basename.
        int index = fileName.lastIndexOf(".");

        if (index != -1) {

            basename = fileName.substring(0, index);

            extension = fileName.substring(index);

        } else {

            basename = fileName;

            extension = "";
        }

        String[] newNames = new String[] {basename, extension};

        FileOutputStream out = null;

        // A failed temp file, a file that cannot be opened for writing or a failed read or write
        // goes to the caller; both streams are closed either way.
        try {

            // createTempFile needs a prefix of at least three characters, so a padding is added for
            // shorter basenames such as "ab"; a plain name is restored by the rename below.
            res = File.createTempFile(newNames[0] + "___", newNames[1]);

            // When the name is plain, the copy takes the exact source name beside the unique temp
            // file, so callers see the original file name.
            File namedFile = isPlainFileName(fileName) ? new File(res.getParent(), fileName) : res;

            if (!namedFile.equals(res)) {

                // An older copy with the same name is removed first, because renameTo may fail when
                // the target already exists.
                if (namedFile.exists()) {

                    namedFile.delete();
                }

                res.renameTo(namedFile);
            }

            res = namedFile;

            // Registered after the rename so the JVM deletes the final path, not the temporary name.
            res.deleteOnExit();

            out = new FileOutputStream(namedFile);

            if (inputStream != null) {

                final int bufferSize = 4096;

                byte[] buff = new byte[bufferSize];

                int length;

                // Copies in 4 KB chunks until end of stream; the data lands in the renamed file.
                while ((length = inputStream.read(buff)) != -1) {

                    out.write(buff, 0, length);
                }
            }

        } finally {

            if (inputStream != null) {

                inputStream.close();
            }

            if (out != null) {

                out.close();
            }
        }

        return res;
    }

    /**
     * Rejects names that are empty, "." or "..", or that contain a separator, since any of these
     * would resolve outside the temp directory or to it.
     */
    private static boolean isPlainFileName(String name) {

        return !name.isEmpty() && !name.equals(".") && !name.equals("..") && name.indexOf('/') == -1 && name.indexOf(File.separatorChar) == -1;
    }

    /**
     * Gets the application file storage path.
     *
     * @param context Context.
     *
     * @return Absolute path.
     */
    public static String getAppFilesPath(Context context) {

        // An empty subdirectory name resolves to the files directory itself.
        return getAppFilesPath(context, "");
    }

    /**
     * Gets the application file storage path.
     *
     * @param context Context.
     *
     * @return Absolute path.
     */
    public static String getAppFilesPath(Context context, String subDirName) {

        return getAppFilesDir(context, subDirName).getAbsolutePath();
    }

    /**
     * Gets the File size from the current context.
     *
     * @param context Activity context.
     *
     * @param f file.
     *
     * @return files size.
     */
    public static String formatFileSize(Context context, File f) {

        String res;

        try {

            // Formats the length with the context's locale and units; on failure an empty string
            // is returned instead of throwing.
            res = Formatter.formatFileSize(context, f.length());

        } catch (Exception e) {

            String errMessage = e.getMessage() + " - " + e.getCause();

            android.util.Log.e(logTag, errMessage);

            res = "";
        }

        return res;
    }

    /**
     * Gets an application file directory.
     *
     * @param context Context.
     *
     * @return Absolute path.
     */
    public static File getAppFilesDir(Context context, String subDirName) {

        // Null is treated like an empty name, so the result is the files directory itself.
        if (subDirName == null) {

            subDirName = "";
        }

        File filesDir = context.getFilesDir();

        return new File(filesDir, subDirName);
    }

    /**
     * Gets a list of assets files from the passed subdirectory.
     *
     * @param context Activity context.
     *
     * @param subDirName Assets subdirectory.
     *
     * @return files list.
     */
    public static String[] getAssetsFiles(Context context, String subDirName) {

        Resources res = context.getResources();

        AssetManager am = res.getAssets();

        String[] assets_files;

        try {

            // On failure an empty array is returned, so callers can iterate without a null check.
            assets_files = am.list(subDirName);

        } catch (IOException e) {

            String errMessage = e.getMessage() + " - " + e.getCause();

            android.util.Log.e(logTag, errMessage);

            assets_files = new String[0];
        }

        return assets_files;
    }

    /**
     * Gets a value in the _data column from a table [content://media/external/images/media/236902]
     *
     * @param context Activity context.
     *
     * @param uri Media information table URI.
     *
     * @param selection Optional filter statements.
     *
     * @param selectionArgs Optional filter parameters.
     *
     * @return Value.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {

        Cursor cursor = null;

        // Reads the legacy _data column; a null result means no row matched or the query failed.
        final String column = MediaStore.Images.Media.DATA;

        final String[] projection = { column };

        String res = null;

        try {

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {

                final int column_index = cursor.getColumnIndexOrThrow(column);

                res =  cursor.getString(column_index);
            }

        } catch (Exception e) {

            String errMessage = e.getMessage() + " - " + e.getCause();

            android.util.Log.e(logTag, errMessage);

        } finally {

            if (cursor != null) {

                cursor.close();
            }
        }

        return res;
    }

    /**
     * Gets the File Storage path of the passed context & Uri.
     *<p>
     * <a target="_blank" href="https://developer.android.com/training/data-storage/shared/documents-files">Android official document Uri description</a>
     *</p>
     * @param context Activity context.
     *
     * @param uri Uri structure.
     *
     * @return File Storage path.
     */
    public static String getPath(final Context context, final Uri uri) {

        String res = null;

        // DocumentProvider
        if (DocumentsContract.isDocumentUri(context, uri)) {

            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {

                final String docId = DocumentsContract.getDocumentId(uri);

                // Document IDs here have the form "volume:relative/path", for example
                // "primary:Download/a.txt"; "primary:" alone is the volume root.
                final String[] split = docId.split(":", 2);

                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {

                    // Path below the primary external storage directory.
                    res = Environment.getExternalStorageDirectory() + "/" + split[1];
                }

                // TODO handle non-primary volumes
            }

            // DownloadsProvider
            else if (isDownloadsDocument(uri)) {

                final String id = DocumentsContract.getDocumentId(uri);

                // Only a numeric ID names a row of the downloads table; any other, such as
                // "msf:12" or "raw:/storage/...", leaves res null.
                if (id.matches("\\d+")) {

                    final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));

                    res =  getDataColumn(context, contentUri, null, null);
                }
            }

            // MediaProvider
            else if (isMediaDocument(uri)) {

                final String docId = DocumentsContract.getDocumentId(uri);

                // Media document IDs have the form "type:rowId", for example "image:42"; the row
                // ID becomes the _id selection argument.
                final String[] split = docId.split(":");

                final String type = split[0];

                Uri contentUri = null;

                switch(type) {

                    case "image": {

                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                        break;
                    }
                    case "video": {

                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

                        break;
                    }
                    case "audio": {

                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                        break;
                    }
                }

                final String selection = "_id=?";

                final String[] selectionArgs = new String[] {split[1]};

                // For a type other than image, video or audio, contentUri stays null and the query
                // fails inside getDataColumn, which then returns null.
                res = getDataColumn(context, contentUri, selection, selectionArgs);
            }

            else {

                // Other document providers return the raw document ID rather than a file system
                // path.
                res =  DocumentsContract.getDocumentId(uri);
            }
        }

        // MediaStore (and general)
        else if ("content".equalsIgnoreCase(uri.getScheme())) {

            if (isGooglePhotosUri(uri)) {

                // For this authority the last path segment is returned as the path.
                res =  uri.getLastPathSegment();

            } else {

                res = getDataColumn(context, uri, null, null);
            }


        }

        // File
        else if ("file".equalsIgnoreCase(uri.getScheme())) {

            res =  uri.getPath();
        }

        return res;
    }

    /**
     * Is the Uri passed to the downloads provider.
     *
     * @param uri Uri structure.
     *
     * @return Boolean(YES:NO).
     */
    public static boolean isDownloadsDocument(Uri uri) {

        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Is the Uri passed to the external storage provider.
     *
     * @param uri Uri structure.
     *
     * @return Boolean(YES:NO).
     */
    public static boolean isExternalStorageDocument(Uri uri) {

        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Is the Uri passed to the Google photo application.
     *
     * @param uri Uri structure.
     *
     * @return Boolean(YES:NO).
     */
    public static boolean isGooglePhotosUri(Uri uri) {

        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Is the Uri passed to the media provider.
     *
     * @param uri Uri structure.
     *
     * @return Boolean(YES:NO).
     */
    public static boolean isMediaDocument(Uri uri) {

        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Creates the directory named by the trailing filename of this passed <i>pathname</i>, including the complete directory path required to create this directory.<br>
     * <br>
     * There are several cases where this function call fails.<br>
     *For more information, see {@link File#mkdirs()}.
     *
     * @param pathname Name of directory.
     *
     * @return Creation issue(YES:NO).
     */
    public static boolean makeDirectory(String pathname) {

        boolean res = true;

        if (pathname == null) {

            return false;
        }

        try {

            File file =  new File(pathname);

            // 既に存在するか、または正常に作成できたか?
            res = file.isDirectory() || file.mkdirs();

        } catch (Exception e) {

            android.util.Log.e(logTag, e.getMessage(), e);

            res = false;
        }

        return res;
    }

    /**
     * The method for getting URI information from the MediaStore. <br>
     *\(@see <a href="https://developer.android.com/about/versions/nougat/android-7.0-changes#N_MR1_media_notifications">Android official notification change description</a>).
     *
     * @param mediaUri URI.
     *
     * @param column Column.
     *
     * @return Column value.
     */
    public static String queryMediaStore(Context context, Uri mediaUri, String column) {

        String res = null;

        Cursor cursor = context.getContentResolver().query(mediaUri, null, null, null, null);

        if (cursor != null) {

            try {

                // If the column is absent the index is -1; getString then throws, and the cursor
                // is still closed by the finally block.
                int nameColumn = cursor.getColumnIndex(column);

                // The result of moveToFirst is not checked, so an empty cursor makes getString
                // throw rather than return null.
                cursor.moveToFirst();

                res = cursor.getString(nameColumn);

            } finally {

                cursor.close();
            }
        }

        return res;
    }

    /**
     * Retrieves an array of abstract pathnames(File) sorted in ascending order of the path string.
     *
     * @param dir Directory.
     *
     * @return Abstract pathnames(File).
     */
    public static File[] sortedFiles(File dir) {

        File[] out;

        try {

            // listFiles returns null when dir is not a directory or cannot be read; an empty array
            // is returned in that case.
            out = dir.listFiles();

            if (out != null) {

                FileWrapper[] fw = new FileWrapper[out.length];

                for(int i = 0; i < out.length; i++) {

                    fw[i] = new FileWrapper(out[i]);
                }

                // Sorts by name only, in natural String order, so uppercase names sort before
                // lowercase ones.
                Arrays.sort(fw);

                for(int i = 0; i < out.length; i++) {

                    out[i] = fw[i].file();
                }

            } else {

                out = new File[0];
            }

        } catch (Exception e) {

            String errMessage = e.getMessage() + " - " + e.getCause();

            android.util.Log.e(logTag, errMessage);

            out = new File[0];
        }

        return out;
    }

    public static final class FileWrapper extends Object  implements Comparable<Object> {

        public final File file;

        @Override
        public final int hashCode() {

            int result = Arrays.hashCode(new Object[]{file});

            result = 31 * result + (FileWrapper.class.hashCode());

            return result;
        }

        @Override
        public final boolean equals(Object o) {

            boolean res = false;

            if (o != null && FileWrapper.class == o.getClass()) {

                FileWrapper castObj = (FileWrapper) o;

                res = Arrays.equals(new Object[]{file}, new Object[]{castObj.file});
            }

            return res;
        }

        @Override
        public final String toString() {

            Object[] fieldValues = new Object[]{file};

            String[] fieldNames = "a".split(";");

            StringBuilder tempResult = new StringBuilder();

            tempResult.append(FileWrapper.class.getSimpleName());

            tempResult.append("[");

            for (int i = 0; i < fieldNames.length; i++) {

                tempResult.append(fieldNames[i]).append("=").append(fieldValues[i]);

                if (i != fieldNames.length - 1) {

                    tempResult.append(", ");
                }
            }

            tempResult.append("]");

            return tempResult.toString();
        }

        public FileWrapper(File f) {

            file = f;
        }

        public File file() {

            return file;
        }

        @Override
        public int compareTo(Object o) {

            FileWrapper otherFile = (FileWrapper) o;

            // Orders by file name alone, so files in different directories with the same name
            // compare as equal while equals still tells them apart.
            return Integer.compare(file().getName().compareTo(otherFile.file().getName()), 0);
        }
    }
}
