/*
 * Renders a directory as a Unicode text tree. Paths from walkImpl become nodes linked to their
 * parents, and each node's children are sorted by name. Every node but the root can get an
 * annotation computed in parallel, and TextTree draws the result. walkImpl picks the traversal
 * from symLinkFollowing.
 */
package hydraulic.shell.impl

import hydraulic.shell.Shell
import hydraulic.utils.concurrency.safeParallelStream

import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.Path
import java.util.HashMap
import java.util.LinkedList
import java.util.stream.Stream

import kotlin.io.path.isSymbolicLink
import kotlin.io.path.relativeTo

import org.barfuin.texttree.api.DefaultNode
import org.barfuin.texttree.api.Node
import org.barfuin.texttree.api.TextTree
import org.barfuin.texttree.api.TreeOptions
import org.barfuin.texttree.api.style.TreeStyles

fun Shell.treeImpl(root: Path, annotator: Shell.TreeAnnotator?, ansiColors: Boolean): String {
    // A tree node that remembers the file it stands for.
    class TreeNode(val path: Path) : DefaultNode(path.fileName?.toString() ?: path.toString())

    val nodeMap = HashMap<Path, TreeNode>()
    nodeMap[root] = TreeNode(root).apply { text = "." }
    // The walk stream is drained and closed before nodes are built; getOrPut links parents
    // whichever of a path and its parent comes first.
    walkImpl(root).use { it.toList() }.forEach {
        if (it == root) return@forEach
        val node = nodeMap.getOrPut(it) { TreeNode(it) }
        val parent = nodeMap.getOrPut(it.parent) { TreeNode(it.parent) }
        parent.addChild(node)
    }
    val nodeStack = LinkedList<Node>()
    nodeStack.add(nodeMap[root]!!)
    // Visit order does not matter: each node's children are sorted on their own, and the unsorted
    // list pushed first still holds every child.
    while (nodeStack.isNotEmpty()) {
        val node = nodeStack.pop() as DefaultNode
        if (node.children.isEmpty()) continue
        nodeStack.addAll(node.children)
        node.setChildren(node.children.sortedBy { it.text })
    }
    if (annotator != null) nodeMap.values.safeParallelStream().forEach { if (it.path != root) it.annotation = annotator.annotate(it.path) }

    val options = TreeOptions().also {
        it.setStyle(TreeStyles.UNICODE_ROUNDED)
        if (ansiColors) it.setEnableDefaultColoring(true)
    }
    return TextTree.newInstance(options).render(nodeMap[root])
}

fun Shell.walkImpl(base: Path): Stream<Path> = when (symLinkFollowing) {
    Shell.SymlinkFollowing.NEVER_FOLLOW, Shell.SymlinkFollowing.FOLLOW_ARGUMENTS -> Files.walk(base)
    // Symlinks pointing outside base are walked at their target and mapped back under the link.
    Shell.SymlinkFollowing.FOLLOW_EXTERNAL -> Files.walk(base).flatMap { path ->
        if (!path.isSymbolicLink()) return@flatMap Stream.of(path)
        val (target, extern) = doesSymlinkPointOutsideRoot(path, base)
        if (extern) {
            // E.g. link base/lib to /opt/x: /opt/x/a becomes base/lib/a, and /opt/x itself maps to
            // base/lib; flatMap closes each inner walk once its paths are used.
            Files.walk(target).map { path / it.relativeTo(target) }
        } else Stream.of(path)
    }
    Shell.SymlinkFollowing.ALWAYS_FOLLOW -> Files.walk(base, FileVisitOption.FOLLOW_LINKS)
}
