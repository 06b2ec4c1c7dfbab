/*
 * Exposes the repository's initData, which starts an asynchronous read and returns at once.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.service.AppSetting

class SystemConfigService(var appSetting: AppSetting) {
    private var repo = SystemConfigRepository(appSetting)

    fun initData(){
        repo.initData()
    }
}
