/*
 * Shows a table's name and a QR code built from its urlencode string; the caller must put a "data"
 * bundle holding tname and urlencode into the intent, since a missing bundle makes onCreate throw.
 */
package quadetia.saomadengji;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

//显示登记表名称及其网址的二维码
public class ShareTableUrlActivity extends AppCompatActivity {
    TextView tvsharetname;
    ImageView ivqrcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_table_url);
        Bundle bundle = getIntent().getBundleExtra("data");
        tvsharetname = findViewById(R.id.tvsharetname);
        ivqrcode = findViewById(R.id.ivqrcode);
        tvsharetname.setText(bundle.getString("tname"));
        ivqrcode.setImageBitmap(QRCode.createQRCode(bundle.getString("urlencode")));
    }
}
