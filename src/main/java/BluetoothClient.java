/*
 * Finds a remote Bluetooth device that offers a named service and opens an L2CAP connection to it
 * as a BluetoothChannel client. run clears earlier results, gets the discovery agent and calls
 * connect, which calls findService. findService runs service searches on cached devices, then on
 * pre-known devices, then on devices found by a new inquiry. The discovery callbacks signal the
 * searching thread through wait and notifyAll on this object, and share pendingSearches, searchIds
 * and foundRecord with it. stop cancels the inquiry and any tracked searches, and closes an open
 * connection.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothClient
  extends BluetoothChannel
  implements DiscoveryListener
{
  private DiscoveryAgent agent;
  /**
   * Number of service searches that may be tracked and running at once; initAgent sets it to 1.
   */
  private int searchCount = 0;
  /**
   * Searches started but not yet completed; it is only changed while holding this object's lock.
   */
  private int pendingSearches = 0;
  /**
   * Transaction ids of running searches, with -1 marking a free slot, so that stop and
   * servicesDiscovered can cancel them.
   */
  private int[] searchIds = null;
  /**
   * First service record reported; once it is set, searchDevices starts no further searches.
   */
  private ServiceRecord foundRecord = null;
  /**
   * Devices kept by deviceDiscovered during an inquiry; run must create it before findService
   * reads it.
   */
  private Vector discoveredDevices = null;
  
  public BluetoothClient(ConnectionListener controller, String serviceName, int mtu)
  {
    super(controller, serviceName, mtu);
  }
  
  public void stop()
  {
    // Cancels the inquiry and each tracked search, then, if connected, closes the link and reports
    // event 1 to the host. A failure while closing is ignored, so the event is still sent.
    if (this.agent != null) {
      this.agent.cancelInquiry(this);
    }
    if (this.searchIds != null) {
      for (int i = 0; i < this.searchIds.length; i++) {
        if (this.searchIds[i] != -1) {
          this.agent.cancelServiceSearch(this.searchIds[i]);
        }
      }
    }
    if (this.connected)
    {
      if (this.connection != null) {
        try
        {
          this.connection.close();
        }
        catch (Exception e) {}
      }
      this.connected = false;
      this.host.onConnectionEvent(1);
    }
  }
  
  private void initAgent()
  {
    // Does its work only while agent is null. If the local device can't be reached, agent stays
    // null and the slot array is not built.
    if (this.agent == null)
    {
      try
      {
        this.agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
      }
      catch (BluetoothStateException e)
      {
        return;
      }
      this.searchCount = 1;
      this.searchIds = new int[this.searchCount];
      for (int i = 0; i < this.searchCount; i++) {
        this.searchIds[i] = -1;
      }
    }
  }
  
  private void trackSearch(int id)
  {
    // Puts the id in the first free slot; when every slot is taken, the id is not recorded and
    // can't be cancelled later.
    for (int idx = 0; idx < this.searchIds.length; idx++) {
      if (this.searchIds[idx] == -1)
      {
        this.searchIds[idx] = id;
        return;
      }
    }
  }
  
  private void untrackSearch(int id)
  {
    // Frees the slot that holds this id; an id that isn't found changes nothing.
    for (int idx = 0; idx < this.searchIds.length; idx++) {
      if (this.searchIds[idx] == id)
      {
        this.searchIds[idx] = -1;
        return;
      }
    }
  }
  
  private boolean searchDevices(RemoteDevice[] devices)
  {
    // Each search asks for records that match both UUIDs: a fixed short one and a 128-bit one
    // built from the service name string.
    UUID[] uuids = new UUID[2];
    uuids[0] = new UUID(256L);
    uuids[1] = new UUID(this.serviceName, false);
    for (int i = 0; i < devices.length; i++)
    {
      if (this.foundRecord != null) {
        return true;
      }
      try
      {
        trackSearch(this.agent.searchServices(null, uuids, devices[i], this));
      }
      catch (BluetoothStateException e)
      {
        // No search started, so no completion will come to wait for.
        continue;
      }
      // Once searchCount searches are pending, this thread waits for a completion before it starts
      // the next one. With searchCount at 1, devices are searched one after another.
      synchronized (this)
      {
        this.pendingSearches += 1;
        if (this.pendingSearches == this.searchCount) {
          try
          {
            wait();
          }
          catch (Exception e) {}
        }
      }
    }
    // Waits for the remaining searches, each woken by serviceSearchCompleted. The count is read
    // under the lock, so a completion cannot slip in between the check and the wait.
    synchronized (this)
    {
      while (this.pendingSearches > 0)
      {
        try
        {
          wait();
        }
        catch (Exception e) {}
      }
    }
    if (this.foundRecord != null) {
      return true;
    }
    return false;
  }
  
  public ServiceRecord findService()
  {
    // Needs agent to be set by initAgent. Cached devices (retrieveDevices 0) are tried first, then
    // pre-known ones (1); a list is skipped when the agent returns null.
    RemoteDevice[] devices = this.agent.retrieveDevices(0);
    if ((devices != null) && 
      (searchDevices(devices))) {
      return this.foundRecord;
    }
    devices = this.agent.retrieveDevices(1);
    if ((devices != null) && 
      (searchDevices(devices))) {
      return this.foundRecord;
    }
    try
    {
      // Starts an inquiry and waits until inquiryCompleted wakes this thread. If the inquiry can't
      // start, there is no wait, and only devices already collected are searched.
      this.agent.startInquiry(10390323, this);
      synchronized (this)
      {
        try
        {
          wait();
        }
        catch (Exception e) {}
      }
    }
    catch (BluetoothStateException e) {}
    if (this.discoveredDevices.size() > 0)
    {
      devices = new RemoteDevice[this.discoveredDevices.size()];
      this.discoveredDevices.copyInto(devices);
      if (searchDevices(devices)) {
        return this.foundRecord;
      }
    }
    return null;
  }
  
  public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass)
  {
    // Keeps only devices whose major device class is 512; no service search is run on any other
    // device.
    if (deviceClass.getMajorDeviceClass() == 512) {
      this.discoveredDevices.addElement(device);
    }
  }
  
  public void serviceSearchCompleted(int transId, int responseCode)
  {
    // Frees the slot before taking the lock, then lowers the pending count and wakes
    // searchDevices. This happens whether the search found a record, found none or was cancelled.
    untrackSearch(transId);
    synchronized (this)
    {
      this.pendingSearches -= 1;
      notifyAll();
    }
  }
  
  public void servicesDiscovered(int transId, ServiceRecord[] records)
  {
    // Keeps only the first record of the first report. It then cancels the searches still tracked,
    // so their completions arrive sooner and searchDevices stops waiting.
    if (this.foundRecord == null)
    {
      if (records[0] == null) {}
      this.foundRecord = records[0];
      if (this.foundRecord == null) {}
      for (int idx = 0; idx < this.searchIds.length; idx++) {
        if (this.searchIds[idx] != -1) {
          this.agent.cancelServiceSearch(this.searchIds[idx]);
        }
      }
    }
  }
  
  public void inquiryCompleted(int discType)
  {
    // Wakes findService, which waits on this object after it starts the inquiry.
    synchronized (this)
    {
      try
      {
        notifyAll();
      }
      catch (Exception e) {}
    }
  }
  
  public void connect()
  {
    ServiceRecord record = findService();
    if (record != null)
    {
      // Asks for security level 0 and no master role for the service's connection URL.
      String connectionURL = record.getConnectionURL(0, false);
      // Both MTUs are requested at mtu. The values actually granted are read back after open.
      String fullUrl = connectionURL + ";ReceiveMTU=" + this.mtu + ";TransmitMTU=" + this.mtu;
      fullUrl.indexOf(':');
      
      this.connection = null;
      try
      {
        // If opening fails, the exception is dropped, connected is not set here and the host
        // receives no event.
        this.connection = ((L2CAPConnection)Connector.open(fullUrl));
        this.receiveMtu = this.connection.getReceiveMTU();
        this.transmitMtu = this.connection.getTransmitMTU();
        this.connected = true;
        
        this.host.onConnectionEvent(0);
      }
      catch (BluetoothConnectionException e) {}catch (IOException e) {}
    }
    else
    {
      this.connected = false;
    }
  }
  
  public void run()
  {
    // Clears the results of an earlier run so that a new search starts empty.
    this.foundRecord = null;
    this.discoveredDevices = new Vector();
    initAgent();
    // Without a local device there is no agent to search with, and nothing to connect to.
    if (this.agent != null) {
      connect();
    }
  }
  
  public boolean isReady()
  {
    // Always returns false for this client.
    return false;
  }
}
