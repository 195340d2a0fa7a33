/*
 * Describes a disk's geometry and head position and derives its block count from them. Cylinder
 * arithmetic is done in blocks throughout. A block's size is 2 to the difference of
 * MemoryManager's address-space and page-address bit counts, the same size FileSys.blocksFor uses.
 */
package osp.hardware;

import io.device.DeviceQueue;
import osp.kernel.MemoryManager;
import osp.sim.SimulationException;

/**
 * A disk: its geometry, where its head is, and how long a seek takes. A block holds one page; a
 * track holds as many whole blocks as fit in its sectors, and a cylinder is the same track on
 * every platter, so block b lies on cylinder b / (platters * blocks per track).
 */
public class DeviceConfig extends DeviceQueue
{
	private int numberOfPlatters;
	private int tracksPerPlatter;
	private int sectorsPerTrack;
	private int bytesPerSector;
	private int revolutionsPerTick;
	private int seekTimePerCylinder;

	/**
	 * The first block of the cylinder under the head.
	 */
	private int headPosition = 0;

	public DeviceConfig(int deviceId, int numberOfPlatters, int tracksPerPlatter,
			int sectorsPerTrack, int bytesPerSector, int revolutionsPerTick,
			int seekTimePerCylinder) throws SimulationException
	{
		// The count comes from a static helper because Java allows no statements before super();
		// the geometry is checked there, so a bad value throws before the device exists.
		super(deviceId, blockCount(deviceId, numberOfPlatters, tracksPerPlatter, sectorsPerTrack,
				bytesPerSector, revolutionsPerTick, seekTimePerCylinder));
		this.numberOfPlatters = numberOfPlatters;
		this.tracksPerPlatter = tracksPerPlatter;
		this.sectorsPerTrack = sectorsPerTrack;
		this.bytesPerSector = bytesPerSector;
		this.revolutionsPerTick = revolutionsPerTick;
		this.seekTimePerCylinder = seekTimePerCylinder;
	}

	private static int blockCount(int deviceId, int platters, int tracks, int sectors,
			int bytesPerSector, int revolutions, int seekTime) throws SimulationException
	{
		if (platters < 1 || tracks < 1 || sectors < 1 || bytesPerSector < 1 || revolutions < 1
				|| seekTime < 1)
			throw new SimulationException("Disk " + deviceId + ": platters (" + platters
					+ "), tracks per platter (" + tracks + "), sectors per track (" + sectors
					+ "), bytes per sector (" + bytesPerSector + "), revolutions per tick ("
					+ revolutions + ") and seek time per cylinder (" + seekTime
					+ ") must all be at least 1");
		// 100 tracks, 2 platters and 4 blocks per track give 800 blocks.
		return tracks * platters * blocksPerTrack(sectors, bytesPerSector);
	}

	private static int blocksPerTrack(int sectors, int bytesPerSector)
	{
		int blockSize = (int)Math.pow(2,
				MemoryManager.getAddressSpaceBits() - MemoryManager.getPageAddressBits());
		// Integer division drops a partial block: 16 sectors of 512 bytes make 8192 bytes, or 4
		// blocks of 2048, while 3072 bytes hold only 1.
		return sectors * bytesPerSector / blockSize;
	}

	public final int getNumberOfPlatters()
	{
		return numberOfPlatters;
	}

	public final int getTracksPerPlatter()
	{
		return tracksPerPlatter;
	}

	public final int getSectorsPerTrack()
	{
		return sectorsPerTrack;
	}

	public final int getBytesPerSector()
	{
		return bytesPerSector;
	}

	public final int getRevolutionsPerTick()
	{
		return revolutionsPerTick;
	}

	public final int getSeekTimePerCylinder()
	{
		return seekTimePerCylinder;
	}

	/**
	 * The number of blocks in one cylinder.
	 */
	public final int cylinderSize()
	{
		return numberOfPlatters * blocksPerTrack(sectorsPerTrack, bytesPerSector);
	}

	public final int cylinderOf(int block)
	{
		// With 2 platters and 4 blocks per track a cylinder holds 8 blocks, so block 19 is on
		// cylinder 2.
		return block / cylinderSize();
	}

	public final int headPosition()
	{
		return headPosition;
	}

	/**
	 * Puts the head on the given cylinder.
	 */
	public final void moveHead(int cylinder)
	{
		// The head is kept as a block number, so cylinder 2 in that example is stored as 16.
		headPosition = cylinder * cylinderSize();
	}
}
