package hydraulic.shell

import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.withProgress
import hydraulic.shell.impl.whichImpl
import java.io.StringReader
import java.net.URI
import java.net.http.HttpClient
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory
import org.apache.sshd.client.session.ClientSession
import org.tinylog.Level
import org.w3c.dom.Document
import org.xml.sax.InputSource

class Shell
    private constructor(initialWorkingDirectory: Path, private val sshClient: ClientSession?)
    : AutoCloseable, ProgressReport.Trackable
{

    private var loggingLevel     = Level.TRACE

    private var autoCreateDirectoriesOnChange: Boolean = false

    // Kept absolute and normalized so every later path resolves against one canonical directory.
    private var dir              = initialWorkingDirectory.toAbsolutePath().normalize()

    private var symLinkFollowing = SymlinkFollowing.NONFOLLOWING

    private var progressTracker: ProgressReport.Tracker = ProgressReport.Tracker.of(dev.progress4j.utils.WaitForItAll)

    private val ENV: MutableMap<String, String> = mutableMapOf<String, String>().also()
    {
        it.put("HOME", System.getProperty("user.home"))
        // USER is added only when the property exists.
        System.getProperty("user.name")?.let()
        { name ->
            it.put("USER", name)
        }
    }

    private var runOptions: RunOptions = RunOptions()

    private var copyOptions: CopyOptions = CopyOptions()

    private var diffOptions: DiffOptions = DiffOptions()

    private var extractOptions: ExtractOptions = ExtractOptions()

    private var findOptions: FindOptions = FindOptions()

    private var tarOptions: TarOptions = TarOptions()

    private var wgetOptions: WgetOptions = WgetOptions()

    private var lastHttpClient: HttpClient? = null

    inner class ExtractOptions
    {
        var remapSpec:      RemapSpec? = null
        var skipSingleRoot: Boolean    = false

        internal fun duplicate(): ExtractOptions = ExtractOptions().apply()
        {
            // The remap spec is shared by reference, not copied.
            this.remapSpec = this@ExtractOptions.remapSpec
            this.skipSingleRoot = this@ExtractOptions.skipSingleRoot
        }
    }

    enum class HardLinkDiskUsageMode
    {
        INCLUDED, IGNORED, ONCE
    }

    fun interface TreeAnnotator
    {
        fun annotate(path: Path): String?

        infix fun or(other: TreeAnnotator): TreeAnnotator =
                TreeAnnotator { this.annotate(it) ?: other.annotate(it) }
    }

    private val toDelete = arrayListOf<Path>()

    // The use block closes the subshell even when the block throws, so paths it queued for
    // deletion are still removed.
    inline fun  <T> subshell(block: Shell.() -> T): T = subshell().use { block(it) }

    fun subshell(): Shell
    {
        // The subshell starts in this shell's directory and over the same SSH session, if any;
        // changing its directory does not move this shell.
        return Shell(dir, sshClient).also()
        {
            it.loggingLevel = this.loggingLevel
            it.autoCreateDirectoriesOnChange = this.autoCreateDirectoriesOnChange
            it.symLinkFollowing = this.symLinkFollowing
            // The tracker is shared by reference, not copied.
            it.progressTracker = this.progressTracker
            // Option objects are duplicated so a subshell's changes never leak back to this shell.
            it.runOptions   = this.runOptions.duplicate()
            it.copyOptions  = this.copyOptions.duplicate()
            it.diffOptions  = this.diffOptions.duplicate()
            it.extractOptions = this.extractOptions.duplicate()
            it.findOptions  = this.findOptions.duplicate()
            it.tarOptions   = this.tarOptions.duplicate()
            it.wgetOptions  = this.wgetOptions.duplicate()

            // Both shells keep using the same HttpClient instance.
            it.lastHttpClient = this.lastHttpClient

            // Clearing first makes the child's environment an exact copy of the parent's, so a
            // variable the parent removed, such as HOME, stays absent.
            it.ENV.clear()
            it.ENV.putAll(this.ENV)
        }
    }

    //----------------------------------------------------------------------------------------------------------------------
    // Get things

    /**
     * Find the location(s) of the specified command.
     *
     * @param cmd Name/path of command.
     */
    fun which(cmd: String): List<Path> = whichImpl(cmd)

    //----------------------------------------------------------------------------------------------------------------------
    // Get stuff as XML

    fun Shell.xml(pathOrURLOrXML: String): Document =
        runCatching { URI(pathOrURLOrXML) }.getOrNull()?.let { xml(it) } ?:
        runCatching { path(pathOrURLOrXML) }.getOrNull()?.takeIf { exists(it) }?.let { xml(it) } ?:
        safeDocumentBuilder().parse(InputSource(StringReader(pathOrURLOrXML)))

    // use closes the file stream even when parsing fails.
    fun xml(path: Path): Document =
        Files.newInputStream(path).buffered().use { safeDocumentBuilder().parse(it) }

    fun Shell.xml(url: URI): Document = url.GET().body().withProgress(progressTracker).use { safeDocumentBuilder().parse(it) }

    /**
     * Dumbly get XPATH as string from document
     */
    fun Document.xpath(xpath: String): String =
        XPathFactory.newInstance().newXPath().compile(xpath).evaluate(this, XPathConstants.STRING) as String

    override fun close()
    {
        // Only paths registered on this shell are deleted; a subshell's list starts empty.
        toDelete.forEach { rm(it) }
    }

}

// Builds a parser that neither resolves external entities nor loads external DTDs.
private fun safeDocumentBuilder(): DocumentBuilder =
    DocumentBuilderFactory.newDefaultInstance().apply()
    {
        setFeature("http://xml.org/sax/features/external-general-entities", false)
        setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    }.newDocumentBuilder()
