/*
 * Exposes simulation settings and counters to the UI by name, so that the UI can read and write
 * them as plain boolean, int and String values. Each getter and setter compares the name against a
 * fixed set of keys and reads or writes a static field or accessor in the memory, file-system,
 * port, resource, process, thread or device classes. The instance adds two fields: diskIndex
 * chooses which disk row the Disk? keys touch, and pageAddressSelector holds a 0..4 index for the
 * page offset size. Reading #PageAddressBitsSel updates that selector from the memory manager, so
 * reading it before PageAddressBits keeps the two consistent. Unknown names are reported on
 * standard error instead of raising an exception.
 */
package osp.ui;

import io.device.DeviceQueue;
import osp.hardware.DeviceConfig;
import osp.engine.VariableProvider;
import osp.sim.SimulationException;
import osp.utilities.SimulationParameters;
import osp.kernel.Device;
import osp.kernel.FileSys;
import osp.kernel.FrameTable;
import osp.kernel.MemoryManager;
import osp.kernel.OpenFile;
import osp.kernel.PortParameters;
import osp.kernel.ProcessState;
import osp.kernel.ResourceParameters;
import osp.kernel.ThreadCB;

/**
 Class that provides low level methods for hooking state variables to the UI
 system.
 */
public class InterfaceVariables extends VariableProvider {

  /**
   * Row of Device.geometry that every Disk? key reads or writes. It is static, so all instances
   * share it, and it must lie inside the geometry table or the array access throws
   * ArrayIndexOutOfBoundsException.
   */
  public static int diskIndex = 0;
  /**
   * Index 0..4 that stands for 8..12 page-offset bits. Both the #PageAddressBitsSel getter and
   * setter write it, and the PageAddressBits getter reads it.
   */
  public int pageAddressSelector = 0;

  /**
   * Resets the shared disk index, so a new instance always starts on the first geometry row, even
   * if an earlier instance moved it.
   */
  InterfaceVariables() {
    diskIndex = 0;
  }

  /**
   * Checks the boolean keys one at a time and returns the first match. A null name throws
   * NullPointerException from equals.
   */
  public boolean getBoolean(String name) {

    if (name.equals("SimulationOutputFlag"))
      return SimulationParameters.simulationOutputFlag;
    if (name.equals("ModuleOutputFlag"))
      return SimulationParameters.moduleOutputFlag;
    if (name.equals("DbgOutputFlag"))
      return SimulationParameters.dbgOutputFlag;
    if (name.equals("UseLocalAccessPattern"))
      return MemoryManager.useLocalAccessPattern;

    // Every known key returns above, so control gets here only for an unrecognised name, which
    // yields false after the report.
    reportUnknownVariable(name);
    return false;
  }

