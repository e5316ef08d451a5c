/*
 * Encodes text as a QR code with ZXing, paints the bit matrix into an ARGB bitmap, optionally
 * overlays a centered logo through addLogo, and saves the result as JPEG at quality 100. generate
 * returns false on invalid input or on any exception, and closes the stream however the try ends.
 */
package com.github.shadowsocks.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 生成二维码图片
 */
public class ZGenerateTwoDimenCode {

    /**
     * Encodes content as a width x height QR code (black on white), puts logo in the middle when
     * given, and writes it to file as JPEG.
     *
     * @return true when the file was written
     */
    public static boolean generate(String content, int width, int height, Bitmap logo, File file) {
        // Empty content or a non-positive size returns false before any encoding or file creation.
        if (StringUtils.isEmpty(content) || width <= 0 || height <= 0) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // High correction keeps the code readable under a logo.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // Narrows the quiet-zone border to one module so more of the image holds the code.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major index: in a 100-wide image, x=3, y=2 lands at 2*100+3=203; set
                    // modules become opaque black, others opaque white.
                    pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            if (logo != null) {
                bitmap = addLogo(bitmap, logo);
            }

            fos = new FileOutputStream(file);
            // generate reports what compress returns; flush pushes buffered bytes out before the
            // stream is closed.
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            return written;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            IOUtils.close(fos);
        }
    }

    /**
     * Draws the logo centered, scaled to a fifth of the code's width.
     */
    private static Bitmap addLogo(Bitmap src, Bitmap logo) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        // A zero-size logo would make the scale below infinite, so the code is returned unchanged.
        if (logoWidth <= 0 || logoHeight <= 0) {
            return src;
        }
        // Makes the drawn logo a fifth of the code's width: a 500 px code and a 200 px logo give
        // 500/5/200 = 0.5, so the logo is drawn 100 px wide.
        float scale = srcWidth * 1.0f / 5 / logoWidth;
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(src, 0, 0, null);
        // Scaling about the image center, then drawing the logo centered in unscaled coordinates,
        // keeps its center on that pivot, so it stays centered at any scale and keeps its aspect
        // ratio.
        canvas.scale(scale, scale, srcWidth / 2f, srcHeight / 2f);
        canvas.drawBitmap(logo, (srcWidth - logoWidth) / 2f, (srcHeight - logoHeight) / 2f, null);
        return bitmap;
    }
}
