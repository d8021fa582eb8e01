/*
 * Tests the download and file helpers against the stub server and the app's file provider. The
 * first test downloads the APK named by the version check into the external apk directory, over a
 * longer stale file, and checks its bytes, its progress reports and the content URI the provider
 * gives for it. The second checks that a missing file reports an error and leaves nothing, that
 * the images directory lives in the cache, and that StreamCopier copies and counts every byte.
 * Recorder keeps what DownloadListener reports, so the tests can poll it with waitFor.
 */
package com.callaza

import android.os.Environment
import android.provider.OpenableColumns
import com.callaza.utils.io.FileProvider
import com.callaza.utils.io.StorageDirs
import com.callaza.utils.io.StreamCopier
import com.sollevia.retrofitutilskt.ApiService
import com.sollevia.retrofitutilskt.download.DownloadManager
import com.sollevia.retrofitutilskt.download.listener.DownloadListener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

class FileHelpersTest : AppTest() {
    private class Recorder : DownloadListener {
        /**
         * Each pair is (bytes read, total count) as reported.
         */
        val progress = mutableListOf<Pair<Long, Long>>()
        var file: File? = null
        var error: Throwable? = null
        override fun onProgress(read: Long, count: Long) { progress.add(read to count) }
        override fun onSuccess(file: File) { this.file = file }
        override fun onFailure(throwable: Throwable) { error = throwable }
    }


    @Test
    fun downloadsTheAnnouncedApkWithProgressAndSharesItThroughTheProvider() {
        val apk = File("stubs/server/data/update.apk").readBytes()
        val version = api.checkAppVersion().blockingFirst().data
        val dir = StorageDirs.getStorageDirPath(app, "apk", true)
        // External dirs sit at ztoretail/<name> under external storage, with a trailing separator.
        assertEquals(File(Environment.getExternalStorageDirectory(), "ztoretail/apk").path + File.separator, dir)
        // A longer leftover shows the download replaces the file. If it wrote over the old one in
        // place, trailing stale bytes would break the byte comparison.
        File(dir, "callaza_110.apk").writeText("a stale, longer leftover of an earlier download".repeat(10))

        val listener = Recorder()
        // Relative URLs from the version check are prefixed with ApiService.baseUrl.
        val url = if (version.url.startsWith("http")) version.url else ApiService.baseUrl + version.url
        DownloadManager(url, dir, "callaza_110.apk").download(listener)
        waitFor("download") { listener.file != null || listener.error != null }
        assertNull(listener.error)
        assertArrayEquals(apk, listener.file!!.readBytes())
        // The final report has bytes read equal to the total.
        assertEquals(apk.size.toLong() to apk.size.toLong(), listener.progress.last())
        // Read counts never go down between reports.
        assertTrue(listener.progress.zipWithNext().all { (a, b) -> a.first <= b.first })

        // the installer gets a content URI of the app's provider, which finds the file again
        val uri = FileProvider.getUriForFile(app, "com.callaza.fileprovider", listener.file!!)
        // The provider's external root maps paths under external storage.
        assertEquals("content://com.callaza.fileprovider/external/ztoretail/apk/callaza_110.apk", uri.toString())
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(apk.size.toLong(), it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
    }

    @Test
    fun failedDownloadReportsAndWritesNothingAndLocalHelpersCopyAndShare() {
        val dir = StorageDirs.getStorageDirPath(app, "apk", true)
        val listener = Recorder()
        DownloadManager(ApiService.baseUrl + "nearby-rest/download/missing.apk", dir, "missing.apk").download(listener)
        waitFor("failure") { listener.file != null || listener.error != null }
        // An HTTP error status surfaces as a message starting with "Unexpected code".
        assertTrue(listener.error!!.message!!.startsWith("Unexpected code"))
        assertFalse(File(dir, "missing.apk").exists())

        // photos live in the private cache and get a cache-path URI
        val images = StorageDirs.getStorageDirPath(app, "images", false)
        // Non-external dirs go under the cache dir, end with a slash and are created.
        assertEquals(app.cacheDir.path + "/ztoretail/images/", images)
        assertTrue(File(images).isDirectory)
        val photo = File(images, "IMG_1.jpg")
        assertEquals("content://com.callaza.fileprovider/cache/ztoretail/images/IMG_1.jpg",
                FileProvider.getUriForFile(app, "com.callaza.fileprovider", photo).toString())

        // copying runs over several 8 KB passes and counts every byte
        val data = ByteArray(20000) { (it % 251).toByte() }
        val out = ByteArrayOutputStream()
        // copy returns the number of bytes copied.
        assertEquals(data.size, StreamCopier.copy(ByteArrayInputStream(data), out))
        assertArrayEquals(data, out.toByteArray())
    }
}
