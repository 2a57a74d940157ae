/*
 * Converts between UNIX permission bits, as an int or octal string, and PosixFilePermission sets.
 * unixPermissions maps bit positions to permissions in both directions.
 */
@file:JvmName("UNIXModes")

package hydraulic.shell.impl

import java.nio.file.attribute.PosixFilePermission

// Index i corresponds to bit i of a UNIX permission mode.
val unixPermissions by lazy {
    listOf(
            PosixFilePermission.OTHERS_EXECUTE,
            PosixFilePermission.OTHERS_WRITE,
            PosixFilePermission.OTHERS_READ,
            PosixFilePermission.GROUP_EXECUTE,
            PosixFilePermission.GROUP_WRITE,
            PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_EXECUTE,
            PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.OWNER_READ,
    )
}

fun convertOctalPermissions(octal: String): Set<PosixFilePermission> = convertOctalPermissions(octal.toInt(8))
fun convertOctalPermissions(octal: Int): Set<PosixFilePermission> {
    val perms = hashSetOf<PosixFilePermission>()

    // Only the nine permission bits are read. E.g. octal 755 sets bits 0, 2, 3 and 5 to 8, giving
    // owner rwx, group r-x and others r-x.
    for(i in 0 .. 8) {
        if(octal shr i and 1 == 1) perms += unixPermissions[i]
    }

    return perms
}

/**
 * E.g. {OWNER_READ, OWNER_WRITE} gives 256 or 128 = 384, octal 600.
 */
val Set<PosixFilePermission>.mode get() = fold(0) { o, p -> o or 1.shl(unixPermissions.indexOf(p).also { check(it != -1) }) }
