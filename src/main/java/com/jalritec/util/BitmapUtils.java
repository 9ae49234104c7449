package com.jalritec.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Bitmap helpers: EXIF rotation, chat bubble clipping, blurring and saving pictures. */
public class BitmapUtils {

    /** Longer side, in dp, of a picture shown in a chat bubble. */
    private static final float BUBBLE_MAX_SIDE = 100f;

    /** A size with an optional bitmap, e.g. the shown size of a chat picture. */
    public static class BitmapBean {
        public Bitmap bitmap;
        public float width;
        public float height;

        public BitmapBean(Bitmap bitmap, float width, float height) {
            this.bitmap = bitmap;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Rotation the photo's EXIF orientation asks for: 0, 90, 180 or 270 degrees. 0 when the file
     * has no EXIF data or cannot be read.
     */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The bitmap turned clockwise by degree. With no rotation (or no bitmap) the same bitmap is
     * returned, otherwise a new one; the caller recycles the old one if it wants.
     */
    public static Bitmap rotaingImageView(int degree, Bitmap bitmap) {
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        try {
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            return bitmap;
        }
    }

    /**
     * The picture cut to a chat bubble: a rounded rectangle with a small pointer on the left
     * (direction 0, a received message) or on the right (1, a sent message). Outside the bubble
     * is transparent. The result has the source's size, as Fresco's postprocessor copies it over
     * a bitmap of that size.
     */
    public static Bitmap bubbleClip(Context context, Bitmap source, int direction) {
        int width = source.getWidth();
        int height = source.getHeight();
        float density = context != null ? context.getResources().getDisplayMetrics().density : 1f;
        // Sizes are scaled down for small thumbnails so the bubble keeps its shape.
        float unit = Math.max(1f, Math.min(density, Math.min(width, height) / 40f));
        float arrowWidth = 6 * unit;
        float arrowTop = 12 * unit;
        float arrowHeight = 10 * unit;
        float radius = 6 * unit;

        Path path = new Path();
        RectF body;
        if (direction == 0) {
            body = new RectF(arrowWidth, 0, width, height);
            path.moveTo(0, arrowTop + arrowHeight / 2);
            path.lineTo(arrowWidth, arrowTop);
            path.lineTo(arrowWidth, arrowTop + arrowHeight);
        } else {
            body = new RectF(0, 0, width - arrowWidth, height);
            path.moveTo(width, arrowTop + arrowHeight / 2);
            path.lineTo(width - arrowWidth, arrowTop);
            path.lineTo(width - arrowWidth, arrowTop + arrowHeight);
        }
        path.close();
        path.addRoundRect(body, radius, radius, Path.Direction.CW);

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawPath(path, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return result;
    }

    /**
     * Blurs the bitmap in place (it must be mutable, as the one Fresco hands to a postprocessor)
     * and returns it. radius is in pixels; three box blur passes come close to a Gaussian blur.
     */
    public static Bitmap fastblur(Context context, Bitmap bitmap, int radius) {
        if (bitmap == null || radius < 1 || !bitmap.isMutable()) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w == 0 || h == 0) {
            return bitmap;
        }
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int r = Math.max(1, radius / 3);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, w, h, r, true);
            boxBlur(buffer, pixels, w, h, r, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * One box blur pass along rows (horizontal) or columns, from src into dst, with a running sum
     * per channel; edges repeat the border pixel.
     */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = horizontal ? line * w : line;
            long a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[base + clamp(i, length) * step];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                dst[base + i * step] = (int) ((a / window) << 24 | (red / window) << 16
                        | (green / window) << 8 | (blue / window));
                int out = src[base + clamp(i - r, length) * step];
                int in = src[base + clamp(i + r + 1, length) * step];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                green += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                blue += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    /** The shared pictures folder where saved photos go, made if missing. */
    public static File getPictureDir(Context context) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getExternalFilesDir(null), Environment.DIRECTORY_PICTURES);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** Copies src to dest; false when src is missing or the copy fails (dest is then removed). */
    public static boolean copyFile(File src, File dest) {
        if (src == null || dest == null || !src.isFile()) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            closeQuietly(out);
            dest.delete();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    /**
     * The size, in dp, a picture of width x height is shown at in a chat bubble: the longer side
     * becomes 100 and the other keeps the ratio, e.g. 800 x 600 gives 100 x 75. An unknown size
     * gives a 100 x 100 square.
     */
    public static float[] getScaledWAndH(float width, float height) {
        if (width <= 0 || height <= 0) {
            return new float[]{BUBBLE_MAX_SIDE, BUBBLE_MAX_SIDE};
        }
        float scale = BUBBLE_MAX_SIDE / Math.max(width, height);
        return new float[]{width * scale, height * scale};
    }
}
