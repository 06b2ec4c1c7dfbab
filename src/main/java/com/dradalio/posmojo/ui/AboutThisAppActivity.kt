/*
 * Renders the about-app text from an HTML string resource and, once the login-state callback
 * fires, may show a banner ad. Opening that ad removes the banner and records in appSetting that
 * banners are hidden for the day.
 */
package com.dradalio.posmojo.ui

import android.os.Bundle
import android.text.Html
import android.widget.TextView

import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.libs.ads.BannerAds
import com.dradalio.posmojo.R

class AboutThisAppActivity : BaseChildAuthActivity() {
    private  var mBannerAds: BannerAds ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_this_app)
        title = getString(R.string.about_this_app)

        initApp()
        // Ads are set up only from the login-state callback, never directly in onCreate, and
        // initAds dereferences mFirebaseUser.uid.
        setOnLoginStateChanged { initAds() }
    }

    override fun initApp() {
        val textView = findViewById<TextView>(R.id.v_about_app_detail)
        // Each flag separates that kind of block element with one newline instead of the default
        // blank line. This two-argument fromHtml requires API 24.
        textView.text = Html.fromHtml(getString(R.string.about_this_app_detail), Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING
                or Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST
                or Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM
                or Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH
                or Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV
                or Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE)
    }

    private fun initAds() {
        // When banners are hidden for this user, no BannerAds is created, and mBannerAds keeps its
        // previous value, which is null on the first call.
        if (!appSetting.isHideAdsBanner(mFirebaseUser.uid)) {
            mBannerAds = BannerAds(this, findViewById(R.id.adView))
        }
        mBannerAds?.let {
            // Opening the ad removes the banner and calls hideAdsBannerToday on appSetting, the
            // same settings object whose isHideAdsBanner check gates creation above.
            it.setOnAdOpened {
                it.removeAds()
                appSetting.hideAdsBannerToday()
            }
            it.loadAds()
        }
    }
}
