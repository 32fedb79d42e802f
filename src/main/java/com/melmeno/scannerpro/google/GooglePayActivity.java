/*
 * Activity that shows the pay screen by inflating its layout when it is created.
 */
package com.melmeno.scannerpro.google;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.scanlibrary.ui.view.ScannerLoadingView;
import com.melmeno.scannerpro.R;

public class GooglePayActivity extends AppCompatActivity {


    private ScannerLoadingView loadingView;
    /**
     * Starts as the permanent VIP product id from the shared constants.
     */
    private String mGoogleProductId = GoogleGoodsConstant.GOOGLE_VIP_PERMANENT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class is set up first, before this activity sets its content view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_pay);
    }
}
