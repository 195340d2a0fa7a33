/*
 * Exercises the file system through whole runs and direct calls. One check is that runs end
 * without faults and with every file counter above zero. Another is that files land on the device
 * of the deepest mount above their path, and a third is that a tiny disk refuses creates and
 * writes without raising a fault.
 */
package osp.filesys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import osp.SimulationRun;
import osp.kernel.Device;
import osp.kernel.FileSys;
import osp.kernel.PortParameters;
import osp.kernel.ResourceParameters;
import osp.utilities.SimulationParameters;

class FileSysTest
{
	/**
	 * Sets the port and resource event percentages to zero after load, overriding the values read
	 * from osp.params for these runs.
	 */
	private static void loadWithoutPortsAndResources() throws Exception
	{
		SimulationRun.load();
		PortParameters.portEventPercentage = 0;
		ResourceParameters.resourceEventPercentage = 0;
	}

	/**
	 * Clean means no error, warning or failed-check line, and exitStatus still at its initial 100.
	 */
	private static void assertCleanEnd(String log)
	{
		assertEquals("", SimulationRun.faults(log));
		assertEquals(100, SimulationParameters.exitStatus);
	}

	@Test
	void aFileSystemRunEndsCleanWithEveryCounterAboveZero() throws Exception
	{
		loadWithoutPortsAndResources();
		String log = SimulationRun.start(1);
		assertCleanEnd(log);
		assertTrue(FileSys.dirListCount > 0, "dirListCount");
		assertTrue(FileSys.createdDirCount > 0, "createdDirCount");
		assertTrue(FileSys.createdFileCount > 0, "createdFileCount");
		assertTrue(FileSys.deletedDirCount > 0, "deletedDirCount");
		assertTrue(FileSys.deletedFileCount > 0, "deletedFileCount");
		assertTrue(osp.kernel.OpenFile.openedCount > 0, "openedCount");
		assertTrue(osp.kernel.OpenFile.closedCount > 0, "closedCount");
		assertTrue(osp.kernel.OpenFile.diskReadCount > 0, "diskReadCount");
		assertTrue(osp.kernel.OpenFile.diskWriteCount > 0, "diskWriteCount");
	}

	@Test
	void theDeepestMountPointAboveAPathHoldsIt() throws Exception
	{
		SimulationRun.load();
		SimulationRun.prepare(2);
		// The assertions expect the longer mount prefix to win: /etc/go/x gives device 1, and
		// /etc/x, under only /etc, gives device 2.
		assertEquals(1, osp.kernel.MountTable.getDeviceId("/etc/go/x"));
		assertEquals(2, osp.kernel.MountTable.getDeviceId("/etc/x"));
		FileSys.createFile("/etc/go/f", 1);
		FileSys.createFile("/etc/f", 1);
		Inode deep = Directory.lookup("/etc/go/f");
		Inode shallow = Directory.lookup("/etc/f");
		assertNotNull(deep);
		assertNotNull(shallow);
		assertEquals(1, deep.getDevice());
		assertEquals(2, shallow.getDevice());
		assertEquals("", SimulationRun.faults(SimulationRun.log.toString()));
	}

	@Test
	void aFullDiskRefusesCreatesAndWritesThatNeedMoreBlocks() throws Exception
	{
		loadWithoutPortsAndResources();
		for (int device = 1; device <= 2; device++)
		{
			// One platter times one track times four sectors leaves each disk four sectors, small
			// enough for the run to fill both devices.
			Device.geometry[device][Device.PLATTERS_INDEX] = 1;
			Device.geometry[device][Device.TRACKS_INDEX] = 1;
			Device.geometry[device][Device.SECTORS_INDEX] = 4;
		}
		// The refusals must appear in the log while faults stays empty, so they are module debug
		// lines, which show only with this flag on.
		SimulationParameters.moduleOutputFlag = true;
		String log = SimulationRun.start(3);
		assertCleanEnd(log);
		assertTrue(log.contains("blocks; device 1 has 0 free"), "a create on a full disk");
		assertTrue(log.contains("exceeds the free space of 0 blocks"), "a write past a full disk");
	}
}
