// Stand-in for Glide's utility class: c() is a thread check that lets every caller through.
package com.bumptech.glide

class d_2 {
    companion object {
        @JvmStatic
        fun c() {
        }
    }
}
