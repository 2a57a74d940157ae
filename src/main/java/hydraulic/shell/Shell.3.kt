package hydraulic.shell

import dev.progress4j.api.ProgressReport
import hydraulic.shell.impl.cpImpl
import hydraulic.shell.impl.extractImpl
import hydraulic.utils.os.CurrentOperatingSystem
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.relativeTo

class Shell : AutoCloseable, ProgressReport.Trackable {

  /**
   * dir, extractOptions and copyOptions must be assigned before any method that reads them.
   * Reading one earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var dir: Path
  private lateinit var extractOptions: ExtractOptions
  private lateinit var copyOptions: CopyOptions

  /**
   * Options for extraction of archives
   */
  inner class ExtractOptions {
    var remapSpec: RemapSpec? = null
    var skipSingleRoot: Boolean = false

    /**
     * A copy lets callers change options per call without touching the shell's defaults. The
     * RemapSpec object is shared between the copy and the original, not duplicated.
     */
    internal fun duplicate() = this@ExtractOptions.run {
      ExtractOptions().also {
        it.remapSpec = remapSpec
        it.skipSingleRoot = skipSingleRoot
      }
    }
  }

  @JvmOverloads
  fun extract(
    file: Path,
    destinationDirectory: Path? = null,
    options: ExtractOptions = extractOptions
  ) {
    extractImpl(this, file, destinationDirectory, options)
  }

  @JvmOverloads
  fun extract(
    file: String,
    destinationDirectory: String? = null,
    options: ExtractOptions = extractOptions
  ) {
    // Both strings are converted with path(). A null destination stays null, and extractImpl then
    // chooses the destination itself.
    extract(
      file = path(file),
      destinationDirectory = destinationDirectory?.let { path(it) },
      options = options
    )
  }

  @JvmOverloads
  fun extract(
    file: Path,
    destinationDirectory: String,
    options: ExtractOptions = extractOptions
  ) {
    extract(
      file = path(file),
      destinationDirectory = path(destinationDirectory),
      options = options
    )
  }

  /** Unzip a file (just an alias for [extract]) */
  fun unzip(file: Path, destinationDirectory: Path? = null) {
    return extract(file, destinationDirectory)
  }

  /** Unzip a file (just an alias for [extract]) */
  fun unzip(file: String, destinationDirectory: Path) {
    return extract(path(file), destinationDirectory)
  }

  /** Unzip a file (just an alias for [extract]) */
  fun unzip(file: String, destinationDirectory: String? = null) {
    return extract(file, destinationDirectory)
  }

  /** Unzip a file (just an alias for [extract]) */
  fun unzip(file: Path, destinationDirectory: String) {
    return extract(file, destinationDirectory)
  }

  /**
   * Create a symbolic link between *`linkLocation`* and *`linkContent`*.
   *
   * Note that if creating a symbolic link that points to a non-existent target, this function will
   * throw an [UnsupportedOperationException] on Windows, as this is not reliable on Windows. This
   * is because an initially dangling symlink can change its "directory-ness" after the target is
   * written to, resulting in it pointing to a directory that it wasn't initially pointing to. This
   * is restricted in Windows for obvious reasons (because the symlink can get "reset" by the OS
   * whilst running), but Java just silently creates a symlink anyway, for some reason.
   *
   * @param linkContent the target of the symlink (ie, what it points to, both in file attribute and context)
   * @param linkLocation the location of the symlink (where it is)
   */
  fun symLink(linkContent: Path, linkLocation: Path) {
    // replace an existing non-directory at the link location
    if (Files.exists(linkLocation)) {
      // Only a non-directory is removed. If a directory is already at linkLocation, it stays, and
      // createSymbolicLink then fails because the location is taken.
      if (!Files.isDirectory(linkLocation))
        Files.delete(linkLocation)
    }
    log("ln -s $linkContent {}", linkLocation)

    // this may seem like a totally pointless check but this totally breaks windows
    linkLocation.parent.div(linkContent).let {
      // Only Windows rejects a target that does not exist yet. Other systems get the dangling link
      // as asked.
      if (!Files.exists(it) && CurrentOperatingSystem.isRunningOnWindows())
        throw UnsupportedOperationException(
          "Creating symbolic link to non-existent target. " +
              "This is not reliable on Windows, please see API docs of Shell.symLink for more detail.\n" +
              "$linkLocation -> $linkContent"
        )
    }

    Files.createSymbolicLink(linkLocation, linkContent)
  }

