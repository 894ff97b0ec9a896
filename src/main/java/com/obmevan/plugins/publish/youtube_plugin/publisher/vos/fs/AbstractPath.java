/*
 * Implements java.nio.file.Path over a list of name strings plus an optional root, and leaves
 * getFileSystem to subclasses. The constructors split their input on the separator, drop empty
 * pieces and store an unmodifiable name list. Derived paths are rebuilt by passing names back
 * through getFileSystem().getPath, so the subclass filesystem decides the concrete type returned.
 * Equality, hashing and ordering all go through toString, which joins the names and puts the root
 * in front. relativize converts both paths to the default filesystem, lets it compute the result,
 * and copies that result back onto this path's filesystem.
 */
package com.obmevan.plugins.publish.youtube_plugin.publisher.vos.fs;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Default path implementation for custom filesystems.
 * <p>
 * To reduce coding requirements, this implementation assumes unix style paths.
 * If a different convention is used for referencing directories, all path
 * methods should be overridden.
 */
public abstract class AbstractPath implements Path {

    /**
     * Both helpers read the separator from getFileSystem() during field initialization, which runs
     * before the subclass constructor body, so the subclass must be able to answer getFileSystem()
     * at that point.
     */
    private final Splitter SPLITTER = Splitter.on(getFileSystem().getSeparator()).omitEmptyStrings();
    private final Joiner JOINER = Joiner.on(getFileSystem().getSeparator());
    /**
     * Holds either the separator, which marks an absolute path, or null for a relative one; no
     * other value is stored by these constructors.
     */
    protected final String _root;
    protected final List<String> _names;

    public AbstractPath(final String path) {
        // With separator "/", the path "/a//b/" splits to [a, b]. Empty pieces from leading,
        // doubled or trailing separators are dropped, so "/" alone gives an empty name list with a
        // root.
        final List<String> names = Lists.newArrayList(SPLITTER.splitToList(path));
        if (path.startsWith(getFileSystem().getSeparator())) {
            _root = getFileSystem().getSeparator();
        } else {
            _root = null;
        }
        _names = Collections.unmodifiableList(names);
    }

    /**
     * Each element may itself contain separators and is split further, so [/a/b, c] yields names
     * [a, b, c]. Only the first element decides whether there is a root, and nameList must be
     * non-empty or get(0) throws.
     */
    public AbstractPath(final List<String> nameList) {
        final List<String> names = Lists.newArrayList();
        for (final String name : nameList) {
            names.addAll(SPLITTER.splitToList(name));
        }
        if (nameList.get(0).startsWith(getFileSystem().getSeparator())) {
            _root = getFileSystem().getSeparator();
        } else {
            _root = null;
        }
        // A single empty string would otherwise split to no names. Keeping [""] makes it a
        // relative path with one empty name, which sets it apart from a root-less path with zero
        // names.
        if (nameList.equals(Arrays.asList(""))) {
            _names = ImmutableList.of("");
        } else {
            _names = Collections.unmodifiableList(names);
        }
    }

    /**
     * Absolute paths have roots, that's about it. Again, this shouldn't be used
     * in non-unix implemenations.
     */
    @Override
    public boolean isAbsolute() {
        return _root != null;
    }

    /**
     * Absolute paths have roots, that's about it. This assumes a Unix style
     * path convention. If this is not the case, you should be overriding this
     * method.
     */
    @Override
    public Path getRoot() {
        return _root != null ? getFileSystem().getPath(_root) : null;
    }

    @Override
    public Path getFileName() {
        // Returns the last name as a one-name relative path. A bare root has no names, so it
        // yields null.
        return _names.isEmpty() ? null : getFileSystem().getPath(_names.get(_names.size() - 1));
    }

    @Override
    public Path getParent() {
        // empty paths, single relative names and the root itself have no parent
        if (_names.isEmpty() || (_names.size() == 1 && _root == null) | equals(getRoot())) {
            return null;
        } else {
            // An absolute parent is rebuilt from the root plus all but the last name, because
            // subpath always gives relative paths. For example /a/b/c gives /a/b, /a gives /, and
            // a/b/c goes through subpath to a/b.
            return _root != null ? getFileSystem().getPath(_root, _names.subList(0, _names.size() - 1).toArray(new String[0])) : subpath(0, _names.size() - 1);
        }
    }

    @Override
    public int getNameCount() {
        return _names.size();
    }

    @Override
    public Path getName(final int index) {
        return getFileSystem().getPath(_names.get(index));
    }

    @Override
    public Path subpath(final int start, final int end) {
        // start must be a valid name index and end no more than the count. With names [a, b, c],
        // subpath(1, 3) is b/c, and the result is relative even when this path is absolute.
        if (start < 0 || start >= getNameCount() || end > getNameCount()) {
            throw new IllegalArgumentException();
        }
        // The first name is passed as getPath's first argument and the rest as its varargs tail.
        return getFileSystem().getPath(_names.get(start), _names.subList(start + 1, end).toArray(new String[0]));
    }

    @Override
    public boolean startsWith(final Path path) {
        try {
            // Paths from another filesystem never match. Roots must also agree, so a relative
            // prefix never starts an absolute path.
            if (!Objects.equal(getFileSystem(), path.getFileSystem())) {
                return false;
            }
            if (!Objects.equal(getRoot(), path.getRoot())) {
                return false;
            }
            // This compares leading names. If the argument has more names than this path, subpath
            // throws, and the catch turns that into false. A root alone starts every path with
            // that root.
            return path.isAbsolute() && path.getNameCount() == 0 || subpath(0, path.getNameCount()).equals(path.subpath(0, path.getNameCount()));
        } catch (final IllegalArgumentException exception) {
            return false;
        }
    }

