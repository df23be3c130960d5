/*
 * Shows a result text view and a button that opens ScanActivity. The text view is kept in the
 * companion object, where ScanActivity writes the decoded text after a scan.
 */
package com.example.parsaniahardik.kotlin_scanxing

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private var btn: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tvresult = findViewById<View>(R.id.tvresult) as TextView
        btn = findViewById<View>(R.id.btn) as Button

        btn!!.setOnClickListener { startActivity(Intent(this@MainActivity, ScanActivity::class.java)) }
    }

    companion object {
        /**
         * Shared with ScanActivity, which sets its text. It stays null until onCreate runs.
         */
        var tvresult: TextView? = null
    }
}
