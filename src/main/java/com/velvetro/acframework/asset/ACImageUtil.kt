package com.velvetro.acframework.asset

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream

private const val TAG = "ACImageUtil"
private var memCache : LruCache<String, Bitmap>? = null

// -----------------------------------------------------------------------------------------
/**
 * set a imageview's drawable from a asset name.  Tries to pull from internal storage first, then assets
 * @param ctx
 * @param fileName
 * @param iv
 */
fun setDrawable(ctx: Context?, fileName : String?, iv: ImageView, adjustViewBounds: Boolean = true) = if (fileName.isNullOrEmpty()) false
else if (fileName.endsWith(".png") || fileName.endsWith(".jpg")) setDrawableFromCache(ctx, fileName, iv, adjustViewBounds)
else
    try {
        // A name made only of digits is treated as a drawable resource id, so "123" goes to the
        // resource lookup while "logo" fails to parse and is retried as "logo.png".
        val id = fileName.toInt()
        setDrawable(ctx, id, iv)
    }
    catch (ex : NumberFormatException) {
        setDrawableFromCache(ctx, "$fileName.png", iv, adjustViewBounds)
    }

// -----------------------------------------------------------------------------------------
/**
 * set the drawable from a resource.
 * @param ctx
 * @param id
 * @param iv
 */
private fun setDrawable(ctx: Context?, @DrawableRes id : Int, iv: ImageView?) : Boolean
{
    // A null context gives no drawable, so the call returns false instead of throwing.
    val dr = ctx?.run { ResourcesCompat.getDrawable(resources, id, null) }

    if (dr != null && iv != null)
    {
        iv.setImageDrawable(dr)
        return true
    }
    return false
}

// -----------------------------------------------------------------------------------------
/**
 * set a imageview's bitmap from the memcache, internal storage or assets, caching what gets loaded.
 * @param ctx
 * @param fileName
 * @param iv
 * @param adjustViewBounds value given to the imageview's adjustViewBounds
 */
private fun setDrawableFromCache(ctx:Context?, fileName:String?, iv:ImageView?, adjustViewBounds: Boolean) : Boolean {

    if (ctx != null && fileName != null && iv != null) {
        // The cache is created on first use and shared with getBitmap. With LruCache's default
        // entry size of one, this caps the number of bitmaps: a memory class of 64 allows 32.
        if (memCache == null) memCache = LruCache((ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass / 2)

        // Entries are keyed by the file name exactly as passed, extension included.
        var bm:Bitmap? = memCache?.get(fileName)

        if (bm != null)
        {
            iv.adjustViewBounds = adjustViewBounds
            iv.setImageBitmap(bm)
            return true
        }


        // CHECK THE FILES DIR FOR THE FILE, THEN CHECK THE BUNDLED ASSETS DIR FOR THE FILE 'FILENAME'
        try {
            // A copy in internal storage wins over a bundled asset of the same name. A missing
            // file throws, which falls through to the assets.
            val f = File(ctx.filesDir, fileName)
            bm = BitmapFactory.decodeStream(FileInputStream(f))

        } catch (ex: Exception) {
            try {
                val amg = ctx.resources.assets
                val fis = amg.open(fileName)
                bm = BitmapFactory.decodeStream(BufferedInputStream(fis))
            } catch (ex: Exception) { return false }
        }

        try {

            System.gc()
            // decodeStream returns null for data it cannot decode, and in that case nothing is
            // cached and false is returned.
            if (bm != null)
            {
                memCache?.put(fileName, bm)
                iv.adjustViewBounds = adjustViewBounds
                iv.setImageBitmap(bm)
                return true
            }

        } catch (ex:Exception) { return false }
    }
    else {
        Log.e(TAG, "setDrawableFromCache: ctx, filename or imageview was null")
        return false
    }

    return false
}

// -----------------------------------------------------------------------------------------
/**
 * grab a bitmap from a assets file name. Automatically saves loaded bitmaps in a memcache.
 */
fun getBitmap(ctx:Context?, fileName:String?) : Bitmap?
{
    if (ctx != null && fileName != null)
    {
        if (memCache == null) memCache = LruCache((ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass / 2)

        var bm: Bitmap? = memCache?.get(fileName)

        if (bm != null) return bm


        // CHECK THE FILES DIR FOR THE FILE, THEN CHECK THE BUNDLED ASSETS DIR FOR THE FILE 'FILENAME'
        try {
            // The lookup order matches setDrawableFromCache, internal storage first and then
            // assets, so both functions see the same image for a name.
            val f = File(ctx.filesDir, fileName)
            bm = BitmapFactory.decodeStream(FileInputStream(f))

        } catch (ex: Exception) {
            try {
                val amg = ctx.resources.assets
                val fis = amg.open(fileName)
                bm = BitmapFactory.decodeStream(BufferedInputStream(fis))
            } catch (ex: Exception) {
                ex.printStackTrace()
                return null
            }

        }

        try {
            System.gc()
            // Null results are never cached, so a failed decode is tried again on the next call.
            if (bm != null) memCache?.put(fileName, bm)
            return bm
        }
        catch (ex:Exception)
        {
            ex.printStackTrace()
           return null
        }
    }
    else {
        Log.e(TAG, "getBitmap: ctx, or filename was null")
        return null
    }
}
// -----------------------------------------------------------------------------------------
fun setDrawable(context: Context?, s: String?, iv: ImageView) = setDrawable(context, s, iv, true)