    @Override
    public boolean startsWith(final String string) {
        // The string is first turned into a Path on this path's own filesystem, so the filesystem
        // check in startsWith(Path) passes.
        return startsWith(getFileSystem().getPath(string));
    }

    @Override
    public boolean endsWith(final Path path) {
        try {
            if (!Objects.equal(getFileSystem(), path.getFileSystem())) {
                return false;
            }
            // If the argument has more names than this path, the start index goes negative and
            // subpath throws, which becomes false. An absolute argument must be this whole path.
            return path.isAbsolute() ? equals(path) : subpath(getNameCount() - path.getNameCount(), getNameCount()).equals(path);
        } catch (final IllegalArgumentException exception) {
            return false;
        }
    }

    @Override
    public boolean endsWith(final String string) {
        return endsWith(getFileSystem().getPath(string));
    }

    @Override
    public Path normalize() {
        return this; // no normalization is performed
    }

    @Override
    public Path resolve(final Path path) {
        // An absolute argument replaces this path outright.
        if (path.isAbsolute()) {
            return path;
        }
        final List<String> names = Lists.newArrayList();
        // The root goes first so getPath receives it as its first argument. For example, /a
        // resolving b/c calls getPath with "/" followed by a, b and c.
        if (_root != null) {
            names.add(_root);
        }
        names.addAll(_names);
        names.addAll(ImmutableList.copyOf(path.iterator()).stream().map(name -> name.toString()).collect(Collectors.toList()));
        // names must be non-empty here; get(0) throws IndexOutOfBoundsException if neither path
        // contributes a root or a name.
        return getFileSystem().getPath(names.get(0), names.subList(1, names.size()).toArray(new String[0]));
    }

    @Override
    public Path resolve(final String string) {
        return resolve(getFileSystem().getPath(string));
    }

    @Override
    public Path resolveSibling(final Path path) {
        // Without a parent the argument is returned unchanged, so the sibling of a single relative
        // name is just the argument.
        final Path parent = getParent();
        if (parent == null) {
            return path;
        }
        return parent.resolve(path);
    }

    @Override
    public Path resolveSibling(final String string) {
        return resolveSibling(getFileSystem().getPath(string));
    }

    @Override
    public Path relativize(final Path path) {
        // Both paths are copied onto the default filesystem, which does the relative computation,
        // and the result is copied back. For example, /a/b against /a/c/d gives ../c/d.
        return copyPath(copyPathOnFileSystem(this, FileSystems.getDefault()).relativize(copyPathOnFileSystem(path, FileSystems.getDefault())));
    }

    @Override
    public URI toUri() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Path toAbsolutePath() {
        // Only paths that are already absolute are supported; a relative one throws.
        if (isAbsolute()) {
            return this;
        } else {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    @Override
    public Path toRealPath(final LinkOption... options) throws IOException {
        return this; // our implementation assumes a real path.
    }

    @Override
    public File toFile() {
        // The string form is handed to java.io.File unchanged, so File reads it by the platform's
        // own separator rules.
        return new File(toString());
    }

    @Override
    public WatchKey register(final WatchService watcher, final WatchEvent.Kind<?>[] kinds, final WatchEvent.Modifier... modifiers) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public WatchKey register(final WatchService watcher, final WatchEvent.Kind<?>... kinds) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Iterator<Path> iterator() {
        // Each name becomes its own one-name Path. The root is left out, so /a/b iterates a and
        // then b.
        return _names.stream().map(name -> getFileSystem().getPath(name)).iterator();
    }

    @Override
    public int compareTo(final Path path) {
        // Ordering is plain comparison of the toString forms, and it does not check the other
        // path's filesystem.
        return toString().compareTo(path.toString());
    }

    @Override
    public String toString() {
        // Names are joined with the separator and the root is then put in front. Root / with [a,
        // b] gives /a/b, a bare root gives /, and [""] gives the empty string.
        String string = JOINER.join(_names);
        if (string.startsWith(getFileSystem().getSeparator())) {
            string = string.substring(getFileSystem().getSeparator().length());
        }
        if (_root != null) {
            string = _root + string;
        }
        return string;
    }

    @Override
    public boolean equals(Object another) {
        // Two paths are equal when they share a filesystem and print the same text, so a path of
        // another Path class on the same filesystem can compare equal.
        if (another instanceof Path && Objects.equal(getFileSystem(), ((Path) another).getFileSystem())) {
            return toString().equals(another.toString());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same string form that equals compares.
        return toString().hashCode();
    }

    private Path copyPath(final Path source) {
        return copyPathOnFileSystem(source, getFileSystem());
    }

    /**
     * Rebuilds a path on fileSystem from strings, joining the root string and the first name into
     * one first part. Root / with names [a, b] gives getPath("/a", "b"), a bare root gives
     * getPath("/"), and an empty relative path gives getPath("").
     */
    private static Path copyPathOnFileSystem(final Path path, final FileSystem fileSystem) {
        final List<String> parts = namesAsStrings(path);
        String firstPart = "";
        if (path.getRoot() != null) {
            firstPart += path.getRoot().toString();
        }
        if (!parts.isEmpty()) {
            firstPart += parts.get(0);
        }
        String[] otherParts = new String[0];
        if (parts.size() > 1) {
            otherParts = parts.subList(1, parts.size()).toArray(otherParts);
        }
        return fileSystem.getPath(firstPart, otherParts);
    }

    private static List<String> namesAsStrings(final Path path) {
        // Copies the iterator into a list of name strings, which leaves out the root.
        return ImmutableList.copyOf(path.iterator()).stream().map(Path::toString).collect(Collectors.toList());
    }

}
