/*
 * Shows a full-screen camera scanner and hands the decoded barcode text back to whatever started
 * it. The scanner view is built once in onCreate. onResume binds it to this activity's
 * handleResult and starts the camera, and onPause stops the camera, so the camera runs only while
 * this screen is in front.
 */
package com.example.parsaniahardik.kotlin_scanxing

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView

class ScanActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {
    private var mScannerView: ZXingScannerView? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mScannerView = ZXingScannerView(this)
        setContentView(mScannerView)
    }

    override fun onResume() {
        super.onResume()
        // The handler is set on every resume, before the camera starts, so decoded results reach
        // this activity each time it returns to the front.
        mScannerView!!.setResultHandler(this)
        mScannerView!!.startCamera()
    }

    override fun onPause() {
        super.onPause()
        mScannerView!!.stopCamera()
    }

    override fun handleResult(rawResult: Result) {
        val intent = Intent()
        // The decoded text goes back under the "result" extra, and to the demo's result view when
        // the demo started the scan; finish() stops after the first scan.
        MainActivity.tvresult?.text = rawResult.text
        intent.putExtra("result", rawResult.text)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate acts like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
