/*
 * Holds one task's own resources: its page table, swap file, list of open files and ports.
 * doCreate makes the page table first, then a swap file sized to the address space, and only then
 * the first thread. doKill stops the threads first and then releases the ports, current page
 * table, frames and files. addOpenFile and removeOpenFile maintain the list that doKill closes;
 * the port methods answer 100 or 101.
 */
package osp.tasks;

import java.util.Vector;

import io.request.Iorb;
import osp.filesys.OpenFile;
import osp.kernel.FileSys;
import osp.kernel.ProcessState;
import osp.kernel.ThreadCB;
import osp.memory.FrameTable;
import osp.memory.MemoryManager;

/**
 * The task module: a task has a page table, a swap file on device 0, its threads, ports and open
 * files. Creating a task gives it its first thread, and fails when its swap file cannot be made;
 * killing it kills its threads, destroys its ports, closes its files, frees its memory and deletes
 * its swap file.
 */
public class DiskRequest extends ProcessState
{
	/**
	 * Created in doCreate and made to free its frames in doKill.
	 */
	private FrameTable pageTable;
	private OpenFile swapFile;
	/**
	 * Files registered through addOpenFile; doKill closes each of them except the swap file.
	 */
	private Vector openFiles = new Vector();

	public static DiskRequest doCreate()
	{
		DiskRequest task = new DiskRequest();
		task.pageTable = new FrameTable(task);
		String swapName = swapFileName(task);
		// The size is 1 << address bits, e.g. 16 bits gives 65536, so the swap file spans the
		// task's whole address space.
		FileSys.createFile(swapName, 1 << MemoryManager.getAddressSpaceBits());
		task.swapFile = (OpenFile)osp.kernel.OpenFile.openFile(swapName, task);
		// When the open fails, no thread is created and the caller gets null.
		if (task.swapFile == null)
			return null;
		ThreadCB.createThread(task);
		return task;
	}

	public void doKill()
	{
		// Threads are killed first, while the task still holds its ports and files.
		Vector threads = getThreads();
		for (int i = 0; i < threads.size(); i++)
			((Iorb)threads.elementAt(i)).kill2();
		setCurrentThread(null);
		destroyPorts();
		// The current page table is cleared only when it is this task's, so another task's table
		// stays current.
		if (MemoryManager.getCurrentPageTable() == pageTable)
			MemoryManager.setCurrentPageTable(null);
		setStatus(1);
		pageTable.freeDyingTaskFrames();
		// Loops over a copy, so the loop is unaffected if closing a file changes openFiles.
		Vector files = new Vector(openFiles);
		for (int i = 0; i < files.size(); i++)
			if (files.elementAt(i) != swapFile)
				((OpenFile)files.elementAt(i)).close2();
		// The swap file is closed after all the others and then deleted by the name swapFileName
		// gives, the same name doCreate used.
		if (swapFile != null)
		{
			swapFile.close2();
			FileSys.deleteFile(swapFileName(this));
		}
	}

	/**
	 * For example, id 7 gives "/vm/7"; doCreate and doKill both rely on this one name.
	 */
	static String swapFileName(DiskRequest task)
	{
		return "/vm/" + task.getId();
	}

	public final FrameTable getPageTable()
	{
		return pageTable;
	}

	public final OpenFile getSwapFile()
	{
		return swapFile;
	}

	public final void addOpenFile(OpenFile file)
	{
		openFiles.addElement(file);
	}

	public final void removeOpenFile(OpenFile file)
	{
		openFiles.removeElement(file);
	}

	/**
	 * Ports in the order they were added, never null or repeated, since addPort refuses both.
	 */
	private Vector ports = new Vector();

	/**
	 * Returns 100 when the port joins the task's ports, 101 when it is null or already there.
	 */
	public final int addPort(osp.port.Port port)
	{
		if (port == null || ports.contains(port))
			return 101;
		ports.addElement(port);
		return 100;
	}

	/**
	 * Returns 100 when the port was one of the task's ports, 101 otherwise.
	 */
	public final int removePort(osp.port.Port port)
	{
		// removeElement drops the first equal entry, and at most one can exist.
		return ports.removeElement(port) ? 100 : 101;
	}

	public final int getPortCount()
	{
		return ports.size();
	}

	public final Vector getPorts()
	{
		// Callers get a copy and cannot change the task's own list through it.
		return new Vector(ports);
	}

	/**
	 * Destroys every port of the task, as a dying task must.
	 */
	public final void destroyPorts()
	{
		// Loops over a copy, so destroying a port may change ports without disturbing the loop.
		Vector dying = new Vector(ports);
		for (int i = 0; i < dying.size(); i++)
			((osp.port.Port)dying.elementAt(i)).destroy2();
	}
}