  /**
   * Create a symbolic link between *`linkLocation`* and *`linkContent`*.
   *
   * Note that if creating a symbolic link that points to a non-existent target, this function will
   * throw an [UnsupportedOperationException] on Windows, as this is not reliable on Windows. This
   * is because an initially dangling symlink can change its "directory-ness" after the target is
   * written to, resulting in it pointing to a directory that it wasn't initially pointing to. This
   * is restricted in Windows for obvious reasons (because the symlink can get "reset" by the OS
   * whilst running), but Java just silently creates a symlink anyway, for some reason.
   *
   * @param linkContent the target of the symlink (ie, what it points to, both in file attribute and context)
   * @param linkLocation the location of the symlink (where it is)
   */
  fun symLink(linkContent: String, linkLocation: String) {
    val linkLocationPath = path(linkLocation)
    // linkContent is parsed with linkLocation's file system rather than passed through path(), so
    // the target text is stored in the link exactly as given, and a relative target stays relative
    // to the link.
    val linkContentPath = linkLocationPath.fileSystem.getPath(linkContent)
    symLink(linkContentPath, linkLocationPath)
  }

  /**
   * Create a symbolic link between *`linkLocation`* and *`linkContent`*.
   *
   * Note that if creating a symbolic link that points to a non-existent target, this function will
   * throw an [UnsupportedOperationException] on Windows, as this is not reliable on Windows. This
   * is because an initially dangling symlink can change its "directory-ness" after the target is
   * written to, resulting in it pointing to a directory that it wasn't initially pointing to. This
   * is restricted in Windows for obvious reasons (because the symlink can get "reset" by the OS
   * whilst running), but Java just silently creates a symlink anyway, for some reason.
   *
   * @param linkContent the target of the symlink (ie, what it points to, both in file attribute and context)
   * @param linkLocation the location of the symlink (where it is)
   */
  fun symLink(linkContent: String, linkLocation: Path) {
    val linkLocationPath = linkLocation
    val linkContentPath = linkLocationPath.fileSystem.getPath(linkContent)
    symLink(linkContentPath, linkLocationPath)
  }

  /**
   * Create a symbolic link between *`linkLocation`* and *`linkContent`*.
   *
   * Note that if creating a symbolic link that points to a non-existent target, this function will
   * throw an [UnsupportedOperationException] on Windows, as this is not reliable on Windows. This
   * is because an initially dangling symlink can change its "directory-ness" after the target is
   * written to, resulting in it pointing to a directory that it wasn't initially pointing to. This
   * is restricted in Windows for obvious reasons (because the symlink can get "reset" by the OS
   * whilst running), but Java just silently creates a symlink anyway, for some reason.
   *
   * @param linkContent the target of the symlink (ie, what it points to, both in file attribute and context)
   * @param linkLocation the location of the symlink (where it is)
   */
  fun symLink(linkContent: Path, linkLocation: String) {
    symLink(linkContent, path(linkLocation))
  }

  /** Hard link a file, falling back to a copy (with a notice) if creating a hard link isn't possible */
  private fun hardLinkOrCopy(linkLocation: Path, linkTarget: Path) {
    // createLink fails if linkLocation exists, so the old entry is deleted first. If the link and
    // the copy both fail, that old entry is already gone.
    Files.deleteIfExists(linkLocation)
    try {
      Files.createLink(linkLocation, linkTarget)
    } catch (e: FileSystemException) {
      log("Could not hard link, falling back to copy: ${e.message}: $linkLocation -> $linkTarget")
      linkLocation.let {
        Files.copy(linkTarget, it)
      }
    }
  }

