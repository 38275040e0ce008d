// Stand-in for the camera QR scanner: the camera frame is the picture camera.png in the app's
// external files folder (a run or a test puts it there). It is decoded with zxing core and its
// text returned as "qr_scan_result" with RESULT_OK, or RESULT_CANCELED when no code is found.
package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.Collections;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File frame = new File(getExternalFilesDir(null), "camera.png");
        Bitmap bitmap = BitmapFactory.decodeFile(frame.getAbsolutePath());
        try {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
            String text = new QRCodeReader().decode(image,
                    Collections.singletonMap(DecodeHintType.CHARACTER_SET, "utf-8")).getText();
            setResult(RESULT_OK, new Intent().putExtra("qr_scan_result", text));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        // Finishes after one decode attempt, whereas a camera scanner stays open and keeps reading
        // frames until a code is found or the user backs out.
        finish();
    }
}
