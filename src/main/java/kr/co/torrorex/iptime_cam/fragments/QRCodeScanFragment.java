/*
 * Builds the QR code the camera reads during setup. generateQR makes a new four-digit random key
 * and stores it in iptimeSettings, where ProgressFragment later matches it against discovered
 * cameras. It encodes the key with the credentials as a 600x600 UTF-8 QR bitmap, shown in a square
 * view three quarters of the screen width. onDestroyView recycles the bitmap, and the next button
 * moves to page 7.
 */
package kr.co.torrorex.iptime_cam.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.security.SecureRandom;
import java.util.Hashtable;

import kr.co.torrorex.iptime_cam.NewCAM_ipTIME;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.utils.iptimeSettings;

public class QRCodeScanFragment extends Fragment implements View.OnClickListener {
    NewCAM_ipTIME mBase = null;

    Button next_btn;
    ImageView qr_img;
    /**
     * Owned by this fragment; recycled and cleared when the view is destroyed.
     */
    Bitmap qrBitmap;
    int mWidth;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mBase = (NewCAM_ipTIME) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_qr_scan, container, false);

        next_btn = v.findViewById(R.id.next_btn);
        next_btn.setOnClickListener(this);

        qr_img = v.findViewById(R.id.qr_img);

        DisplayMetrics dm = new DisplayMetrics();
        mBase.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Holds the screen width in pixels; for example, 1080 px gives an 810 px square image
        // view.
        float density = dm.widthPixels;
        mWidth = (int) (density * 0.75);
        ViewGroup.LayoutParams params = qr_img.getLayoutParams();
        params.width = mWidth;
        params.height = mWidth;
        qr_img.setLayoutParams(params);

        generateQR();

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.next_btn) {
            mBase.movePage(7);
        }
    }

    void generateQR() {
        // nextInt(9999) yields 0..9998, zero-padded to four digits, so 42 becomes "0042". A new
        // key is made each time the view is created.
        iptimeSettings.onVIF_random_key = String.format("%04d", new SecureRandom().nextInt(9999));

        String sendData = "";
        // Wireless setup sends five lines: SSID, Wi-Fi password, id, password and key. Wired setup
        // sends two empty lines first, so id, password and key keep the same line positions.
        if (iptimeSettings.networkType == 1) {
            sendData = String.format("%s\n%s\n%s\n%s\n%s", iptimeSettings.changed_ssid, iptimeSettings.wireless_pw, iptimeSettings.id, iptimeSettings.pw, iptimeSettings.onVIF_random_key);
        } else {
            sendData = String.format("\n\n%s\n%s\n%s", iptimeSettings.id, iptimeSettings.pw, iptimeSettings.onVIF_random_key);
        }

        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            Hashtable hints = new Hashtable();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A margin of 1 keeps a one-module quiet zone around the code.
            hints.put(EncodeHintType.MARGIN, new Integer(1));
            // If encoding fails, the empty catch leaves the image view blank.
            BitMatrix bitMatrix = multiFormatWriter.encode(sendData, BarcodeFormat.QR_CODE, 600, 600, hints);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            qrBitmap = barcodeEncoder.createBitmap(bitMatrix);
            if (qrBitmap != null) {
                qr_img.setImageBitmap(qrBitmap);
            }
        } catch (Exception e) {
        }
    }
}
