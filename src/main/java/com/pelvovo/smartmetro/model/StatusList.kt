/*
 * Holds a status, page number and record maps, with a module-internal constructor.
 */
package com.pelvovo.smartmetro.model

class StatusList internal constructor(
        val status: String,
        val page: Int,
        val records: ArrayList<HashMap<String, String>>
)
