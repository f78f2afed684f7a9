package jp.tjkapp.adfurikunsdk.moviereward

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object AdfurikunAdDownloadManager {

    /** The lower-case part of the name after its last dot; "" when there is none. */
    fun getFileExtensionSuffix(name: String): String {
        val dot = name.lastIndexOf('.')
        return if (dot < 0) "" else name.substring(dot + 1).lowercase()
    }

    /** Downloads the URL into the folder, blocking; the file keeps the URL's extension. */
    @Throws(IOException::class)
    fun download(url: String, folder: File): File {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} for $url")
            }
            val suffix = getFileExtensionSuffix(url.substringAfterLast('/'))
            val file = File(folder, "adfurikun_${Integer.toHexString(url.hashCode())}.$suffix")
            connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            return file
        } finally {
            connection.disconnect()
        }
    }
}
