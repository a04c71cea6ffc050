// Stand-in for Glide's obfuscated class d_2: its static c() is called before capture callbacks and does nothing here.
package com.bumptech.glide

class d_2 {
    companion object {
        @JvmStatic
        fun c() {
        }
    }
}
