/*
 * Keeps FileSys's own record of names, apart from osp.filesys.Directory, in a sorted map keyed by
 * the path as FileSys.normalizePath writes it. Every method normalizes its argument the same way,
 * so differently written names reach the same entry.
 */
package osp.kernel;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * One name in FileSys's own directory, against which the file system module is checked: a file
 * with its inode, or a directory (a path ending in '/') without one.
 */
class DirEntry
{
	/**
	 * All names by normalized path, in path order, so that the names in one directory are
	 * adjacent.
	 */
	private static TreeMap entries = new TreeMap();

	private String name;
	private osp.filesys.Inode inode;

	private DirEntry(String name, osp.filesys.Inode inode)
	{
		this.name = name;
		this.inode = inode;
	}

	static void clear()
	{
		entries = new TreeMap();
	}

	static void add(String name, osp.filesys.Inode inode)
	{
		name = FileSys.normalizePath(name);
		// An existing entry for the same path is replaced.
		entries.put(name, new DirEntry(name, inode));
	}

	static void remove(String name)
	{
		entries.remove(FileSys.normalizePath(name));
	}

	static DirEntry lookup(String name)
	{
		return (DirEntry)entries.get(FileSys.normalizePath(name));
	}

	/**
	 * The entries whose parent is the given directory, in path order.
	 */
	static Vector list(String dir)
	{
		dir = FileSys.normalizeDirPath(dir);
		Vector children = new Vector();
		// The scan starts just after the directory, stops at the first name outside it, and keeps
		// only direct children: for /a/, /a/b is kept and /a/c/d is skipped.
		Iterator i = entries.tailMap(dir, false).values().iterator();
		while (i.hasNext())
		{
			DirEntry entry = (DirEntry)i.next();
			if (!entry.name.startsWith(dir))
				break;
			if (dir.equals(FileSys.parentOf(entry.name)))
				children.addElement(entry);
		}
		return children;
	}

	/**
	 * All entries, in path order.
	 */
	static Vector all()
	{
		// Returns a copy of the current values, so callers can iterate over it while entries
		// change.
		return new Vector(entries.values());
	}

	final String getName()
	{
		return name;
	}

	final osp.filesys.Inode getInode()
	{
		return inode;
	}

	final boolean isDirectory()
	{
		return name.endsWith("/");
	}

	@Override
	public String toString()
	{
		return "DirEntry(" + name + (inode == null ? "" : "," + inode) + ")";
	}
}