  /**
   * Works as a lookup chain: each key is tested in turn, and the first match returns the live
   * static value. Some keys are derived rather than stored; see PageAddressBits,
   * #PageAddressBitsSel and CurrentTime.
   */
  public int getInt(String name) {

    if (name.equals("NumberOfSnapshots"))
      return SimulationParameters.numberOfSnapshots;
    if (name.equals("SimulationLength"))
      return SimulationParameters.simulationLength;
    if (name.equals("AverageTicksBetweenEvents"))
      return SimulationParameters.averageTicksBetweenEvents;

    if (name.equals("CountMemoryRead"))
      return MemoryManager.readCount;
    if (name.equals("CountMemoryWrite"))
      return MemoryManager.writeCount;
    if (name.equals("MemoryReadPercentage"))
      return MemoryManager.memReadPercentage;
    if (name.equals("MemoryWritePercentage"))
      return MemoryManager.memWritePercentage;
    if (name.equals("MemoryEventPercentage"))
      return MemoryManager.memEventPercentage;
    if (name.equals("FramesOfPhysicalMemory"))
      return MemoryManager.getFrameCount();
    if (name.equals("#VirtualAddressBits"))
      return MemoryManager.getAddressSpaceBits();
    if (name.equals("PageAddressBits")) {
      // selector 0..4 stands for 8..12 offset bits
      int offsetBits = 9;
      // A selector outside 0..4 matches no case and keeps the default of 9 offset bits.
      switch (pageAddressSelector) {
      case 0:
        offsetBits = 8;
        break;
      case 1:
        offsetBits = 9;
        break;
      case 2:
        offsetBits = 10;
        break;
      case 3:
        offsetBits = 11;
        break;
      case 4:
        offsetBits = 12;
        break;
      }
      // Page-number bits are the address-space bits minus the offset bits. With 16 address bits
      // and selector 2, the offset is 10 bits, so this returns 6.
      return MemoryManager.getAddressSpaceBits() - offsetBits;
    }
    // This getter has a side effect. It recomputes the selector from the memory manager's current
    // page bits and stores it, which changes what a later PageAddressBits read returns.
    if (name.equals("#PageAddressBitsSel")) {
      // The difference gives the offset bits. With 16 address bits and 6 page bits, the offset is
      // 10, which sets the selector to 2. A difference outside 8..12 leaves the previous selector
      // in place.
      switch (MemoryManager.getAddressSpaceBits() - MemoryManager.pageAddressBits) {
      case 8:
        pageAddressSelector = 0;
        break;
      case 9:
        pageAddressSelector = 1;
        break;
      case 10:
        pageAddressSelector = 2;
        break;
      case 11:
        pageAddressSelector = 3;
        break;
      case 12:
        pageAddressSelector = 4;
        break;
      }
      // Returns the selector after the update, or the unchanged earlier value when no case
      // matched.
      return pageAddressSelector;
    }
    if (name.equals("CountDirList"))
      return FileSys.dirListCount;
    if (name.equals("CountDirCreate"))
      return FileSys.createdDirCount;
    if (name.equals("CountFileCreate"))
      return FileSys.createdFileCount;
    if (name.equals("CountFileOpen"))
      return OpenFile.openedCount;
    if (name.equals("CountFileClose"))
      return OpenFile.closedCount;
    if (name.equals("CountFileLink"))
      return FileSys.linkCount;
    if (name.equals("CountDirDelete"))
      return FileSys.deletedDirCount;
    if (name.equals("CountFileDelete"))
      return FileSys.deletedFileCount;
    if (name.equals("CountFileRead"))
      return OpenFile.diskReadCount;
    if (name.equals("CountFileWrite"))
      return OpenFile.diskWriteCount;
    if (name.equals("CountSwapIns"))
      return OpenFile.localReadCount;
    if (name.equals("CountSwapOuts"))
      return OpenFile.localWriteCount;
    if (name.equals("FileSysEventPercentage"))
      return FileSys.fileSysEventPercentage;
    if (name.equals("OpenFilePercentage"))
      return FileSys.openFilePercentage;
    if (name.equals("CloseFilePercentage"))
      return FileSys.closeFilePercentage;
    if (name.equals("CreateFilePercentage"))
      return FileSys.createFilePercentage;
    if (name.equals("DeleteFilePercentage"))
      return FileSys.deleteFilePercentage;
    if (name.equals("ReadFilePercentage"))
      return FileSys.readFilePercentage;
    if (name.equals("WriteFilePercentage"))
      return FileSys.writeFilePercentage;
    if (name.equals("LinkFilePercentage"))
      return FileSys.linkFilePercentage;
    if (name.equals("CreateDirPercentage"))
      return FileSys.createDirPercentage;
    if (name.equals("DeleteDirPercentage"))
      return FileSys.deleteDirPercentage;
    if (name.equals("ListDirPercentage"))
      return FileSys.listDirPercentage;
    if (name.equals("FilesEventPercentage"))
      return FileSys.filesEventPercentage;
    if (name.equals("DirsEventPercentage"))
      return FileSys.dirsEventPercentage;
    if (name.equals("PortEventPercentage"))
      return PortParameters.portEventPercentage;
    if (name.equals("PortCreatePercentage"))
      return PortParameters.portCreatePercentage;
    if (name.equals("PortDestroyPercentage"))
      return PortParameters.portDestroyPercentage;
    if (name.equals("PortSendPercentage"))
      return PortParameters.portSendPercentage;
    if (name.equals("PortReceivePercentage"))
      return PortParameters.portReceivePercentage;
    if (name.equals("MaxPortsPerTask"))
      return PortParameters.maxPortsPerTask;
    if (name.equals("MeanMessageLength"))
      return PortParameters.meanMessageLength;
    if (name.equals("PortBufferLength"))
      return PortParameters.portBufferLength;
    if (name.equals("PortCreateCount"))
      return PortParameters.portCreateCount;
    if (name.equals("PortDestroyCount"))
      return PortParameters.portDestroyCount;
    if (name.equals("PortSendCount"))
      return PortParameters.portSendCount;
    if (name.equals("PortReceiveCount"))
      return PortParameters.portReceiveCount;
    if (name.equals("ResourceAcquireCount"))
      return ResourceParameters.resourceAcquireCount;
    if (name.equals("ResourceReleaseCount"))
      return ResourceParameters.resourceReleaseCount;
    if (name.equals("MaxTasks"))
      return ProcessState.maxTasks;
    if (name.equals("CountTaskKill"))
      return ProcessState.taskKillCount;
    if (name.equals("CountTaskCreate"))
      return ProcessState.taskCreateCount;
    // The running average is cast to int before the UI sees it.
    if (name.equals("AverageNumberOfTasks"))
      return (int) ProcessState.averageTasks.getValue();
    // The task life expectancy is read from its distribution object and cast to int. Writing this
    // key goes through the derived computation in setInt, not a direct store.
    if (name.equals("#TaskLifeExpectancy"))
      return (int) ProcessState.taskLifeExpectancy.getExpectation();
    // This key is recognised but always reads as 0, and setInt has no branch for it.
    if (name.equals("#ServerTaskPercentage"))
      return 0;
    if (name.equals("CountThreadCreate"))
      return ThreadCB.createdCount;
    if (name.equals("CountThreadKill"))
      return ThreadCB.killedCount;
    if (name.equals("CurrentTime")) {
      // The clock is capped at the configured length, so the UI never shows a time past the end of
      // the run. For example, a queue time of 1200 with a length of 1000 returns 1000.
      return (int) Math.min(SimulationParameters.eventQueue.getTime(),
          SimulationParameters.simulationLength);
    }
    if (name.equals("NumberOfDevices"))
      return DeviceQueue.getDeviceCount();
    if (name.equals("ThreadLifeExpectancy"))
      return (int) ThreadCB.lifeExpectancy.getExpectation();
    if (name.equals("AverageNumberOfThreads"))
      return (int) ThreadCB.averageThreads.getValue();
    if (name.equals("MaxThreadsPerTask"))
      return ThreadCB.maxThreadsPerTask;
    // All five geometry keys read the row chosen by diskIndex, so callers set the index before
    // reading a particular disk.
    if (name.equals("Disk?NumberOfPlatters"))
      return Device.geometry[diskIndex][Device.PLATTERS_INDEX];
    if (name.equals("Disk?TracksPerPlatter"))
      return Device.geometry[diskIndex][Device.TRACKS_INDEX];
    if (name.equals("Disk?SectorsPerTrack"))
      return Device.geometry[diskIndex][Device.SECTORS_INDEX];
    if (name.equals("Disk?RevolutionsPerTick"))
      return Device.geometry[diskIndex][Device.REVOLUTIONS_INDEX];
    if (name.equals("Disk?SeekTimePerCylinder"))
      return Device.geometry[diskIndex][Device.SEEK_INDEX];
    // The sector size is a single constant shared by all disks, and setInt ignores writes to this
    // key.
    if (name.equals("Disk?BytesPerSector"))
      return Device.SECTOR_SIZE;
    if (name.equals("ResourceEventPercentage"))
      return ResourceParameters.resourceEventPercentage;
    if (name.equals("ResourceAcquirePercentage"))
      return ResourceParameters.resourceAcquirePercentage;
    if (name.equals("ResourceReleasePercentage"))
      return ResourceParameters.resourceReleasePercentage;
    if (name.equals("MaxResourceInstance"))
      return ResourceParameters.maxResourceInstance;
    if (name.equals("ResourceTableSize"))
      return FrameTable.getResourceCount();
    if (name.equals("DeadlockMethod"))
      return ResourceParameters.deadlockMethod;
    if (name.equals("DetectionInterval"))
      return ResourceParameters.detectionInterval;

    // Only a name that matched none of the keys above reaches here. It is reported and read as 0.
    reportUnknownVariable(name);
    return 0;
  }

