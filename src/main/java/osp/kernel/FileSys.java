/*
 * Each system call first works out its own expected result from DirEntry, MountTable and the
 * kernel Inode's free block count. It then calls the matching osp.filesys.Directory method, counts
 * that method's successes, and compares the two results through logResult. DirEntry is updated,
 * and the module's inode checked, only when both sides report success, so the two directories stay
 * in step through correct calls. A run is set up by loadConfig, then by init once the devices
 * exist, then by createEventDistributor. randomPath supplies names for file system events. A
 * result of 100 means success and 101 means failure.
 */
package osp.kernel;

import java.util.Enumeration;
import java.util.Vector;

import io.device.DeviceQueue;
import osp.events.CallbackDistributor;
import osp.events.PeriodicEvent;
import osp.sim.ParameterFileException;
import osp.utilities.Log;
import osp.utilities.SimulationObject;

/**
 * The checking layer of the file system: its counters and event percentages, the create, delete
 * and list system calls, and its own directory of DirEntry names, from which it computes what the
 * file system module (osp.filesys) must answer.
 */
public class FileSys extends SimulationObject
{
	private static final String SOURCE = "osp.IFLModules.FileSys";

	public static int dirListCount;
	public static int createdDirCount;
	public static int createdFileCount;
	public static int linkCount;
	public static int deletedDirCount;
	public static int deletedFileCount;

	public static int fileSysEventPercentage;
	public static int filesEventPercentage;
	public static int dirsEventPercentage;
	public static int openFilePercentage;
	public static int closeFilePercentage;
	public static int createFilePercentage;
	public static int deleteFilePercentage;
	public static int readFilePercentage;
	public static int writeFilePercentage;
	public static int linkFilePercentage;
	public static int createDirPercentage;
	public static int deleteDirPercentage;
	public static int listDirPercentage;

	/**
	 * While set, the names on the swap device (device 0) are kept for the tasks' swap files:
	 * createFile creates nothing there.
	 */
	public static boolean strictSwapNames = false;

	public static void loadConfig() throws ParameterFileException
	{
		fileSysEventPercentage = configReader.getInt("General", "FileSysEventPercentage", 0, 100);
		filesEventPercentage = configReader.getInt("FileSys", "FilesEventPercentage", 0, 100);
		dirsEventPercentage = configReader.getInt("FileSys", "DirsEventPercentage", 0, 100);
		openFilePercentage = configReader.getInt("FileSys", "OpenFilePercentage", 0, 100);
		closeFilePercentage = configReader.getInt("FileSys", "CloseFilePercentage", 0, 100);
		createFilePercentage = configReader.getInt("FileSys", "CreateFilePercentage", 0, 100);
		deleteFilePercentage = configReader.getInt("FileSys", "DeleteFilePercentage", 0, 100);
		readFilePercentage = configReader.getInt("FileSys", "ReadFilePercentage", 0, 100);
		writeFilePercentage = configReader.getInt("FileSys", "WriteFilePercentage", 0, 100);
		createDirPercentage = configReader.getInt("FileSys", "CreateDirPercentage", 0, 100);
		deleteDirPercentage = configReader.getInt("FileSys", "DeleteDirPercentage", 0, 100);
		listDirPercentage = configReader.getInt("FileSys", "ListDirPercentage", 0, 100);
		// There is no link operation, so the link percentage may be left out.
		try
		{
			linkFilePercentage = configReader.getInt("FileSys", "LinkFilePercentage", 0, 100);
		}
		catch (osp.sim.MissingParameterException e)
		{
			linkFilePercentage = 0;
		}
	}

	/**
	 * Sets the file system up for a new run, after the devices are created: the mount table, the
	 * inode and open-file tables of both layers, the counters, and the directories holding
	 * nothing but the mount points.
	 */
	public static void init()
	{
		// This runs before Directory.init and the DirEntry loop below, both of which read the
		// mount points.
		MountTable.sortMountPoints();
		Inode.initTables();
		OpenFile.resetStatistics();
		osp.filesys.Directory.init();
		dirListCount = 0;
		createdDirCount = 0;
		createdFileCount = 0;
		linkCount = 0;
		deletedDirCount = 0;
		deletedFileCount = 0;
		strictSwapNames = false;
		DirEntry.clear();
		// DirEntry starts with the same mount point directories that Directory.init puts in the
		// module's map, so both directories begin equal.
		for (int i = 0; i < DeviceQueue.getDeviceCount(); i++)
			if (MountTable.getMountPoint2(i) != null)
				DirEntry.add(MountTable.getMountPoint2(i), null);
	}

