/*
 * Keeps an in-memory file system in which each instance is only a normalized path into one static
 * map that all instances share, so two stores for the same path see the same entry. Listing, info,
 * reads, writes, mkdir and delete all look up or change that map. The root entry is present from
 * the start and delete never removes it. Writing and mkdir need the parent path to be an existing
 * directory, and written bytes reach the entry only when the output stream is closed.
 */
package com.talmetra.cemodel.fs;

import com.talmetra.cemodel.I18N;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileInfo;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * A file or folder of the in-memory file system {@link CEFileSystem}: the contents live in one map from path to entry.
 */
public class CEFileStore extends FileStore {
	/**
	 * One file or folder; data and lastModified are swapped out whole when an output stream
	 * closes, while directory is fixed at creation.
	 */
	private static final class Entry {
		final boolean directory;
		byte[]        data = new byte[0];
		long          lastModified = System.currentTimeMillis();

		Entry(final boolean directory) {
			this.directory = directory;
		}
	}

	/**
	 * Seeded with the root as a directory, so checkParent succeeds for top-level paths such as /a
	 * and mkdir's recursion up the parents ends at the root.
	 */
	private static final Map<IPath, Entry> ENTRIES = new ConcurrentHashMap<>(Map.of(Path.ROOT, new Entry(true)));

	private final IPath path;

	public CEFileStore(final IPath path) {
		// Normalizing makes "a/b/" and "/a/b" the same map key.
		this.path = path.makeAbsolute().removeTrailingSeparator();
	}

	@Override
	public String[] childNames(final int options, final IProgressMonitor monitor) {
		List<String> result = new ArrayList<>();
		// Scans every key in the map, so the cost grows with the whole file system. For /a, the
		// key /a/b matches (2 = 1 + 1 segments) but /a/b/c does not.
		for (IPath p : ENTRIES.keySet()) {
			if (p.segmentCount() == path.segmentCount() + 1 && path.isPrefixOf(p)) {
				result.add(p.lastSegment());
			}
		}
		return result.toArray(new String[result.size()]);
	}

	@Override
	public IFileInfo fetchInfo(final int options, final IProgressMonitor monitor) {
		FileInfo info = new FileInfo(getName());
		Entry entry = ENTRIES.get(path);
		if (entry != null) {
			info.setExists(true);
			info.setDirectory(entry.directory);
			info.setLength(entry.data.length);
			info.setLastModified(entry.lastModified);
		}
		return info;
	}

	@Override
	public IFileStore getChild(final String name) {
		return new CEFileStore(path.append(name));
	}

	@Override
	public String getName() {
		return path.isRoot() ? "" : path.lastSegment();
	}

	@Override
	public IFileStore getParent() {
		return path.isRoot() ? null : new CEFileStore(path.removeLastSegments(1));
	}

	@Override
	public InputStream openInputStream(final int options, final IProgressMonitor monitor) throws CoreException {
		Entry entry = ENTRIES.get(path);
		if (entry == null) {
			CEFileSystem.error(I18N.FILE_NOT_FOUND_path.value(path));
		}
		if (entry.directory) {
			CEFileSystem.error(I18N.CANNOT_OPEN_STREAM_ON_DIRECTORY_path.value(path));
		}
		return new ByteArrayInputStream(entry.data);
	}

	@Override
	public OutputStream openOutputStream(final int options, final IProgressMonitor monitor) throws CoreException {
		checkParent();
		Entry existing = ENTRIES.get(path);
		if (existing != null && existing.directory) {
			CEFileSystem.error(I18N.CANNOT_OPEN_STREAM_ON_DIRECTORY_path.value(path));
		}
		// Reuses the existing entry, so open input streams keep the old array while this one is
		// replaced on close; a new entry is registered at once, so the file exists with length 0
		// while the stream is open.
		final Entry entry = existing != null ? existing : new Entry(false);
		ENTRIES.putIfAbsent(path, entry);
		return new ByteArrayOutputStream() {
			@Override
			public void close() throws IOException {
				byte[] written = toByteArray();
				// With APPEND, the bytes are joined to the entry's data as it is at close time;
				// for 3 bytes stored and 2 written, joined has length 5 and the new bytes start at
				// offset 3.
				if ((options & EFS.APPEND) != 0) {
					byte[] joined = Arrays.copyOf(entry.data, entry.data.length + written.length);
					System.arraycopy(written, 0, joined, entry.data.length, written.length);
					written = joined;
				}
				entry.data = written;
				entry.lastModified = System.currentTimeMillis();
			}
		};
	}

	@Override
	public IFileStore mkdir(final int options, final IProgressMonitor monitor) throws CoreException {
		Entry entry = ENTRIES.get(path);
		if (entry != null && !entry.directory) {
			CEFileSystem.error(I18N.A_FILE_EXISTS_WITH_THIS_NAME_path.value(path));
		}
		if (entry == null) {
			// Unless SHALLOW is set, missing ancestors are made first, from the top down.
			if ((options & EFS.SHALLOW) == 0 && !path.isRoot()) {
				getParent().mkdir(options, monitor);
			}
			checkParent();
			ENTRIES.putIfAbsent(path, new Entry(true));
		}
		return this;
	}

	@Override
	public void delete(final int options, final IProgressMonitor monitor) {
		// isPrefixOf matches the path itself and every descendant; the root key is kept, so
		// deleting the root empties everything else.
		ENTRIES.keySet().removeIf(p -> !p.isRoot() && path.isPrefixOf(p));
	}

	@Override
	public URI toURI() {
		return CEFileSystem.toURI(path);
	}

	private void checkParent() throws CoreException {
		IPath parentPath = path.removeLastSegments(1);
		Entry parent = ENTRIES.get(parentPath);
		if (parent == null) {
			CEFileSystem.error(I18N.PARENT_DOES_NOT_EXIST_parentPath.value(parentPath));
		}
		if (!parent.directory) {
			CEFileSystem.error(I18N.PARENT_IS_A_FILE_path.value(parentPath));
		}
	}
}