  /**
   * LogFile is the only String key, and any other name returns null after the report.
   */
  public String getString(String name) {
    if (name.equals("LogFile")) {
      return SimulationParameters.logFile;
    }

    reportUnknownVariable(name);
    return null;
  }

  /**
   * Writes go to the same four static flags that getBoolean reads, so a value written here can be
   * read back straight away.
   */
  public void setBoolean(String name, boolean v) {
    if (name.equals("SimulationOutputFlag")) {
      SimulationParameters.simulationOutputFlag = v;
    } else if (name.equals("ModuleOutputFlag")) {
      SimulationParameters.moduleOutputFlag = v;
    } else if (name.equals("DbgOutputFlag")) {
      SimulationParameters.dbgOutputFlag = v;
    } else if (name.equals("UseLocalAccessPattern")) {
      MemoryManager.useLocalAccessPattern = v;
    } else {
      // Unknown names leave all state unchanged; the report is the only effect.
      reportUnknownVariable(name);
    }
  }

  /**
   * An unknown name prints a message directly instead of calling reportUnknownVariable, so the
   * text differs from the getter messages.
   */
  public void setString(String name, String value) {

    if (name.equals("LogFile")) {
      // Stores a new String built from the argument, not the argument reference itself.
      SimulationParameters.logFile = new String(value);
    } else {
      System.err.println("Could not set " + name + " in interface variables.");
    }

  }

