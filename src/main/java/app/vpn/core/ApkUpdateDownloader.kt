/*
 * Downloads an update APK on a background thread, verifies it and posts a notification that opens
 * the package installer when tapped. downloadAndNotify is the only public entry point. It calls
 * downloadWithFallbacks, which loops over the distinct URLs and calls downloadFile up to
 * MAX_ATTEMPTS times for each one. Bytes are written to a ".part" file beside the target, and that
 * file survives between attempts and across URLs, so a later try can resume with an HTTP Range
 * request. Progress, failure and install notices all use one channel and one notification ID, so
 * each new notice replaces the previous one.
 */
package app.vpn.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.zalvivo.vpn.HttpFetcher
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale

object ApkUpdateDownloader {
  private const val TAG = "ApkUpdateDownloader"
  private const val NOTIFICATION_CHANNEL_ID = "zalvivo_apk_update"
  private const val NOTIFICATION_ID = 4318
  /**
   * HTTP 206 Partial Content is the only response that lets existing bytes be appended.
   */
  private const val HTTP_RANGE_PARTIAL = 206
  /**
   * This limit applies per URL, so three URLs allow up to twelve tries in total.
   */
  private const val MAX_ATTEMPTS = 4
  /**
   * This 51,200-byte floor is checked even when expectedSize is unknown (zero or less).
   */
  private const val MIN_APK_BYTES = 50L * 1024L

  private fun getApkFile(context: android.content.Context, fileName: String): File {
    val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
      ?: File(context.getExternalFilesDir(null), "updates")
    if (!downloadsDir.exists()) {
      downloadsDir.mkdirs()
    }
    return File(downloadsDir, fileName)
  }