  private fun hardLinkImpl(source: Path, target: Path) {
    log("ln -R {} {}", source, target)

    // Files.exists follows links, so a dangling symlink as source fails here with
    // IllegalArgumentException.
    require(Files.exists(source))
    // Creating a missing target makes a directory source always take the tree branch below.
    if (Files.isDirectory(source) && Files.notExists(target)) {
      Files.createDirectories(target)
    }
    if (Files.isDirectory(source) && Files.isDirectory(target)) {
      // Each file creates its own parent directories below, so linking a file does not depend on
      // its directory entry having been handled first.
      parallelWalk(source) { path ->

        // files and symlinks are linked here; directories are recreated below
        if (path != source && !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
          // not a directory, or a symlink. Get the relative path and attach it to the target
          val linkPath = target / (path relativeTo source)
          // make link's parents
          linkPath.parent.createDirectories()

          // create the link
          if (Files.isSymbolicLink(path)) {
            // replace whatever is at the link location with a copy of the symlink
            Files.deleteIfExists(linkPath)
            try {
              // The link's raw target text is copied, so a relative symlink points relative to its
              // new location, not back into the source tree.
              linkPath.createSymbolicLinkPointingTo(Files.readSymbolicLink(path))
            } catch (e: FileSystemException) {
              // The failure is rethrown with a platform-specific hint, and that message replaces
              // the original one.
              throw if (CurrentOperatingSystem.isRunningOnWindows())
                FileSystemException(
                  linkPath.toString(), linkPath.toString(),
                  "Couldn't create symlink: make sure you enabled Windows developer mode from the Settings app, " +
                      "and aren't targeting an unusual filing system like a cross-VM mount."
                )
              else
                FileSystemException(
                  linkPath.toString(), linkPath.toString(),
                  "Couldn't create symlink: are you targeting an unusual filing system that doesn't support " +
                      "symlinks?"
                )
            }
          } else {
            // make link
            hardLinkOrCopy(linkPath, path)
          }
          // done with this entry
          return@parallelWalk
        }

        // must be a directory
        check(Files.isDirectory(path))

        // create the matching directory
        (target / (path relativeTo source)).createDirectories()
      }
    } else if (Files.isRegularFile(source) && (!Files.isDirectory(target) || Files.notExists(target))) {
      // target isn't a directory, so link directly to it
      hardLinkOrCopy(target, source)
    } else if (Files.isRegularFile(source) && Files.isDirectory(target)) {
      // target is a folder, so create a link with the same name as the source
      hardLinkOrCopy(target / source.fileName, source)
    } else {
      // Reached when a directory source meets an existing non-directory target, or when the source
      // is neither a regular file nor a directory.
      error("Bad combination of source/dest types: source ${if (Files.isDirectory(source)) "is a directory" else "is a file"}, target ${if (Files.isDirectory(target)) "is a directory" else "is a file"}")
    }

  }

  /**
   * Link all the files from the source directory into the destination directory directory, or link
   * a single file to a given filename.
   *
   * Performs a recursive hard link.
   *
   * Directories are duplicated; symbolic links are carried over; and file objects are hard linked.
   * In addition, if a single file is to be hard linked, and the destination is a presently existing
   * directory, the file with its ORIGINAL filename will be copied to that directory
   *
   * Hard linking 'to' the path of a symbolic link will correctly overwrite the existing symbolic
   * link with a link that points to the "source" of the link.
   *
   * @param source source location (for tree, must exist as a directory)
   * @param destination destination file or folder (for tree, it may exist but must be a directory if it does; if not then it's created)
   */
  fun hardLink(source: Path, destination: Path) {
    // Both arguments go through path() like the String overloads, so Path and String callers get
    // the same resolution.
    this.hardLinkImpl(path(source), path(destination))
  }

  /**
   * Link all the files from the source directory into the destination directory directory, or link
   * a single file to a given filename.
   *
   * Performs a recursive hard link.
   *
   * Directories are duplicated; symbolic links are carried over; and file objects are hard linked.
   * In addition, if a single file is to be hard linked, and the destination is a presently existing
   * directory, the file with its ORIGINAL filename will be copied to that directory
   *
   * Hard linking 'to' the path of a symbolic link will correctly overwrite the existing symbolic
   * link with a link that points to the "source" of the link.
   *
   * @param source source location (for tree, must exist as a directory)
   * @param destination destination file or folder (for tree, it may exist but must be a directory if it does; if not then it's created)
   */
  fun hardLink(source: String, destination: String) {
    this.hardLinkImpl(path(source), path(destination))
  }

