/*
 * Stores bitmaps as JPEG files under the app's private files directory and reads images back
 * through Glide. saveImage names the file, creates its folder and writes it. The other methods
 * take the same folder-relative paths and resolve them against filesDir.
 */
package com.dradalio.libs

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dradalio.posmojo.R

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.concurrent.ExecutionException

class ImageUtils(var context: Context) {
    private var storageDirectory = context.filesDir

    /**
     * SAVE IMAGE
     * @param destFolder = "product"
     * @param imageBitmap bitmap to save
     * @param prefixName = "product_name" ---> "product_name*****.jpg"
     * @return nameFile
     */
    @Throws(FileNotFoundException::class)
    fun saveImage(destFolder: String, imageBitmap: Bitmap, prefixName: String): String {
        // The name is the prefix plus the hex hashCode: a hashCode of 255 gives prefix + "ff.jpg",
        // so bitmaps with equal hashCodes share one file.
        val nameFile = prefixName + Integer.toHexString(imageBitmap.hashCode()) + ".jpg"
        checkDir("$destFolder/$nameFile")
        saveImageAndName(imageBitmap, "$destFolder/$nameFile")
        return nameFile
    }

    private fun checkDir(path: String) {
        Log.d("mojodebug", "checkDir 001$path")
        val textFolder = storageDirectory.path + "/" + path
        val fileDir = File(textFolder)
        // The path includes the file name, so it is the parent, i.e. destFolder, that gets
        // created.
        if (!fileDir.isDirectory) {
            if (!fileDir.parentFile.isDirectory) {
                fileDir.parentFile.mkdirs()
            }
        }
    }

    @Throws(FileNotFoundException::class)
    private fun saveImageAndName(bitmap: Bitmap, fileName: String): String {
        FileOutputStream(getImageFilePath(fileName)).use {
            // Quality 40 of 100; use closes the stream even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, it)
        }
        return fileName
    }

    fun getImageFilePath(fileName: String): String {
        return storageDirectory.path + "/" + fileName
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    fun getImagePath(imgPath: String): Bitmap {
        // get() blocks until Glide finishes, so call this off the main thread; any failure loads
        // the bundled placeholder at 128x128 instead of the 256x256 crop.
        return try {
            Glide.with(context).asBitmap()
                    .apply(RequestOptions.centerCropTransform()).load(imgPath).submit(256, 256).get()
        } catch (ex: Exception) {
            Glide.with(context).asBitmap().load(R.drawable.img_box).submit(128, 128).get()
        }
    }

    fun deleteFile(filePath: String): Boolean {
        val myFile = File(getImageFilePath(filePath))
        return myFile.delete()
    }

    fun deleteAll() {
        deleteFileInDir("product")
        deleteFileInDir("category")
    }

    private fun deleteFileInDir(dirPath: String) {
        val textFolder = storageDirectory.path + "/" + dirPath
        val fileDir = File(textFolder)
        if (fileDir.isDirectory) {
            // Deletes only direct children; a non-empty subdirectory stays, as File.delete fails
            // on it.
            val children = fileDir.list()
            for (i in children.indices) {
                File(fileDir, children[i]).delete()
            }
        }
    }
}
