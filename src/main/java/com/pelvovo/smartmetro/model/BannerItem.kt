/*
 * Banner data holder; imageUrl is the only constructor value readable outside the class.
 */
package com.pelvovo.smartmetro.model

class BannerItem constructor(
        private val sortOrder: Int,
        val imageUrl: String,
        private val jumpUrl: String,
        private val visible: Boolean,
        private val title: String
)