  /**
   * Uses one if/else chain, so a name runs at most one branch. When a key appears twice in the
   * chain, the first occurrence is the one that runs.
   */
  public void setInt(String name, int value) throws SimulationException {

    if (name.equals("NumberOfSnapshots"))
      SimulationParameters.numberOfSnapshots = value;
    else if (name.equals("SimulationLength"))
      SimulationParameters.simulationLength = value;
    else if (name.equals("AverageTicksBetweenEvents"))
      SimulationParameters.averageTicksBetweenEvents = value;
    else if (name.equals("CurrentTime"))
      SimulationParameters.eventQueue.setTime(value);
    else if (name.equals("CountMemoryRead"))
      MemoryManager.readCount = value;
    else if (name.equals("CountMemoryWrite"))
      MemoryManager.writeCount = value;
    else if (name.equals("MemoryReadPercentage"))
      MemoryManager.memReadPercentage = value;
    else if (name.equals("MemoryWritePercentage"))
      MemoryManager.memWritePercentage = value;
    else if (name.equals("FramesOfPhysicalMemory"))
      MemoryManager.setFrameCount(value);
    else if (name.equals("MemoryEventPercentage"))
      MemoryManager.memEventPercentage = value;
    else if (name.equals("#VirtualAddressBits"))
      ; // do nothing
    else if (name.equals("PageAddressBits"))
      ; // do nothing
    else if (name.equals("#PageAddressBitsSel")) {
      // As in the getter, a value outside 0..4 falls back to 9 offset bits, but the raw value is
      // still kept as the selector.
      int offsetBits = 9;
      // The selector is stored before the switch, so a later PageAddressBits read uses the same
      // index that set the page bits here.
      this.pageAddressSelector = value;
      switch (value) {
      case 0:
        offsetBits = 8;
        break;
      case 1:
        offsetBits = 9;
        break;
      case 2:
        offsetBits = 10;
        break;
      case 3:
        offsetBits = 11;
        break;
      case 4:
        offsetBits = 12;
        break;
      }
      // Converts the offset size back to page bits. With 16 address bits and value 4, the offset
      // is 12, so the page bits become 4. This is the only key through which setInt changes the
      // page size, because PageAddressBits and #VirtualAddressBits writes do nothing.
      MemoryManager.pageAddressBits = MemoryManager.getAddressSpaceBits() - offsetBits;
    } else if (name.equals("CountDirList"))
      FileSys.dirListCount = value;
    else if (name.equals("CountDirCreate"))
      FileSys.createdDirCount = value;
    else if (name.equals("CountFileCreate"))
      FileSys.createdFileCount = value;
    else if (name.equals("CountFileOpen"))
      OpenFile.openedCount = value;
    else if (name.equals("CountFileClose"))
      OpenFile.closedCount = value;
    else if (name.equals("CountFileLink"))
      FileSys.linkCount = value;
    else if (name.equals("CountDirDelete"))
      FileSys.deletedDirCount = value;
    else if (name.equals("CountFileDelete"))
      FileSys.deletedFileCount = value;
    else if (name.equals("CountFileRead"))
      OpenFile.diskReadCount = value;
    else if (name.equals("CountFileWrite"))
      OpenFile.diskWriteCount = value;
    else if (name.equals("CountSwapIns"))
      OpenFile.localReadCount = value;
    else if (name.equals("CountSwapOuts"))
      OpenFile.localWriteCount = value;
    else if (name.equals("FileSysEventPercentage"))
      FileSys.fileSysEventPercentage = value;
    else if (name.equals("OpenFilePercentage"))
      FileSys.openFilePercentage = value;
    else if (name.equals("CloseFilePercentage"))
      FileSys.closeFilePercentage = value;
    else if (name.equals("CreateFilePercentage"))
      FileSys.createFilePercentage = value;
    else if (name.equals("DeleteFilePercentage"))
      FileSys.deleteFilePercentage = value;
    else if (name.equals("ReadFilePercentage"))
      FileSys.readFilePercentage = value;
    else if (name.equals("WriteFilePercentage"))
      FileSys.writeFilePercentage = value;
    else if (name.equals("LinkFilePercentage"))
      FileSys.linkFilePercentage = value;
    else if (name.equals("CreateDirPercentage"))
      FileSys.createDirPercentage = value;
    else if (name.equals("DeleteDirPercentage"))
      FileSys.deleteDirPercentage = value;
    else if (name.equals("ListDirPercentage"))
      FileSys.listDirPercentage = value;
    else if (name.equals("FilesEventPercentage"))
      FileSys.filesEventPercentage = value;
    else if (name.equals("DirsEventPercentage"))
      FileSys.dirsEventPercentage = value;
    else if (name.equals("CountTaskKill"))
      ProcessState.taskKillCount = value;
    else if (name.equals("CountTaskCreate"))
      ProcessState.taskCreateCount = value;
    else if (name.equals("MaxTasks"))
      ProcessState.maxTasks = value;
    else if (name.equals("AverageNumberOfTasks"))
      ProcessState.averageTasks.setValue(value);
    else if (name.equals("CountThreadCreate"))
      ThreadCB.createdCount = value;
    else if (name.equals("CountThreadKill"))
      ThreadCB.killedCount = value;
    else if (name.equals("ThreadLifeExpectancy"))
      ThreadCB.lifeExpectancy.setValue(value);
    else if (name.equals("AverageNumberOfThreads"))
      ThreadCB.averageThreads.setValue(value);
    else if (name.equals("MaxThreadsPerTask"))
      ThreadCB.maxThreadsPerTask = value;
    else if (name.equals("PortEventPercentage"))
      PortParameters.portEventPercentage = value;
    else if (name.equals("PortCreatePercentage"))
      PortParameters.portCreatePercentage = value;
    else if (name.equals("PortDestroyPercentage"))
      PortParameters.portDestroyPercentage = value;
    else if (name.equals("PortSendPercentage"))
      PortParameters.portSendPercentage = value;
    else if (name.equals("PortReceivePercentage"))
      PortParameters.portReceivePercentage = value;
    else if (name.equals("MaxPortsPerTask"))
      PortParameters.maxPortsPerTask = value;
    else if (name.equals("MeanMessageLength"))
      PortParameters.meanMessageLength = value;
    else if (name.equals("PortBufferLength"))
      PortParameters.portBufferLength = value;
    else if (name.equals("PortCreateCount"))
      PortParameters.portCreateCount = value;
    else if (name.equals("PortDestroyCount"))
      PortParameters.portDestroyCount = value;
    else if (name.equals("PortSendCount"))
      PortParameters.portSendCount = value;
    else if (name.equals("PortReceiveCount"))
      PortParameters.portReceiveCount = value;
    else if (name.equals("ResourceAcquireCount"))
      ResourceParameters.resourceAcquireCount = value;
    else if (name.equals("ResourceReleaseCount"))
      ResourceParameters.resourceReleaseCount = value;
    else if (name.equals("ResourceEventPercentage"))
      ResourceParameters.resourceEventPercentage = value;
    else if (name.equals("ResourceAcquirePercentage"))
      ResourceParameters.resourceAcquirePercentage = value;
    else if (name.equals("ResourceReleasePercentage"))
      ResourceParameters.resourceReleasePercentage = value;
    else if (name.equals("MaxResourceInstance"))
      ResourceParameters.maxResourceInstance = value;
    else if (name.equals("ResourceTableSize")) {
      // The resource count goes through a setter rather than a direct field store, so that class
      // controls how the change is applied.
      FrameTable.setResourceCount(value);
    } else if (name.equals("DetectionInterval")) {
      ResourceParameters.detectionInterval = value;
    } else if (name.equals("DeadlockMethod")) {
      // Any non-zero value becomes 1, so the stored method is always 0 or 1. For example, writing
      // 7 stores 1.
      if (value == 0) {
        ResourceParameters.deadlockMethod = 0;
      } else {
        ResourceParameters.deadlockMethod = 1;
      }
    } else if (name.equals("Disk?NumberOfPlatters")) {
      // Geometry writes change the row chosen by diskIndex in place, mirroring the getInt reads of
      // the same keys.
      Device.geometry[diskIndex][Device.PLATTERS_INDEX] = value;
    } else if (name.equals("Disk?TracksPerPlatter")) {
      Device.geometry[diskIndex][Device.TRACKS_INDEX] = value;
    } else if (name.equals("Disk?SectorsPerTrack")) {
      Device.geometry[diskIndex][Device.SECTORS_INDEX] = value;
    } else if (name.equals("Disk?RevolutionsPerTick")) {
      Device.geometry[diskIndex][Device.REVOLUTIONS_INDEX] = value;
    } else if (name.equals("Disk?SeekTimePerCylinder")) {
      Device.geometry[diskIndex][Device.SEEK_INDEX] = value;
    } else if (name.equals("Disk?BytesPerSector")) {
      // The sector size is a constant, so writes to this key are accepted and ignored without a
      // report.
      ; // do nothing
    } else if (name.equals("NumberOfDevices")) {
      // Changes the number of devices through Device. NumberOfDevices is read back through
      // DeviceQueue.getDeviceCount.
      Device.setDeviceCount(value);
    } else if (name.equals("Disk?NumberOfPlatters")) {
      Device.setDevice(diskIndex, new DeviceConfig(diskIndex, value,
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getTracksPerPlatter(),
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getSectorsPerTrack(),
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getRevolutionsPerTick(),
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getSeekTimePerCylinder(),
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getBytesPerSector()));
    } else if (name.equals("Disk?TracksPerPlatter")) {
      Device.setDevice(diskIndex, new DeviceConfig(diskIndex,
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getNumberOfPlatters(), value,
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getSectorsPerTrack(),
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getRevolutionsPerTick(),
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getSeekTimePerCylinder(),
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getBytesPerSector()));
    } else if (name.equals("Disk?SectorsPerTrack")) {
      Device.setDevice(diskIndex, new DeviceConfig(diskIndex,
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getNumberOfPlatters(),
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getTracksPerPlatter(), value,
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getRevolutionsPerTick(),
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getSeekTimePerCylinder(),
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getBytesPerSector()));
    } else if (name.equals("Disk?RevolutionsPerTick")) {
      Device.setDevice(diskIndex, new DeviceConfig(diskIndex,
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getNumberOfPlatters(),
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getTracksPerPlatter(),
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getSectorsPerTrack(),
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getRevolutionsPerTick(), value,
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getBytesPerSector()));
    } else if (name.equals("Disk?SeekTimePerCylinder")) {
      Device.setDevice(diskIndex, new DeviceConfig(diskIndex,
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getNumberOfPlatters(),
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getTracksPerPlatter(),
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getSectorsPerTrack(),
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getRevolutionsPerTick(),
          ((DeviceConfig) DeviceQueue.getDevice(diskIndex)).getSeekTimePerCylinder(), value));
    } else if (name.equals("#TaskLifeExpectancy")) {
      // The value argument is not used here. The life expectancy is derived from thread data: the
      // threads-per-task ratio is rounded up, multiplied by the thread life expectancy, and the
      // product is rounded up again. The result therefore depends on ThreadLifeExpectancy,
      // AverageNumberOfThreads and AverageNumberOfTasks being set first.
      ProcessState.taskLifeExpectancy.setValue((int) Math.ceil((float) ThreadCB.lifeExpectancy.getExpectation()
          * Math.ceil(ThreadCB.averageThreads.getValue() / ProcessState.averageTasks.getValue())));
    } else
      System.err.println("Trying to set unknown or non-configurable variable: `" + name + "'");
  }

  /**
   * Shared by the three getters and setBoolean to report a name they do not recognise. It only
   * prints to standard error, so callers still get a default value or no change.
   */
  public void reportUnknownVariable(String name) {
    System.err.println("Could not get " + name + " in interface variables.");
  }

}