  private fun getNotificationManager(context: android.content.Context): NotificationManager {
    val manager = context.getSystemService(NotificationManager::class.java)
      ?: throw IllegalStateException("NotificationManager unavailable")
    // Notification channels exist only from API 26. Creating a channel with an existing ID does
    // not duplicate it, so this runs before every notification without harm.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationSetup.ensureSetup()
      val channel = NotificationChannel(
        NOTIFICATION_CHANNEL_ID,
        "Обновления Acme",
        NotificationManager.IMPORTANCE_DEFAULT
      )
      channel.description = "Загрузка APK-обновлений"
      manager.createNotificationChannel(channel)
    }
    return manager
  }

  private fun notifySafely(
    manager: NotificationManager,
    notificationId: Int,
    notification: Notification
  ) {
    // A SecurityException from missing notification permission is only logged, so the download
    // itself keeps going.
    try {
      manager.notify(notificationId, notification)
    } catch (error: SecurityException) {
      Log.w(TAG, "notification permission denied", error)
    }
  }

  private fun showProgressNotification(
    context: android.content.Context,
    text: String
  ) {
    val manager = getNotificationManager(context)
    val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setContentTitle("Acme Tunnel")
      .setContentText(text)
      .setOnlyAlertOnce(true)
      .setOngoing(true)
      .build()
    notifySafely(manager, NOTIFICATION_ID, notification)
  }

  private fun showFailureNotification(
    context: android.content.Context,
    message: String
  ) {
    val manager = getNotificationManager(context)
    val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_notify_error)
      .setContentTitle("Acme Tunnel")
      .setContentText("Не удалось скачать обновление: $message")
      .setAutoCancel(true)
      .build()
    notifySafely(manager, NOTIFICATION_ID, notification)
  }

  private fun errorMessage(exception: Exception): String {
    // When the message is null, the class name is matched instead. For example,
    // SocketTimeoutException becomes "sockettimeoutexception" and hits the timeout branch.
    val raw = exception.message ?: exception.javaClass.simpleName
    val lower = raw.lowercase(Locale.ROOT)
    // Branch order matters. "connect timed out" matches timeout before the connection check, and
    // "HTTP 404" only reaches the server branch because it contains none of the earlier words.
    return when {
      lower.contains("timeout") || lower.contains("timed out") ->
        "таймаут. Откройте бота @acmetunnel_bot → «Обновить приложение»"
      lower.contains("connection") || lower.contains("connect") || lower.contains("reset") || lower.contains("unreachable") ->
        "ошибка связи. Откройте бота @acmetunnel_bot → «Обновить приложение»"
      lower.contains("checksum") ->
        "файл повреждён при загрузке"
      lower.contains("incomplete") || lower.contains("too small") ->
        "загрузка оборвалась"
      lower.contains("http") -> "ошибка сервера"
      exception.message != null -> exception.message!!
      else -> "неизвестная ошибка"
    }
  }

  private fun showInstallNotification(
    context: android.content.Context,
    apkFile: File,
    versionLabel: String
  ) {
    val manager = getNotificationManager(context)
    val authority = context.packageName + ".ApkUpdateFileProvider"
    // FileProvider.getUriForFile throws IllegalArgumentException when no provider with this
    // authority covers the file's directory.
    val apkUri: Uri = FileProvider.getUriForFile(context, authority, apkFile)

    val installIntent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(apkUri, "application/vnd.android.package-archive")
      // The read grant lets the installer open the content URI. The clipData carries that same URI
      // so the grant is attached to it.
      addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_GRANT_READ_URI_PERMISSION
      )
      clipData = ClipData.newUri(context.contentResolver, "Acme update", apkUri)
    }
    // FLAG_IMMUTABLE is mandatory when targeting API 31 and above. FLAG_UPDATE_CURRENT swaps in
    // this intent if a pending intent with request code 0 already exists.
    val pendingIntent = PendingIntent.getActivity(
      context,
      0,
      installIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .setContentTitle("Acme Tunnel")
      .setContentText("$versionLabel скачана — нажмите для установки")
      .setAutoCancel(true)
      .setContentIntent(pendingIntent)
      .build()

    notifySafely(manager, NOTIFICATION_ID, notification)
  }

  private fun downloadWithFallbacks(
    context: com.facebook.react.bridge.ReactApplicationContext,
    primaryUrl: String,
    fileName: String,
    expectedSize: Long,
    expectedSha256: String,
    fallbackUrls: List<String>
  ) : File {
    // The primary URL stays first. Fallbacks are trimmed, blanks are dropped, and distinct keeps
    // the first occurrence. For example, primary " a " with fallbacks ["a", "", " b"] gives [a,
    // b].
    val urls = buildList {
      add(primaryUrl.trim())
      addAll(fallbackUrls.map(String::trim).filter(String::isNotEmpty))
    }.distinct()

    var lastError: Exception? = null
    for ((index, url) in urls.withIndex()) {
      for (attempt in 1..MAX_ATTEMPTS) {
        try {
          return downloadFile(
            context = context,
            apkUrl = url,
            fileName = fileName,
            expectedSize = expectedSize,
            expectedSha256 = expectedSha256,
            attempt = attempt,
            mirrorLabel = if (urls.size > 1) "источник ${index + 1}/${urls.size}" else null
          )
        } catch (error: Exception) {
          lastError = error
          Log.w(TAG, "APK download url#$index attempt $attempt/$MAX_ATTEMPTS failed: $url", error)
          showProgressNotification(
            context,
            if (attempt < MAX_ATTEMPTS || index < urls.lastIndex) {
              "Сбой связи, переключаем источник…"
            } else {
              "Не удалось скачать обновление"
            }
          )
          // A 1.2 s pause separates attempts on the same URL. No pause is taken before moving on
          // to the next URL.
          if (attempt < MAX_ATTEMPTS) {
            try {
              Thread.sleep(1_200L)
            } catch (_: InterruptedException) {
              Thread.currentThread().interrupt()
              throw error
            }
          }
        }
      }
    }
    // urls always contains the primary URL, so lastError is set whenever the loops finish without
    // returning.
    throw lastError ?: IllegalStateException("Download failed")
  }

  private fun downloadFile(
    context: com.facebook.react.bridge.ReactApplicationContext,
    apkUrl: String,
    fileName: String,
    expectedSize: Long,
    expectedSha256: String,
    attempt: Int,
    mirrorLabel: String?
  ) : File {
    val targetFile = getApkFile(context, fileName)
    // The partial file keeps the same name on every attempt and URL, which is what allows resuming
    // across sources.
    val partialFile = File(targetFile.parentFile, "${targetFile.name}.part")
    val sourcePrefix = if (mirrorLabel != null) "$mirrorLabel · " else ""
    // The version is taken from the file name and needs at least one dot. "app-v2.4.1.apk" yields
    // "2.4.1", but "app-v2.apk" yields nothing.
    val versionMatch = Regex("""(?i)v(\d+(?:\.\d+)+)""").find(fileName)
    val versionTag = versionMatch?.groupValues?.getOrNull(1)
    val versionLabel = if (versionTag != null) "Acme Tunnel $versionTag" else "новая версия Acme Tunnel"
    // The length of the existing partial file becomes the resume offset sent in the Range header.
    var downloadedBytes = if (partialFile.exists()) partialFile.length() else 0L

    val initialLabel = when {
      // Megabytes are whole integers, so 3,500,000 bytes is shown as 3.
      downloadedBytes > 0L -> "${sourcePrefix}Продолжается загрузка ${versionLabel}… ${downloadedBytes / (1024 * 1024)} МБ"
      attempt > 1 -> "${sourcePrefix}Повторная загрузка ${versionLabel} (${attempt}/$MAX_ATTEMPTS)…"
      else -> "${sourcePrefix}Скачивается ${versionLabel}…"
    }
    showProgressNotification(context, initialLabel)

    val connection = HttpFetcher.openConnection(apkUrl).apply {
      connectTimeout = 15_000
      readTimeout = 60_000
      requestMethod = "GET"
      instanceFollowRedirects = true
      setRequestProperty("Connection", "close")
      // Asking for identity encoding keeps the counted bytes, expectedSize and Range offsets all
      // in raw file bytes.
      setRequestProperty("Accept-Encoding", "identity")
      if (downloadedBytes > 0L) {
        setRequestProperty("Range", "bytes=$downloadedBytes-")
      }
    }

    try {
      connection.connect()
      val responseCode = connection.responseCode
      if (responseCode !in 200..299) {
        throw IllegalStateException("HTTP $responseCode")
      }

      // A server that ignores Range answers 200 with the full body. That answer resets the count
      // and deletes the old bytes so the body is not appended after them.
      val append = downloadedBytes > 0L && responseCode == HTTP_RANGE_PARTIAL
      if (!append) {
        downloadedBytes = 0L
        if (partialFile.exists()) {
          partialFile.delete()
        }
      }

      var lastProgressAt = 0L
      connection.inputStream.use { input ->
        FileOutputStream(partialFile, append).use { output ->
          val buffer = ByteArray(64 * 1024)
          while (true) {
            val count = input.read(buffer)
            if (count == -1) break
            output.write(buffer, 0, count)
            downloadedBytes += count

            val now = System.currentTimeMillis()
            // Updates are throttled to about one every 1.5 s. Because lastProgressAt starts at 0,
            // the first chunk always triggers an update.
            if (now - lastProgressAt > 1_500) {
              lastProgressAt = now
              val mb = downloadedBytes / (1024 * 1024)
              val totalMb = if (expectedSize > 0) expectedSize / (1024 * 1024) else 0L
              val progressText = if (totalMb > 0) {
                "${sourcePrefix}Скачивается ${versionLabel}… $mb / $totalMb МБ"
              } else {
                "${sourcePrefix}Скачивается ${versionLabel}… $mb МБ"
              }
              showProgressNotification(context, progressText)
            }
          }
        }
      }

      // The size must match exactly when expectedSize is known; otherwise only the minimum
      // applies. A failure here keeps the .part file for the next attempt.
      if (downloadedBytes < MIN_APK_BYTES || (expectedSize > 0 && downloadedBytes != expectedSize)) {
        throw IllegalStateException("Incomplete APK download ($downloadedBytes / $expectedSize)")
      }

      // The expected hash is trimmed and lowercased to match computeSha256's lowercase hex output.
      // An empty value skips verification entirely.
      val normalizedSha = expectedSha256.trim().lowercase()
      if (normalizedSha.isNotEmpty()) {
        val actualSha = computeSha256(partialFile)
        if (actualSha != normalizedSha) {
          // A checksum mismatch deletes the partial file, so the next attempt starts from zero
          // instead of resuming corrupt bytes.
          partialFile.delete()
          throw IllegalStateException("APK checksum mismatch")
        }
      }

      if (targetFile.exists()) {
        targetFile.delete()
      }
      // renameTo can fail, for example across file systems. Copying and then deleting gives the
      // same end state.
      if (!partialFile.renameTo(targetFile)) {
        partialFile.copyTo(targetFile, overwrite = true)
        partialFile.delete()
      }
      showInstallNotification(context, targetFile, versionLabel)
      return targetFile
    } finally {
      // Running this in finally closes the connection on success and on every exception, including
      // the HTTP and size checks.
      connection.disconnect()
    }
  }

  private fun computeSha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
      while (true) {
        val read = input.read(buffer)
        // Any read of zero or fewer bytes ends hashing.
        if (read <= 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
    return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
  }

  fun downloadAndNotify(
    context: com.facebook.react.bridge.ReactApplicationContext,
    apkUrl: String,
    fileName: String,
    expectedSize: Long,
    expectedSha256: String,
    fallbackUrls: List<String>
  ) {
    // A plain thread lets the caller return at once. Only Exceptions are caught, and the failure
    // notice appears after every URL and attempt has been used up.
    Thread {
      try {
        downloadWithFallbacks(
          context = context,
          primaryUrl = apkUrl,
          fileName = fileName,
          expectedSize = expectedSize,
          expectedSha256 = expectedSha256,
          fallbackUrls = fallbackUrls
        )
      } catch (error: Exception) {
        Log.e(TAG, "APK download failed", error)
        showFailureNotification(context, errorMessage(error))
      }
    }.start()
  }
}
