/*
 * Lets the user pick a document with the system picker and passes its input stream to
 * ProductImportService, which reports back a result and a message. The import button starts the
 * picker under request code 8006, and onActivityResult opens the chosen Uri and shows a loading
 * indicator. The service callback, the null-stream branch and each catch block hide the indicator
 * again. The callback sets saveChange, which the back and home paths return to the caller as the
 * "save_change" extra. Banner ads are set up only when the login state changes.
 */
package com.dradalio.posmojo.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.Toast
import com.google.android.gms.ads.AdView
import com.dradalio.base.BaseChildAuthActivity
import com.dradalio.libs.ads.BannerAds
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.ProductImportService
import java.io.FileNotFoundException

class ProductImportActivity : BaseChildAuthActivity() {
    lateinit var mBannerAds: BannerAds
    private lateinit var mProductImportService: ProductImportService
    /**
     * Becomes true whenever the import callback runs, whatever its result value, and is reported
     * to the caller by finishWithCondition.
     */
    private var saveChange = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_import)
        title = "นำเข้าสินค้า"
        initApp()
        setOnLoginStateChanged { initAds() }
    }

    override fun initApp() {
        // The service is bound to the business and branch ids read from appSetting at creation
        // time.
        mProductImportService = ProductImportService(appSetting.businessId, appSetting.branchId)
        findViewById<Button>(R.id.btn_import).setOnClickListener { actionImportByCSV() }
    }

    private fun initAds() {
        // When banners are hidden for this user, mBannerAds stays uninitialized and the
        // isInitialized check below skips all ad setup.
        if (!appSetting.isHideAdsBanner(mFirebaseUser.uid)) {
            mBannerAds = BannerAds(this, findViewById<AdView>(R.id.adView))
        }

        if (::mBannerAds.isInitialized) {
            // Opening an ad removes the banner and hides banners for the rest of today.
            mBannerAds.setOnAdOpened {
                mBannerAds.removeAds()
                appSetting.hideAdsBannerToday()
            }
            mBannerAds.loadAds()
        }
    }

    override fun onBackPressed() {
        finishWithCondition()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finishWithCondition()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun finishWithCondition() {
        // Reuses the launching intent as the result, so the caller gets back its own extras plus
        // the flag.
        intent.putExtra("save_change", saveChange)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun actionImportByCSV() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.type = "*/*"
        // 8006 must match the request code checked in onActivityResult.
        startActivityForResult(intent, 8006)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        // Other request codes go to the superclass, and a cancelled pick does nothing because
        // loading was never shown.
        if (requestCode != 8006) {
            super.onActivityResult(requestCode, resultCode, data)
        } else if (resultCode == Activity.RESULT_OK) {
            showLoading()
            try {
                // A missing Intent or Uri throws NullPointerException, caught below with the
                // general error message.
                val csvFile: Uri = data!!.data!!
                val stream = contentResolver.openInputStream(csvFile)
                if (stream != null) {
                    // Loading stays visible until the service invokes this callback.
                    mProductImportService.importByInputStream(stream) { result, message ->
                        saveChange = true
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                        hideLoading()
                    }
                } else {
                    Toast.makeText(this, "ไม่สามารถนำเข้าข้อมูลได้", Toast.LENGTH_SHORT).show()
                    hideLoading()
                }

            } catch (e: NullPointerException) {
                Toast.makeText(this, "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT).show()
                hideLoading()
            } catch (e: FileNotFoundException) {
                Toast.makeText(this, "ไม่พบไฟล์ที่ต้องการ", Toast.LENGTH_SHORT).show()
                hideLoading()
            } catch (e: Exception) {
                // Any other exception shows the general error message and hides the loading indicator.
                Toast.makeText(this, "เกิดข้อผิดพลาด", Toast.LENGTH_SHORT).show()
                hideLoading()
            }
        }
    }

}
