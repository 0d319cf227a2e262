/*
 * Shows a deal application detail screen. onCreate binds the layout through data binding and pads
 * main_content through the base class, then initViews sets up the toolbar and status bar. The
 * toolbar's back arrow calls onBackPressed. The suggestion row gets a listener that takes no
 * action, and the contact row opens the phone dialer.
 */
package com.pelvovo.smartmetro.activity.qrmetro

import android.content.Intent
import android.databinding.DataBindingUtil
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.Toolbar
import com.pelvovo.smartmetro.BaseActivity.BaseActivity
import com.pelvovo.smartmetro.R
import com.pelvovo.smartmetro.databinding.ApplyDealDetailBinding
import kotlinx.android.synthetic.main.activity_apply_deal_detail.*

/**
 * The type Apply deal detail activity.
 *
 */
class ApplyDealDetailActivity : BaseActivity() {
    private lateinit var binding: ApplyDealDetailBinding


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DataBindingUtil.setContentView both inflates the layout and returns the binding, so it
        // must run before initViews looks up any view.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_apply_deal_detail)
        setPaddingBar(main_content)
        initViews()
    }

    /**
     * Init views.
     */
    fun initViews() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // statusBarColor exists only from Lollipop on, hence the version check; older devices
            // keep their default bar colour.
            window.statusBarColor = Color.argb(0xff, 0xff, 0xff, 0xff)
        }
        toolbar.setNavigationOnClickListener{onBackPressed()}

        //inner click
        rl_question_suggest.setOnClickListener(EmptyClickListener)
        rl_contact.setOnClickListener {
            // ACTION_DIAL only fills in the number in the dialer, and the user still places the
            // call, so no call permission is needed.
            val dialIntent = Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + "4000000000"))
            startActivity(dialIntent)
        }
    }
}
