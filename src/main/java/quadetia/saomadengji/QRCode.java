/*
 * Turns text into a square black-and-white QR code Bitmap using ZXing, optionally with a scaled
 * logo pasted in the middle. Both variants encode to a BitMatrix at the requested size, copy each
 * module into a row-major ARGB pixel array and hand that array to a new Bitmap. A WriterException
 * is printed and gives null. The logo variant rewrites the static IMAGE_HALFWIDTH on every call,
 * so all callers and threads share that field.
 */
package quadetia.saomadengji;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public class QRCode {
    /**
     * Only the logo variant reads it, and it first overwrites it with a tenth of the requested
     * size; 50 matches the 500-pixel default.
     */
    private static int IMAGE_HALFWIDTH = 50;//宽度值，影响中间图片大小

    /**
     * 生成500x500的二维码Bitmap
     *
     * @param content   内容
     * @return 二维码图片，失败时为null
     */
    public static Bitmap createQRCode(String content) {
        return createQRCode(content, 500);
    }

    /**
     * 生成二维码Bitmap
     *
     * @param content   内容
     * @param widthAndHeight 宽高
     * @return 二维码图片，失败时为null
     */
    public static Bitmap createQRCode(String content, int widthAndHeight) {
        Bitmap bitmap = null;
        try {
            // 配置参数
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            // 字符编码
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 图像数据转换，使用了矩阵转换
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight, hints);
            // Row-major: pixel (x, y) sits at y * widthAndHeight + x, e.g. (3, 2) is index 1003
            // for a 500-wide code.
            int[] pixels = new int[widthAndHeight * widthAndHeight];
            // 按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果
            for (int y = 0; y < widthAndHeight; y++) {
                for (int x = 0; x < widthAndHeight; x++) {
                    // Set modules become opaque black and clear ones opaque white.
                    if (bitMatrix.get(x, y)) {
                        pixels[y * widthAndHeight + x] = 0xff000000;
                    } else {
                        pixels[y * widthAndHeight + x] = 0xffffffff;
                    }
                }
            }
            // 生成二维码图片的格式，使用ARGB_8888
            bitmap = Bitmap.createBitmap(widthAndHeight, widthAndHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widthAndHeight, 0, 0, widthAndHeight, widthAndHeight);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 生成500x500、中心带logo的二维码Bitmap
     *
     * @param content   内容
     * @param centerBitmap  中间图片
     * @return 二维码图片，失败时为null
     */
    public static Bitmap createQRCodeWithLogo(String content, Bitmap centerBitmap) {
        return createQRCodeWithLogo(content, 500, centerBitmap);
    }

    /**
     * 传入的Bitmap即为二维码中心放置的logo图片,图片会自动缩放
     *
     * @param content   内容
     * @param widthAndHeight 宽高
     * @param centerBitmap  中间图片
     * @return 二维码图片，失败时为null
     */
    public static Bitmap createQRCodeWithLogo(String content, int widthAndHeight, Bitmap centerBitmap) {
        Bitmap bitmap = null;
        try {
            // 配置参数
            IMAGE_HALFWIDTH=widthAndHeight/10;//设置中心图片的宽高值为二维码宽高的十分之一
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            // 字符编码与容错级别
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // The highest error-correction level lets the code still scan even though the logo
            // hides its centre.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // 图像数据转换，使用了矩阵转换
            BitMatrix  bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight, hints);
            // 下面这里按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // Centre of the matrix; for size 500 this is 250 on both axes.
            int halfW = width / 2;
            int halfH = height / 2;
            // 这里的centerBitmap为用户传入的logo图片
            // 通过调整图片的大小，将图片大小调整为二维码的尺寸的1/5(因为需要扫描，这里不宜太大)
            Matrix m = new Matrix();
            // Scales the logo to 2 * IMAGE_HALFWIDTH pixels per side: for size 500 the half-width
            // is 50, so a 300-pixel logo gets sx = 100 / 300 and ends up 100 pixels wide, a fifth
            // of the code.
            float sx = (float) 2 * IMAGE_HALFWIDTH / centerBitmap.getWidth();
            float sy = (float) 2 * IMAGE_HALFWIDTH / centerBitmap.getHeight();
            m.setScale(sx, sy);
            //设置缩放信息
            //将logo图片按martix设置的信息缩放
            centerBitmap = Bitmap.createBitmap(centerBitmap, 0, 0, centerBitmap.getWidth(), centerBitmap.getHeight(), m, false);
            int[] pixels = new int[widthAndHeight * widthAndHeight];
            for (int y = 0; y < widthAndHeight; y++) {
                for (int x = 0; x < widthAndHeight; x++) {
                    // The strict bounds leave an open square: for size 500, x and y run from 201
                    // to 299 and read logo pixels 1 to 99, so the logo's first row and column are
                    // never drawn.
                    if (x > halfW - IMAGE_HALFWIDTH && x < halfW + IMAGE_HALFWIDTH
                            && y > halfH - IMAGE_HALFWIDTH
                            && y < halfH + IMAGE_HALFWIDTH) {
                        //该位置用于存放图片信息
                        //记录图片每个像素信息
                        pixels[y * width + x] = centerBitmap.getPixel(x - halfW + IMAGE_HALFWIDTH, y - halfH + IMAGE_HALFWIDTH);
                    } else {
                        // Outside the logo square the modules are copied as in createQRCode.
                        if (bitMatrix.get(x, y)) {
                            pixels[y * widthAndHeight + x] = 0xff000000;
                        } else {
                            pixels[y * widthAndHeight + x] = 0xffffffff;
                        }
                    }
                }
            }
            // The pixel array is complete before the Bitmap is made; if encode throws, this point
            // is never reached and null is returned.
            bitmap = Bitmap.createBitmap(widthAndHeight, widthAndHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widthAndHeight, 0, 0, widthAndHeight, widthAndHeight);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
