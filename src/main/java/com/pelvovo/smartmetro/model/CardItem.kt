/*
 * Card model whose name, last number and discount are fixed at construction, while remark, status
 * text, selection, position and count stay mutable.
 */
package com.pelvovo.smartmetro.model

class CardItem {
    val cardName: String
    val lastNumber: String
    val discount: String
    var remark = ""
    var statusText = ""

    var selected = false
    var position = 0
    var count = 0
    constructor(cardName: String, lastNumber: String, discount: String) {
        this.cardName = cardName
        this.lastNumber = lastNumber
        this.discount = discount
    }
}