	/**
	 * Registers the file system events: FileSysEventPercentage sets how often one comes, which is
	 * a file event or a directory event by FilesEventPercentage and DirsEventPercentage, and then
	 * which operation by its own percentage.
	 */
	public static void createEventDistributor()
	{
		// A percentage of 0 registers nothing, which also keeps the interval below from dividing
		// by zero.
		if (fileSysEventPercentage == 0)
			return;
		// With averageTicksBetweenEvents 10 and a percentage of 25, a file system event comes
		// every 10 * 100 / 25 = 40 ticks.
		PeriodicEvent event = new PeriodicEvent(averageTicksBetweenEvents * 100 / fileSysEventPercentage);
		CallbackDistributor files = new CallbackDistributor();
		files.addCallback(openFilePercentage, new OpenFileEvent(), "Open File Event");
		files.addCallback(closeFilePercentage, new CloseFileEvent(), "Close File Event");
		files.addCallback(createFilePercentage, new CreateFileEvent(), "Create File Event");
		files.addCallback(deleteFilePercentage, new DeleteFileEvent(), "Delete File Event");
		files.addCallback(readFilePercentage, new ReadThreadStarter(), "Read File Event");
		files.addCallback(writeFilePercentage, new WriteEvent(), "Write File Event");
		CallbackDistributor dirs = new CallbackDistributor();
		dirs.addCallback(createDirPercentage, new CreateDirEvent(), "Create Directory Event");
		dirs.addCallback(deleteDirPercentage, new DeleteDirectoryEvent(), "Delete Directory Event");
		dirs.addCallback(listDirPercentage, new ListDirectoryEvent(), "List Directory Event");
		CallbackDistributor distributor = new CallbackDistributor();
		// The choice is made on two levels. With files 60 and dirs 40, and file weights that sum
		// to 100 of which create is 20, a create file event is 60% × 20% = 12% of file system
		// events.
		distributor.addCallback(filesEventPercentage, files, "File Event Distributor");
		distributor.addCallback(dirsEventPercentage, dirs, "Directory Event Distributor");
		event.addCallback(distributor, "File System Event Distributor");
		eventQueue.addEvent(event, "File System Event");
	}

	/*******************************************************************\
	                           Path names
	\*******************************************************************/

	/**
	 * An absolute path with single slashes; a trailing slash, which marks a directory, is kept.
	 */
	public static String normalizePath(String name)
	{
		// " a//b/ " becomes /a/b/: runs of slashes collapse, and a leading slash is added when it
		// is missing.
		String path = name.trim().replaceAll("/+", "/");
		return path.startsWith("/") ? path : "/" + path;
	}

	/**
	 * The normalized path as a directory, ending in a slash.
	 */
	public static String normalizeDirPath(String name)
	{
		String path = normalizePath(name);
		return path.endsWith("/") ? path : path + "/";
	}

	/**
	 * The normalized path without its trailing slash; the root stays "/".
	 */
	public static String trimTrailingSlash(String name)
	{
		String path = normalizePath(name);
		// /a/ gives /a, while the length test leaves the root / as it is.
		return (path.length() > 1 && path.endsWith("/")) ? path.substring(0, path.length() - 1) : path;
	}