  /**
   * Link all the files from the source directory into the destination directory directory, or link
   * a single file to a given filename.
   *
   * Performs a recursive hard link.
   *
   * Directories are duplicated; symbolic links are carried over; and file objects are hard linked.
   * In addition, if a single file is to be hard linked, and the destination is a presently existing
   * directory, the file with its ORIGINAL filename will be copied to that directory
   *
   * Hard linking 'to' the path of a symbolic link will correctly overwrite the existing symbolic
   * link with a link that points to the "source" of the link.
   *
   * @param source source location (for tree, must exist as a directory)
   * @param destination destination file or folder (for tree, it may exist but must be a directory if it does; if not then it's created)
   */
  fun hardLink(source: String, destination: Path) {
    this.hardLinkImpl(path(source), destination)
  }

  /**
   * Link all the files from the source directory into the destination directory directory, or link
   * a single file to a given filename.
   *
   * Performs a recursive hard link.
   *
   * Directories are duplicated; symbolic links are carried over; and file objects are hard linked.
   * In addition, if a single file is to be hard linked, and the destination is a presently existing
   * directory, the file with its ORIGINAL filename will be copied to that directory
   *
   * Hard linking 'to' the path of a symbolic link will correctly overwrite the existing symbolic
   * link with a link that points to the "source" of the link.
   *
   * @param source source location (for tree, must exist as a directory)
   * @param destination destination file or folder (for tree, it may exist but must be a directory if it does; if not then it's created)
   */
  fun hardLink(source: Path, destination: String) {
    this.hardLinkImpl(source = source, target = path(destination))
  }

  /**
   * Link all the files from the source directory into the current shell working directory, or link a single file to the current directory.
   *
   * Performs a recursive hard link.
   *
   * Directories are duplicated; symbolic links are carried over; and file objects are hard linked.
   * In addition, if a single file is to be hard linked, and the destination is a presently
   * existing directory, the file with its ORIGINAL filename will be copied to that directory.
   *
   * @param source source file or folder
   */
  fun hardLink(source: String) {
    // The shell's working directory is the destination. If it is an existing directory, a single
    // file is linked into it under its original name.
    this.hardLinkImpl(path(source), dir)
  }

  /**
   * Link all the files from the source directory into the current shell working directory, or link a single file to the current directory.
   *
   * Performs a recursive hard link.
   *
   * Directories are duplicated; symbolic links are carried over; and file objects are hard linked.
   * In addition, if a single file is to be hard linked, and the destination is a presently
   * existing directory, the file with its ORIGINAL filename will be copied to that directory.
   *
   * @param source source file or folder
   */
  fun hardLink(source: Path) {
    this.hardLinkImpl(source = path(source), target = dir)
  }

  /**
   * Move the file or directory from [from] to [to]. It is moved into [to] if [to]
   * is an extant directory, otherwise [to] is overwritten.
   *
   * This is the "pure Java" implementation in [mv0].
   */
  fun mv(from: Path, to: Path): Path = mv0(path(from), path(to))

