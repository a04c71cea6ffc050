// Stand-in for the barcode scanner's camera preview: a View that only tracks whether its preview runs.
package com.journeyapps.barcodescanner

import android.content.Context
import android.view.View

class BarcodeView(context: Context) : View(context) {
    var previewing = false

    fun pause() {
        previewing = false
    }

    fun resume() {
        previewing = true
    }
}