	/**
	 * The directory holding the given path, or null for the root.
	 */
	static String parentOf(String name)
	{
		String path = trimTrailingSlash(name);
		if (path.equals("/"))
			return null;
		// /a/b/ and /a/b both give /a/, and /a gives /.
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/**
	 * Whether the file, or with a trailing slash the directory, is in FileSys's directory.
	 */
	public static boolean exists(String name)
	{
		return DirEntry.lookup(name) != null;
	}

	/**
	 * A path for a file system event. With the given probability it is an existing name (a file,
	 * or a directory ending in '/'), else a new name in an existing directory. Names on the swap
	 * device, which belong to the tasks' swap files, are never returned, except its mount point.
	 */
	public static String randomPath(double existingProbability)
	{
		// Device 0's mount point may come back as an existing name, but it is never put in dirs,
		// so no new name is made under it.
		String swapDir = MountTable.getMountPoint2(0);
		Vector names = new Vector();
		Vector dirs = new Vector();
		for (Enumeration e = DirEntry.all().elements(); e.hasMoreElements();)
		{
			DirEntry entry = (DirEntry)e.nextElement();
			String name = entry.getName();
			if (name.equals(swapDir))
				names.addElement(name);
			else if (!name.startsWith(swapDir))
			{
				names.addElement(name);
				if (entry.isDirectory())
					dirs.addElement(name);
			}
		}
		// With no names at all, the swap mount point is returned.
		if (names.isEmpty())
			return swapDir;
		// Without any directory outside the swap device no new name can be built, so an existing
		// name is chosen.
		if (dirs.isEmpty() || random.nextDouble() < existingProbability)
			return (String)names.elementAt(random.uniform(names.size(), 0));
		String dir = (String)dirs.elementAt(random.uniform(dirs.size(), 0));
		// A new name is one letter and one digit in the chosen directory: /u/ with draws 2 and 7
		// gives /u/c7. The name may already exist, and then create is expected to fail.
		return dir + (char)('a' + random.uniform(26, 0)) + random.uniform(10, 0);
	}

	/*******************************************************************\
	                           System calls
	\*******************************************************************/

	/**
	 * The number of blocks a file of the given size in bytes takes. A block holds one page, so a
	 * file as large as the address space, such as a swap file, has one block for every page.
	 */
	static int blocksFor(int size)
	{
		int blockSize = 1 << (MemoryManager.getAddressSpaceBits() - MemoryManager.getPageAddressBits());
		// Rounds up: with 256-byte blocks, 600 bytes need (600 + 255) / 256 = 3 blocks, 256 need
		// 1, and 0 or less need none.
		return (size <= 0) ? 0 : (size + blockSize - 1) / blockSize;
	}

	/**
	 * Creates a file of the given size in bytes, or a directory when the name ends in '/'. It must
	 * fail when the name, as a file or as a directory, exists already, when its directory does not
	 * exist, or when its device has too few free blocks for the file. Writes past its end add
	 * blocks later.
	 */
	public static void createFile(String name, int size)
	{
		String path = normalizePath(name);
		boolean isDir = path.endsWith("/");
		Log.debug(SOURCE, "System call create(`" + path + "'," + size + ")");
		int expected = 100;
		int deviceId = -1;
		String parent = parentOf(path);
		// Both /x and /x/ are checked, because a file and a directory may not share a name.
		if (exists(path) || exists(isDir ? trimTrailingSlash(path) : path + "/"))
		{
			expected = 101;
			Log.debug(SOURCE, "`" + path + "' exists already");
		}
		else if (parent == null || !exists(parent))
		{
			expected = 101;
			Log.debug(SOURCE, "Directory `" + parent + "' does not exist");
		}
		else
		{
			deviceId = MountTable.getDeviceId(path);
			if (deviceId == -1)
				expected = 101;
			else if (deviceId == 0 && strictSwapNames)
			{
				Log.debug(SOURCE, "`" + path + "' is on the swap device, whose names are kept for " +
						"swap files -- not created");
				// Returning here skips the module call, the counters and logResult.
				return;
			}
			else if (!isDir && blocksFor(size) > Inode.getFreeBlockCount(deviceId))
			{
				expected = 101;
				Log.debug(SOURCE, "`" + path + "' needs " + blocksFor(size) + " blocks; device " +
						deviceId + " has " + Inode.getFreeBlockCount(deviceId) + " free");
			}
		}

		// The module is called even when failure is expected, so its rejection of bad calls is
		// compared too.
		int result = osp.filesys.Directory.create(path, size);
		if (result == 100)
		{
			if (isDir)
				createdDirCount++;
			else
				createdFileCount++;
		}
		if (expected == 100 && result == 100)
		{
			osp.filesys.Inode inode = null;
			if (!isDir)
			{
				inode = osp.filesys.Directory.lookup(path);
				if (inode == null)
				{
					Log.error(SOURCE, "After do_create(`" + path + "'): the new file has no inode");
					return;
				}
				// The module's inode must be on the device the mount table gives and must hold
				// exactly blocksFor(size) blocks.
				if (inode.getDevice() != deviceId)
					Log.error(SOURCE, "After do_create(`" + path + "'): " + inode + " is on device " +
							inode.getDevice() + "; should be on device " + deviceId);
				if (inode.getBlockCount() != blocksFor(size))
					Log.error(SOURCE, "After do_create(`" + path + "'," + size + "): " + inode + " has " +
							inode.getBlockCount() + " blocks; should have " + blocksFor(size));
				((Inode)inode).ospLinkCount++;
			}
			// The name is recorded only after FileSys's own link count (ospLinkCount) has been
			// raised, so checkLinkCounts sees both changes.
			DirEntry.add(path, inode);
			if (inode != null)
				((Inode)inode).checkLinkCounts(path);
		}
		logResult("create(`" + path + "')", expected, result);
	}

	/**
	 * Deletes a file, or a directory when the name ends in '/'. It must fail when the name does
	 * not exist, or is a mount point, or is a directory that is not empty. A deleted file's inode
	 * must give its blocks back once it has neither links nor opens.
	 */
	public static void deleteFile(String name)
	{
		String path = normalizePath(name);
		boolean isDir = path.endsWith("/");
		Log.debug(SOURCE, "System call delete(`" + path + "')");
		// The entry is looked up before the module runs, because its inode is still needed after
		// the name is gone.
		DirEntry entry = DirEntry.lookup(path);
		int expected = 100;
		if (entry == null)
		{
			expected = 101;
			Log.debug(SOURCE, "`" + path + "' does not exist");
		}
		else if (isDir && MountTable.isMountPoint(path))
		{
			expected = 101;
			Log.debug(SOURCE, "`" + path + "' is a mount point");
		}
		else if (isDir && !DirEntry.list(path).isEmpty())
		{
			expected = 101;
			Log.debug(SOURCE, "Directory `" + path + "' is not empty");
		}

		int result = osp.filesys.Directory.delete(path);
		if (result == 100)
		{
			if (isDir)
				deletedDirCount++;
			else
				deletedFileCount++;
		}
		// DirEntry changes only when both sides report success.
		if (expected == 100 && result == 100)
		{
			DirEntry.remove(path);
			if (!isDir)
			{
				Inode inode = entry.getInode();
				inode.ospLinkCount--;
				inode.checkLinkCounts(path);
				// When FileSys's own counts show no links and no opens, the module's inode must
				// have given all its blocks back.
				if (inode.ospLinkCount + inode.ospOpenCount == 0 && inode.getBlockCount() != 0)
					Log.error(SOURCE, "After do_delete(`" + path + "'): " + inode +
							" has neither links nor opens, but still holds its blocks");
			}
		}
		logResult("delete(`" + path + "')", expected, result);
	}

	/**
	 * Lists a directory: the module must name exactly the files and directories in it.
	 */
	public static void listDirectory(String name)
	{
		// A file name is listed as the directory of the same name.
		String path = normalizeDirPath(name);
		Log.debug(SOURCE, "System call list(`" + path + "')");
		int expected = exists(path) ? 100 : 101;
		Vector listing = osp.filesys.Directory.list(path);
		int result = (listing == null) ? 101 : 100;
		if (result == 100)
			dirListCount++;
		if (expected == 100 && result == 100)
		{
			Vector names = new Vector();
			for (Enumeration e = DirEntry.list(path).elements(); e.hasMoreElements();)
				names.addElement(((DirEntry)e.nextElement()).getName());
			// Because names in a directory are unique, equal sizes and containsAll make the two
			// lists equal as sets, in any order: [/a/b, /a/c/] matches [/a/c/, /a/b].
			if (names.size() != listing.size() || !names.containsAll(listing))
				Log.error(SOURCE, "do_list(`" + path + "') lists " + listing + "; should list " + names);
			else
				Log.debug(SOURCE, "Directory `" + path + "': " + listing);
		}
		logResult("list(`" + path + "')", expected, result);
	}

	/**
	 * Compares the result the module gave for a system call with the expected one. A call cut
	 * short by the end of the run is not compared.
	 */
	public static void logResult(String call, int expected, int result)
	{
		if (result == expected)
			Log.debug(SOURCE, call.trim() + " returns " + returnCodeName(result));
		else if (isFinished())
			Log.debug(SOURCE, call.trim() + " returns " + returnCodeName(result) +
					" as the simulation is over");
		else
			Log.error(SOURCE, call.trim() + " returns " + returnCodeName(result) + " when " +
					returnCodeName(expected) + " is expected");
	}
}