  /**
   * `mv` algorithm:
   * if [to] is not an existing directory, a plain move replacing [to] is tried first.
   * Otherwise a single file is moved into [to], and a directory tree is merged into [to]
   * entry by entry, deleting the emptied source directories.
   */
  private fun mv0(from: Path, to: Path): Path {
    log("mv {} {}", from, to)

    // isDirectory follows links, so a symlink to a directory counts as a directory, and from is
    // merged into its target.
    val toMustBeDir = to.exists() && Files.isDirectory(to)
    if (!toMustBeDir) {
      // try a simple move, may fail if the target is a non-empty directory
      try {
        // REPLACE_EXISTING replaces a file or an empty directory at to. A non-empty directory
        // raises DirectoryNotEmptyException and falls through to the merge.
        return Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
      } catch (e: DirectoryNotEmptyException) {
        // fall through to a merge move
      }
    }

    // to must be a directory!
    check(Files.isDirectory(to))

    // a single file is moved into the directory
    if (Files.isRegularFile(from)) {
      // The file keeps its own name inside the directory and replaces any existing entry of that
      // name.
      return Files.move(
        /* source = */ from,
        /* target = */ to / from.fileName,
        /* ...options = */ StandardCopyOption.REPLACE_EXISTING
      )
    }

    // source is directory
    parallelWalk(from) { path ->
      val toPath = path relativeTo from
      // An empty relative path is from itself. The code relies on it being visited after all its
      // contents, when it should be empty.
      if (toPath.toString().isNotEmpty()) {
        val target = to / toPath
        // merge the file/directory into the destination path
        if (path.isDirectory() && !Files.isSymbolicLink(path)) {
          // if it's a directory, it must be an empty directory, because all non-empty ones would have been traversed
          // by this point (due to walk order). Thus we can delete all empty directories, or find an easy conflict.
          if (path.listDirectoryEntries().isNotEmpty()) {
            // A directory that still has entries here means it was reached before its contents.
            // The tree dump shows what was left.
            throw IllegalStateException(
              "Path not empty during merge move: $path:\n"
                  + tree(path)
            )
          } else {
            // remove empty directory (disregarding permissions, metadata etc.)
            Files.delete(path)
          }
        } else {
          // transfer the file/symlink into the to tree
          target.parent.createDirectories()
          // Files.move moves a symlink itself rather than what it points to, and it overwrites a
          // clashing entry in the destination.
          Files.move(path, target, StandardCopyOption.REPLACE_EXISTING)
        }
      } else {
        // get rid of the directory if it's empty
        try {
          Files.delete(path)
        } catch (e: DirectoryNotEmptyException) {
          throw IllegalStateException(
            "Directory not empty: $path\n"
                + tree(path),
            e
          )
        }
      }
    }

    // The merge paths return the destination directory, while the plain and single-file moves
    // return the moved item's new path.
    return to
  }

  /**
   * Move the file or directory from [from] to [to]. It is moved into [to] if [to]
   * is an extant directory, otherwise [to] is overwritten.
   *
   * This is the "pure Java" implementation in [mv0].
   */
  fun mv(from: String, to: String): Path = mv(path(from), path(to))

  /**
   * Move the file or directory from [from] to [to]. It is moved into [to] if [to]
   * is an extant directory, otherwise [to] is overwritten.
   *
   * This is the "pure Java" implementation in [mv0].
   */
  fun mv(from: Path, to: String): Path {
    return mv(from, path(to))
  }

  /**
   * Move the file or directory from [from] to [to]. It is moved into [to] if [to]
   * is an extant directory, otherwise [to] is overwritten.
   *
   * This is the "pure Java" implementation in [mv0].
   */
  fun mv(from: String, to: Path): Path {
    return mv(path(from), to)
  }

  fun cp(source: Path, dest: Path) {
    // copyOptions.remapSpec is read at call time, so the current copy options apply. Extract
    // options have no effect here.
    cpImpl(
      shell = this,
      source = path(source),
      dest = path(dest),
      prepareSpinnerTitle = "Preparing to copy file tree",
      copySpinnerTitle = "Copying %d file(s)",
      remapSpec = copyOptions.remapSpec,
      forceDirSemantics = false
    )
  }

  /**
   * A trailing separator marks the destination as a directory even if it does not exist yet, for
   * example "out/" or, on Windows, "out\". A Path cannot carry this hint, so the Path overload
   * always passes false.
   */
  fun cp(source: String, dest: String) {
    // a trailing separator means the destination is meant as a directory
    val forceDirSemantics = dest.endsWith('/') || dest.endsWith(dir.fileSystem.separator)
    cpImpl(
      shell = this,
      source = path(source),
      dest = path(dest),
      prepareSpinnerTitle = "Preparing to copy file tree",
      copySpinnerTitle = "Copying %d file(s)",
      remapSpec = copyOptions.remapSpec,
      forceDirSemantics = forceDirSemantics
    )
  }

}
