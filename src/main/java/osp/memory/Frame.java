/*
 * Frame of physical memory, built from its frame number by the kernel's frame table entry.
 */
package osp.memory;

import osp.kernel.FrameTableEntry;

/**
 * A frame of physical memory as the memory module uses it.
 */
public class Frame extends FrameTableEntry
{
	public Frame(int frameNumber)
	{
		super(frameNumber);
	}
}
