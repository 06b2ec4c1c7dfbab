package com.dradalio.posmojo.statics

/**
 * BACKUP_FOLDER nests under APP_FOLDER, which gives the path MojoPosLite/backup.
 */
object FolderName {
    const val APP_FOLDER = "MojoPosLite"
    const val BACKUP_FOLDER = "$APP_FOLDER/backup"
    const val PRODUCT_IMAGE_FOLDER = "product"
    const val CATEGORY_IMAGE_FOLDER = "category"
}
