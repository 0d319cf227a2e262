/*
 * Lists payment cards so the user can pick one to pay with, and treats the last list entry as an
 * add-card row rather than a card. Every entry except the last is bound as a selectable card whose
 * click goes to onItemAddClick.onCardClick. The last entry's cardName, discount and lastNumber
 * fill the add-card row, and its click passes the shown title to onAddCardClick. The caller must
 * construct the adapter with the data list and assign onItemAddClick before any click, since both
 * are lateinit. onCreateViewHolder stores the parent Context, which bindHolder uses to convert row
 * heights from dp to pixels.
 */
package com.pelvovo.smartmetro.Adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.pelvovo.smartmetro.R
import com.pelvovo.smartmetro.Util.Util
import com.pelvovo.smartmetro.application.MyApplication
import com.pelvovo.smartmetro.model.CardItem

class ChooseCardPayAdapter() : RecyclerView.Adapter<ChooseCardPayAdapter.Holder>() {
    private lateinit var list:List<CardItem>
    /**
     * Receives both kinds of row click and has to be assigned by the owner after construction.
     */
    lateinit var onItemAddClick : ChooseMetroAdapter
    private var context: Context? = null

    /**
     * One callback for each row kind: a card row passes its CardItem, and the add-card row passes
     * the text shown on it.
     */
    interface ChooseMetroAdapter{
        fun onCardClick(item: CardItem)
        fun onAddCardClick(title:String)
    }

    constructor(data:List<CardItem>) : this() {
        list = data
    }
    override fun onBindViewHolder(holder: ChooseCardPayAdapter.Holder, position: Int) {
        bindHolder(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return inflateHolder(parent, viewType)
    }


    override fun getItemCount(): Int {
        return list.size
    }

    private fun bindHolder(holder: Holder, position: Int) {
        val card = list[position]

        // 前n条数据
        if(position != list.size-1){
            // Every position except the last is a card row; with 4 entries, positions 0 to 2 are
            // cards and position 3 is the add-card row.
            holder.rl_choose_card.visibility = View.VISIBLE
            holder.rl_add_card.visibility = View.GONE
            holder.view_line_bottom.visibility = View.VISIBLE

            // An empty discount hides the discount line and keeps the row at 60dp, while a
            // non-empty one shows it and grows the row to 65dp, converted to pixels with the
            // stored context.
            if(card.discount == ""){
                val layoutParams = holder.rl_choose_card.layoutParams
                layoutParams.height = Util.convertDpToPixel(60f, context)
                holder.rl_choose_card.layoutParams = layoutParams
                holder.tv_card_discount.visibility = View.GONE
            }else{
                val layoutParams = holder.rl_choose_card.layoutParams
                layoutParams.height = Util.convertDpToPixel(65f, context)
                holder.rl_choose_card.layoutParams = layoutParams
                holder.tv_card_discount.visibility = View.VISIBLE
                holder.tv_card_discount.text = card.discount
            }

            MyApplication.imageLoader.displayBankIcon(holder.img_bank_ico, card.statusText)

            // Both selection images are set in each branch so that a recycled holder never keeps
            // another card's selected state.
            if(card.selected){
                holder.img_select.visibility = View.VISIBLE
                holder.img_no_select.visibility = View.GONE
            }else{
                holder.img_select.visibility = View.GONE
                holder.img_no_select.visibility = View.VISIBLE
            }
            holder.tv_card_name.text = card.cardName
            // When count equals 25, a fixed label replaces the digits; any other count shows the
            // prefix followed by lastNumber.
            holder.tv_card_last_number.text = if (card.count != 25) "尾号 "+card.lastNumber else "免密支付"

            bindCardClick(holder.rl_choose_card, card)
        }else{
            // 最后一条数据
            holder.rl_choose_card.visibility = View.GONE
            holder.rl_add_card.visibility = View.VISIBLE
            holder.tv_add_card.text = card.cardName
            holder.view_line_bottom.visibility = View.GONE

            // In the add-card row, lastNumber is reused as tip text and shown only when there is
            // no discount; otherwise the discount text takes its place.
            if(card.discount == ""){
                holder.tv_add_card_discount.visibility = View.GONE
                holder.tv_add_card_tip.visibility = View.VISIBLE
                holder.tv_add_card_tip.text = card.lastNumber
            } else {
                holder.tv_add_card_discount.visibility = View.VISIBLE
                holder.tv_add_card_tip.visibility = View.GONE
                holder.tv_add_card_discount.text = card.discount
            }
            // The title passed to the callback is read back from the TextView, so it is the
            // cardName set just above.
            bindAddCardClick(holder.rl_add_card, holder.tv_add_card.text.toString())
        }
    }

    private fun inflateHolder(parent: ViewGroup, viewType: Int): Holder {
        context = parent.context
        return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_card_pay_way, parent, false)
        )
    }

    /**
     * The text is fixed when the row is bound, so a later click reports the title from that bind.
     */
    fun bindAddCardClick(view: View, text:String){
        view.setOnClickListener {
            if(onItemAddClick != null)
                onItemAddClick.onAddCardClick(text)
        }
    }

    /**
     * The card is captured when the row is bound, so a click reports whichever card this holder
     * last showed.
     */
    fun bindCardClick(view: View, card:CardItem){
        view.setOnClickListener {
            if(onItemAddClick != null)
                onItemAddClick.onCardClick(card)
        }
    }

    /**
     * Holds the views of both row layouts in item_card_pay_way, and bindHolder shows either
     * rl_choose_card or rl_add_card, so each row displays only one of them.
     */
    inner class Holder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var rl_choose_card = itemView.findViewById<android.widget.RelativeLayout>(R.id.rl_choose_card)
        var img_bank_ico = itemView.findViewById<ImageView>(R.id.img_bank_ico)
        var tv_card_name = itemView.findViewById<TextView>(R.id.tv_card_name)
        var tv_card_last_number = itemView.findViewById<TextView>(R.id.tv_card_last_number)
        var tv_card_discount = itemView.findViewById<TextView>(R.id.tv_card_discount)
        var img_select = itemView.findViewById<ImageView>(R.id.img_select)
        var img_no_select = itemView.findViewById<ImageView>(R.id.img_no_select)

        var rl_add_card = itemView.findViewById<android.widget.RelativeLayout>(R.id.rl_add_card)
        var tv_add_card = itemView.findViewById<TextView>(R.id.tv_add_card)
        var tv_add_card_discount = itemView.findViewById<TextView>(R.id.tv_add_card_discount)
        var tv_add_card_tip = itemView.findViewById<TextView>(R.id.tv_add_card_tip)
        var view_line_bottom = itemView.findViewById<View>(R.id.view_line_bottom)
    }
}
