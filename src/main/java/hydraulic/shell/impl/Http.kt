package hydraulic.shell.impl

import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.ProgressGenerators
import hydraulic.shell.Shell
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration
import kotlin.io.path.isDirectory

/**
 * Sends a GET, or a POST when there is a [body] (a String, a ByteArray or a Path), with the headers,
 * user agent, cookies and timeout of [options]. The HTTP client is kept in the shell for the
 * next request until an option that it was built with changes.
 */
fun <T> doHTTPRequest(shell: Shell, url: URI, options: Shell.WgetOptions, bodyHandler: HttpResponse.BodyHandler<T>, body: Any? = null): HttpResponse<T> {
    val client = shell.lastHttpClient ?: HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(options.connectTimeoutSeconds.toLong()))
        .cookieHandler(options.cookieHandler)
        .build()
        .also { shell.lastHttpClient = it }
    val request = HttpRequest.newBuilder(url).header("User-Agent", options.userAgent)
        .timeout(Duration.ofSeconds(options.connectTimeoutSeconds.toLong()))
    options.headers.forEach { (name, value) -> request.header(name, value) }
    when (body) {
        null -> request.GET()
        is String -> request.POST(HttpRequest.BodyPublishers.ofString(body))
        is ByteArray -> request.POST(HttpRequest.BodyPublishers.ofByteArray(body))
        is Path -> request.POST(HttpRequest.BodyPublishers.ofFile(shell.path(body)))
        else -> throw IllegalArgumentException("A POST body must be a String, a ByteArray or a Path, was: ${body.javaClass.name}")
    }
    return client.send(request.build(), bodyHandler)
}

/**
 * Downloads [url] to [to], or into it under the URL's last name when [to] is a directory, and
 * returns the file written. A failed request is tried again up to [Shell.WgetOptions.maxRetries]
 * times, after a wait.
 */
fun wgetImpl(shell: Shell, url: URI, to: Path, options: Shell.WgetOptions): Path {
    val target = if (to.isDirectory()) to.resolve(url.path.substringAfterLast('/').ifEmpty { "index.html" }) else to
    shell.log("wget {} {}", url, target)
    var attempt = 0
    while (true) {
        val response = try {
            doHTTPRequest(shell, url, options, HttpResponse.BodyHandlers.ofInputStream())
        } catch (e: IOException) {
            if (attempt++ >= options.maxRetries) throw e
            WaitingForRetryProgress(1, null).doWait(shell.progressTracker)
            continue
        }
        val ok = response.statusCode() in 200..299
        if (!ok && attempt++ < options.maxRetries) {
            response.body().close()
            WaitingForRetryProgress(1, response.statusCode()).doWait(shell.progressTracker)
            continue
        }
        if (ok || options.saveErrors) save(shell, response, target, options)
        else response.body().close()
        if (!ok) throw Shell.HttpException(response.statusCode(), url)
        return target
    }
}

private fun save(shell: Shell, response: HttpResponse<InputStream>, target: Path, options: Shell.WgetOptions) {
    val length = response.headers().firstValueAsLong("Content-Length").orElse(-1)
    val parent = Files.createDirectories(target.toAbsolutePath().parent)
    val free = Files.getFileStore(parent).usableSpace
    if (length.coerceAtLeast(0) + options.diskSpacePaddingBytes > free) {
        response.body().close()
        throw IOException("Not enough disk space to download $length bytes to $target, $free bytes are free")
    }
    val report = ProgressReport.create("Downloading ${target.fileName}", length, 0, ProgressReport.Units.BYTES)
    ProgressGenerators.withProgress(response.body(), shell.progressTracker, report).use {
        Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING)
    }
}
