/*
 * Shows a list of CardItem entries as bank-card rows and opens BankCardSettingActivity with the
 * tapped card's details. The secondary constructor must be used, because list is lateinit and
 * getItemCount reads it, so the no-arg constructor alone would fail on the first size read.
 * onCreateViewHolder stores the parent's Context, and the click listener set in bindHolder later
 * uses it to start the activity. CardItem fields are reused for other meanings: statusText gives
 * the logo image, remark the Guid extra, position the card type and selected the master flag.
 */
package com.pelvovo.smartmetro.Adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelvovo.smartmetro.R
import com.pelvovo.smartmetro.activity.BankCardSettingActivity
import com.pelvovo.smartmetro.application.MyApplication
import com.pelvovo.smartmetro.common.CardTypeHelper
import com.pelvovo.smartmetro.model.CardItem

class BankCardInfoAdapter() : RecyclerView.Adapter<BankCardInfoAdapter.Holder>() {
    private lateinit var list:List<CardItem>
    private var context: Context? = null
    constructor(cards:List<CardItem>) : this() {
        this.list = cards
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        bindHolder(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return inflateHolder(parent, viewType)
    }

    private fun inflateHolder(parent: ViewGroup, viewType: Int): Holder {
        // Stored so that the click listener set in bindHolder can build and start an Intent, which
        // means a holder must be created before any row is clicked.
        context = parent.context
        return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_bank_card_info, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    private fun bindHolder(holder: Holder, position: Int) {
        val card = list[position]

        // A selected card shows both the left marker and the state text, and the else branch
        // resets both because holders are recycled from other rows.
        if(card.selected){
            holder.img_select_left.visibility = View.VISIBLE
            holder.tv_card_state.visibility = View.VISIBLE
        } else{
            holder.img_select_left.visibility = View.GONE
            holder.tv_card_state.visibility = View.GONE
        }

        MyApplication.imageLoader.displayBankIcon(holder.img_bank_logo, card.statusText)
        holder.tv_card_name.text = card.cardName
        holder.tv_card_number4.text = card.lastNumber
        // The type label comes from card.position, a field of the card, not from the row's adapter
        // position.
        holder.tv_card_type.text = CardTypeHelper.getTypeName(card.position)

        // The listener captures this row's card, so rebinding a recycled holder replaces it with
        // the new card's values.
        holder.cl_bind_bank_card.setOnClickListener {
           val intent = Intent(context, BankCardSettingActivity::class.java)
            intent.putExtra("Guid",card.remark)
            intent.putExtra("CardName",card.cardName)
            intent.putExtra("IsMaster",card.selected)
            intent.putExtra("Type",card.position)
            intent.putExtra("EndCode",card.lastNumber)
            intent.putExtra("ImgUrl",card.statusText)
            context!!.startActivity(intent)
        }

        // 最后一条数据，添加分割线
        if(position == list.size - 1){
            // Only the last row shows the bottom divider; with 3 cards, position 2 shows it and
            // positions 0 and 1 hide it.
            holder.view_bottom.visibility = View.VISIBLE
        }else{
            holder.view_bottom.visibility = View.GONE
        }
    }

    inner class Holder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var cl_bind_bank_card = itemView.findViewById<RelativeLayout>(R.id.cl_bind_bank_card)
        var img_bank_logo = itemView.findViewById<ImageView>(R.id.img_bank_logo)
        var tv_card_name = itemView.findViewById<TextView>(R.id.tv_card_name)
        var tv_card_type = itemView.findViewById<TextView>(R.id.tv_card_type)
        var tv_card_state = itemView.findViewById<TextView>(R.id.tv_card_state)
        var tv_card_number4 = itemView.findViewById<TextView>(R.id.tv_card_number4)
        var img_select_left = itemView.findViewById<ImageView>(R.id.img_select_left)
        var view_bottom = itemView.findViewById<View>(R.id.view_bottom)
    }
}
