/*
 * Static helpers for the app's local files: readable byte sizes, URL-encoded names for ticket
 * attachments, the private-storage path of a company logo, a MIME type guessed from a file name or
 * URL, a byte-for-byte file copy, and decoding of image files into down-sampled or rotated
 * Bitmaps. No state is kept between calls. Both image decoders read the file twice, first only its
 * dimensions and then its pixels at a sample size computed from those dimensions. getSmallerBitmap
 * gets that sample size from calculateInSampleSize.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Locale;

public class FileHelper {

    /**
     * Picks the unit from the base-1024 logarithm of size and prints the scaled value with no
     * decimals: 1500 gives a log ratio of 1.05, so group 1, then 1500/1024 = 1.46, printed as "1
     * Kb". Zero and negative sizes return "0" with no unit, which also keeps log10 away from
     * non-positive input.
     */
    public static String readableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "Kb", "Mb", "Gb", "Tb", "Eb" };
        // Truncation to int counts whole 1024 steps: 1000 gives 0 (B), 5000 gives 1 (Kb) and
        // 3000000 gives 2 (Mb).
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        DecimalFormat df = new DecimalFormat("#,##0");
        // The pattern rounds to a whole number and uses the default locale's grouping separator,
        // so 1536 bytes scales to 1.5 and prints as "2 Kb".
        return df.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Builds "ticket_<ticketId>_att_<attId>_<attFileName>" and URL-encodes it, so slashes, spaces
     * or colons in the attachment name cannot act as path separators. For example, "my file.pdf"
     * becomes "my+file.pdf". Null ids appear as the text "null".
     */
    public static String ticketAttFileName(String ticketId, String attId, String attFileName) {
        String fileName = null;
        try {
            fileName = URLEncoder.encode( "ticket_" + ticketId + "_att_" + attId + "_" + attFileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Java requires every JVM to support UTF-8, so this branch is not expected to run; it
            // encodes with the platform default charset instead.
            fileName = URLEncoder.encode("ticket_" + ticketId + "_att_" + attId + "_" + attFileName);
        }
        return fileName;
    }

    /**
     * Resolves companyLogoFileName under the app's private files directory; nothing here checks
     * whether that file exists.
     */
    public static String companyLogoFullPath(String companyId, Context context) {
        File companyLogoFile = new File(context.getFilesDir(), companyLogoFileName(companyId));
        return companyLogoFile.getAbsolutePath();
    }

    public static String companyLogoFileName(String companyId) {
        //ToDo - como expira ? Trocar contra o logo ativo ?
        return "company_logo_" + companyId;
    }

    /**
     * Tries the platform MimeTypeMap first and uses the built-in extension table below only when
     * that lookup yields null or an empty string. Every path ends with a non-null type, and
     * unknown or missing extensions give "text/plain".
     */
    public static String getMimeType(String url) {
        String type = "";
        String extension = "";
        try {

            // Exceptions from the platform lookup are only logged, which leaves type empty so the
            // fallback table is consulted.
            extension = MimeTypeMap.getFileExtensionFromUrl(url);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (type==null || type.length()==0) {

            try {

                // The fallback extension keeps its leading dot and starts at the last dot in the
                // whole string, so "scan.JPG" yields ".JPG". A string with no dot, or one ending
                // in a dot, keeps whatever the first lookup returned.
                if (url.indexOf(".") > -1 && !url.endsWith(".")) {
                    extension = url.substring(url.lastIndexOf("."));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // With no extension at all, the content is treated as plain text.
            if (extension==null || extension.length()==0) {

                type = "text/plain";

            } else {

                // Lower-casing with a fixed locale lets ".JPG" match ".jpg" whatever the device
                // language is.
                extension = extension.toLowerCase(Locale.US);

                // Each branch compares the whole extension including its dot. The first match
                // wins, and anything not listed falls to the final else, which also gives
                // "text/plain".
                if (
                            extension.equals(".doc")
                                ||
                                    extension.equals(".dot")
                                ||
                                    extension.equals(".w6w")
                                ||
                                    extension.equals(".wiz")
                                ||
                                    extension.equals(".word")
                )
                {

                    type = "application/msword";

                } else if ( extension.equals(".docx") ) {

                    type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

                } else if ( extension.equals(".dotx") ) {

                    type = "application/vnd.openxmlformats-officedocument.wordprocessingml.template";

                } else if (
                            extension.equals(".wri")
                        ) {

                    type = "application/mswrite";

                } else if ( ( extension.equals(".xl") 			) ||
                            ( extension.equals(".xl") 			) ||
                            ( extension.equals(".xla") 			) ||
                            ( extension.equals(".xlb") 			) ||
                            ( extension.equals(".xlc") 			) ||
                            ( extension.equals(".xld") 			) ||
                            ( extension.equals(".xlk") 			) ||
                            ( extension.equals(".xll") 			) ||
                            ( extension.equals(".xlm") 			) ||
                            ( extension.equals(".xls") 			) ||
                            ( extension.equals(".xlt") 			) ||
                            ( extension.equals(".xlv") 			) ||
                            ( extension.equals(".xlw") 			)
                        ) {

                    type = "application/vnd.ms-excel";

                } else if ( ( extension.equals(".xlsx")			) ) {

                    type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

                } else if ( ( extension.equals(".xltx")			) ) {

                    type = "application/vnd.openxmlformats-officedocument.spreadsheetml.template";

                } else if ( ( extension.equals(".pot") ) ||
                        ( extension.equals(".ppa")			) ||
                        ( extension.equals(".pps")			) ||
                        ( extension.equals(".ppt")			) ||
                        ( extension.equals(".pwz")			)
                        ) {

                    type = "application/vnd.ms-powerpoint";

                } else if ( ( extension.equals(".pptx")			) ) {

                    type = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

                } else if ( ( extension.equals(".potx")			) ) {

                    type = "application/vnd.openxmlformats-officedocument.presentationml.template";

                } else if ( ( extension.equals(".ppsx")			) ) {

                    type = "application/vnd.openxmlformats-officedocument.presentationml.slideshow";

                } else if ( (	( extension.equals(".rm")			) ) ||
                        ( extension.equals(".rnx")			) ) {

                    type = "application/vnd.rn-realplayer";

                } else if ( (	( extension.equals(".xml")			) )	) {

                    type = "application/xml";

                } else if ( (	( extension.equals(".zip")			) )	) {

                    type = "application/zip";

                } else if (	(	( extension.equals(".rmi")			) ) )	{

                    type = "audio/mid";

                } else if (	(	( extension.equals(".caf")			) ) )	{

                    type = "audio/x-caf";

                } else if (	(	( extension.equals(".kar")			) ) ||
                        ( ( extension.equals(".mid") 				) ) ||
                        ( ( extension.equals(".midi")				) )
                        ) {

                    type = "audio/midi";

                } else if (	(	( extension.equals(".mod")			) ) ) {

                    type = "audio/mod";

                } else if (	(	( extension.equals(".m2a")			) ) ||
                        ( ( extension.equals(".mp2")			) ) ||
                        ( ( extension.equals(".mpga")			) ) ) {
                    type = "audio/mpeg";
                } else if (	(	( extension.equals(".3gp")			) ) ) {
                    // .3gp maps to audio here, which matches the rewrite applied after the table.
                    type = "audio/3gpp";
                } else if (	(	( extension.equals(".mp3")			) ) ) {
                    type = "audio/mpeg3";
                } else if (	(	( extension.equals(".wav")			) ) ) {
                    type = "audio/wav";
                } else if (	(	( extension.equals(".bm")			) )	||
                        ( ( extension.equals(".bmp")			) ) ) {

                    type = "image/bmp";

                } else if (	(	( extension.equals(".gif")			) ) ) {
                    type = "image/gif";
                } else if (	(	( extension.equals(".jfif")			) )		||
                        ( ( extension.equals(".jfif-tbnl") 		) )		||
                        ( ( extension.equals(".jpe")			) )		||
                        ( ( extension.equals(".jpeg") 			) ) 	||
                        ( ( extension.equals(".jpg")			) ) 	) {

                    type = "image/jpeg";

                } else if ( ( extension.equals(".pic")			) ) {

                    type = "image/pict";

                } else if (	(	( extension.equals(".pict")			) ) ) {

                    type = "image/pict";

                } else if (	(	( extension.equals(".png")			) ) ||
                        ( ( extension.equals(".x-png")			) ) ) {

                    type = "image/png";

                } else if (	(	( extension.equals(".tif") 			) ) ||
                        (	( extension.equals(".tiff")			) ) )  {

                    type = "image/tiff";

                } else if (	(	( extension.equals(".ico") 			) ) )  {

                    type = "image/x-icon";

                } else if (	(	( extension.equals(".css")			) ) ) {

                    type = "text/css";

                } else if (	(	( extension.equals(".acgi") 		) ) 	||
                        (	( extension.equals(".htm")			) )		||
                        (	( extension.equals(".html")			) )		||
                        (	( extension.equals(".htmls") 		) )		||
                        (	( extension.equals(".htx") 			) )		||
                        (	( extension.equals(".shtml") 		) ) ) 	{
                    type = "text/html";
                } else if (	(	( extension.equals(".rt")			) )		||
                        (	( extension.equals(".rtf") 			) )		||
                        (	( extension.equals(".rtx") 			) ) )	{

                    type = "text/richtext";

                } else if (	(	( extension.equals(".afl")			) ) )	{

                    type = "video/animaflex";

                } else if (	(	( extension.equals(".avi")			) ) )	{

                    type = "video/avi";

                } else if (	(	( extension.equals(".m1v")			) )		||
                        (	( extension.equals(".m2v")			) )		||
                        (	( extension.equals(".mpa")			) )		||
                        (	( extension.equals(".mpe")			) )		||
                        (	( extension.equals(".mpeg")			) )		||
                        (	( extension.equals(".mpg") 			) ) ) {
                    type = "video/mpeg";
                } else if (	(	( extension.equals(".moov")			) ) || ( extension.equals(".mov")			) || ( extension.equals(".qt")	) ) {
                    type = "video/quicktime";
                } else if (	(	( extension.equals(".wmf")			) ) ) {
                    type = "windows/metafile";
                } else {
                    type = "text/plain";
                }

            }

        }

        // Rewrites video/3gpp, which can only come from the platform lookup, to audio/3gpp, so 3GP
        // files are reported as audio whichever path found their type.
        if (type!=null && "video/3gpp".equals(type)) {
            type = "audio/3gpp";
        }

        return type;

    }

    /**
     * Copies src to dst in 512-byte chunks, overwriting dst. Try-with-resources closes both
     * streams even on failure. Returns true once the whole source has been read, and false on any
     * exception; in that case dst may already be truncated or partly written.
     */
    public static boolean copyFile(File src, File dst) {
        try (FileInputStream  inputStream  = new FileInputStream(src);
             FileOutputStream outputStream = new FileOutputStream(dst)) {
            byte[] buffer = new byte[512];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shrinks the image toward maxWidth using an integer sample factor of round(outWidth /
     * maxWidth). For example, a 3000-pixel-wide image with maxWidth 800 gives 3.75, rounded to 4.
     * Images no wider than maxWidth decode at full size with factor 1. Height is not considered.
     */
    public static Bitmap getAdjustedBitmapByWidth(String bitmapFile, int maxWidth) {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight without
        // allocating pixels, so its return value is ignored.
        BitmapFactory.decodeFile(bitmapFile, bmpFactoryOptions);
        int scaleFactor = 0;
        if (bmpFactoryOptions.outWidth > maxWidth) {
            // A maxWidth of zero or less gives factor 0, which the decoder treats like 1, so the
            // image is not reduced.
            scaleFactor = maxWidth > 0 ? Math.round((float) bmpFactoryOptions.outWidth / maxWidth) : 0;
        } else {
            scaleFactor = 1;
        }
        // Decode the image file with the computed sample size
        bmpFactoryOptions.inSampleSize = scaleFactor;//inSampleSize defines how many times the image is shrinked
        // The flag must be cleared before the second decode, or it would again return no bitmap.
        // The decoder rounds the sample size down to a power of two, so a factor of 3 samples at
        // 2.
        bmpFactoryOptions.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(bitmapFile, bmpFactoryOptions); //returns the bitmap
    }

    /**
     * Uses the same two-pass decode as getAdjustedBitmapByWidth, but the sample size takes both
     * dimensions into account. The options object carries outWidth and outHeight from the bounds
     * pass into calculateInSampleSize, so the bounds decode must come first.
     */
    public static Bitmap getSmallerBitmap(String mCurrentPhotoPath, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(mCurrentPhotoPath, options);
    }

    /**
     * Expects options already filled by a bounds-only decode. Returns 1 unless the image exceeds
     * the request in either dimension; otherwise it takes the smaller of the rounded height and
     * width ratios, so neither side ends up far below its request. A 4000x3000 image against a
     * 1000x1000 request gives a width ratio of 4 and a height ratio of 3, so the result is 3.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // When only one side exceeds its request, the other ratio can round to 0 and win the
        // comparison. For example, 1200x400 against 1000x1000 gives ratios 1 and 0, so 0, which
        // the decoder treats as no sampling.
        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Draws the bitmap through a rotation matrix, with filtering, into a bitmap sized to the
     * rotated bounds, so a 90-degree turn swaps width and height. The input bitmap is not recycled
     * here.
     */
    public static Bitmap rotateBitmap(Bitmap mBitmap, float degrees)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
        return mBitmap;
    }

}
