/*
 * Finds peer devices on the local Wi-Fi network with UDP broadcasts and talks to them over
 * short-lived TCP connections. A receiver thread answers each BCST probe with an RBCST reply
 * describing this device, and gathers RBCST replies from other devices into the static
 * foundDeviceList, where each new device gets a sequential ID that the lookup helpers use. Most
 * other public calls start their own thread, which opens a socket, writes a ten-character ASCII
 * command word followed by little-endian length-prefixed data or an XML-like request string, and
 * closes the socket. Pulled files are saved in the folder from getDefaultMediaDownloadPath, and a
 * static flag guarded by the class lock stops pulls from overlapping. The constructor runs
 * startUp, which creates the device list, so the static lookups only work once an instance exists.
 */
package com.galmetec.androidshadow.extend;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.example.androidshadow.MainActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;

// Discovers devices via UDP broadcast and exchanges files, clipboard data and commands over TCP.
public class BroadcastListener
{
	private final static String LOG_TAG_FOR_THIS_APK = "BroadcastAndReceiverThread";
	private final static String LOG_TAG_FOR_THIS_CLASS = "BroadcastAndReceiverThread";
	/**
	 * Size in bytes of the read buffer and the largest chunk read per call when receiving a file
	 * or reply data; a 25000-byte transfer takes at least three reads (10240, 10240, 4520).
	 */
	private final int MAX_BUFFER_SIZE = 10240;
	private final static int UDP_LISTEN_PORT = 53111;
	private final static int UDP_LISTEN_PORT_MANAGER = 53112;
	/**
	 * Acquired by initUDPListenerForBroadcast and released when its listener returns or when
	 * ReleaseAll is called.
	 */
	WifiManager.WifiLock lock;
	/**
	 * Held while listening so the Wi-Fi stack passes broadcast packets to the app.
	 */
	WifiManager.MulticastLock mutipleCastlock;
	Context caller_context = null;
	private int udpTimeoutMs = 5000;
	private String udpDestinationAddress = "192.168.137.255";
	/**
	 * Shared by both broadcast senders; each closes and clears it after use or before making a new
	 * one.
	 */
	private DatagramSocket broadcast_socket = null;
	private Thread t_receiver;
	
	private boolean shouldRestartSocketListen = true;
	/**
	 * Static, so every instance and the static lookups share one list; startUp replaces it with an
	 * empty list.
	 */
	public static List<ReplyMessage> foundDeviceList = null;
	
	/**
	 * Read and written under the BroadcastListener.class lock in pullFile so that only one pull
	 * runs at a time.
	 */
	public static boolean duringPullFile = false;
	public static boolean duringDeploymentPullMedia = false;
	/**
	 * Uptime in milliseconds when the current pull started; within this class it is set only at
	 * the start of a pull.
	 */
	public static long lastPullFileProgressTime = 0;
	public static String deploymentUUID = "";
	
	/**
	 * Last clipboard text seen, with CRLF line breaks; checkUpdatedClipboardText compares new
	 * clipboard content against it.
	 */
	public String previousClipboardString = "";
	
	public boolean clipboardIsChanged = false;
	public boolean pullMediaFileSuccess = false;
	
	public BroadcastListener(Context caller)
	{
		caller_context = caller;
		this.startUp();
	}
	
	/**
	 * Must be assigned before checkUpdatedClipboardText is used; a null value raises an exception
	 * there, which is caught, and the check returns false.
	 */
	public ClipboardManager mClipboard;
			
	public void ReleaseAll()
	{
		// Both locks must already exist, so initUDPListenerForBroadcast has to have run with a
		// Wi-Fi service available.
		lock.release();
		mutipleCastlock.release();
	}
	
	public void startUp()
	{
		// Calling this again drops all discovered devices, and the next device found gets ID 0
		// again.
		foundDeviceList = new ArrayList<ReplyMessage>(); 
	}
	
	/**
	 * After this call, checkUpdatedClipboardText treats strText as already seen and does not
	 * report it as a change.
	 */
	public void setTheCurrentClipboardText(String strText)
	{
		this.previousClipboardString = strText;
	}
	
	/**
	 * Deduplicates by device ID, ignoring case: a known device only has its IP address updated, so
	 * its ID stays the same.
	 */
	public static void cumulateNewFoundDevice(ReplyMessage msg)
	{
		boolean found = false;
		for(ReplyMessage m: foundDeviceList) 
		{
			if(m.getDeviceID().compareToIgnoreCase( msg.getDeviceID() ) == 0)
			{
				m.setIPAddress( msg.getIPAddress());
				found = true;
				break;
			}
		}
		
		if(!found)
		{
			// IDs follow list positions because the list only grows: the first device is 0, the
			// second is 1, and so on, which is what getIPAddressByID and getModelNameByID match
			// against.
			msg.setID(foundDeviceList.size());
			foundDeviceList.add(msg);
		}
	}
	
	/**
	 * Returns an empty string when no device has that ID.
	 */
	public static String getIPAddressByID(long myID)
	{
		String foundIPAddress = "";
		for(ReplyMessage m: foundDeviceList) 
		{
			if(m.getID().intValue() == myID) 
			{
				foundIPAddress = m.getIPAddress();
				break;
			}
		}
		
		return foundIPAddress;
	}

	public static String getModelNameByID(long myID)
	{
		String modelName = "";
		for(ReplyMessage m: foundDeviceList) 
		{
			if(m.getID().intValue() == myID) 
			{
				modelName = m.getModelName();
				break;
			}
		}
		
		return modelName;
	}
	
	/**
	 * Entries are in list order, so position N holds the device whose ID is N, formatted as model,
	 * hyphen, device ID.
	 */
	public static List<String> getAllDeviceList()
	{
		List<String> results = new ArrayList<String>();
			
		for(ReplyMessage m: foundDeviceList) 
		{
			String itemFull = String.format("%s-%s", 
					m.getModelName(), 
					m.getDeviceID());
			results.add(itemFull);
		}
		
		return results;
	}
	
	/**
	 * Unlike the ID lookups, this returns null, not an empty string, when the device ID is not
	 * found.
	 */
	public static String getDeviceIPAddressByDeviceID(String deviceID)
	{
		String ipAddress = null;
		for(ReplyMessage m: foundDeviceList) 
		{
			if(m.getDeviceID().compareToIgnoreCase(deviceID) == 0)
			{
				ipAddress =  m.getIPAddress();
				break;

			}
		}	
		
		return ipAddress;
	}
	
	/**
	 * Returns at once; the transfer runs on a new thread and its result is only logged.
	 */
	public void pullFile(final String ipAddress, final String filePath, final boolean normalFile, 
			final boolean askToDeploy, final boolean isAndroid, final String serverSrcPath)
	{
		Thread t_pullFile = new Thread(){
			public void run()
			{
				try{
					// The check and the set share one lock, so two threads cannot both see no
					// active pull and start together.
					synchronized(BroadcastListener.class)
					{
						if(duringPullFile == true)
						{
							// If the downloading time is longer than 10 second, always treat the previous
							// downloading is ready stopped and same deploying can be continued.
							if((SystemClock.uptimeMillis() - lastPullFileProgressTime) < 10000)
							{
								Log.i(LOG_TAG_FOR_THIS_CLASS, 
										"previous pullFile() still on going, ignore this request!!!");
								return;
							}
							
						}
						duringPullFile = true;
						lastPullFileProgressTime = SystemClock.uptimeMillis();
					}
					
					// Maps askToDeploy to the mode PullFileThread expects: 1 when deploying,
					// otherwise 0.
					int nMode = 0;
					if(askToDeploy)
					{
						nMode = 1;
					}
					else
					{
						nMode = 0;
					}
					PullFileThread(ipAddress, filePath, normalFile, nMode, isAndroid, serverSrcPath);
				} catch(Exception ex)
				{
					ex.printStackTrace();		
					Log.i(LOG_TAG_FOR_THIS_CLASS, "pullFile() failure, reason: " + ex.getMessage());						
				} finally {
					synchronized(BroadcastListener.class)
					{
						duringPullFile = false;
					}
				}
			}
		};
		t_pullFile.start();
		
	}

	/**
	 * Runs the pull synchronously on the caller's thread: it sends a request, reads a 4-byte
	 * little-endian size, streams that many bytes into a file from getTempFilePath, and returns
	 * true only if every byte arrived and all streams closed.
	 */
	private boolean PullFileThread(String ipAddress, String filePath, 
			boolean normalFile, int askToDeployMode, 
			boolean isAndroid, String serverSrcPath)
	{
		Socket socket = null;
		OutputStream os = null;
		DataInputStream dis = null;
		FileOutputStream fos = null;
		ByteBuffer sizeBuffer = null;
		ByteBuffer inArray = null;
		byte[] byteBuffer = new byte[MAX_BUFFER_SIZE];
		boolean success = false;
		String tempFilePath = "";
		
		Log.i(LOG_TAG_FOR_THIS_CLASS, "PullFileThread() enter, filePath: '" + filePath + "'");
		try {
			InetAddress serverAddr = InetAddress.getByName(ipAddress);
			// Android peers are reached on the MNG port; all others are reached on the regular TCP
			// listen port.
			if(isAndroid)
			{
				socket = new Socket(serverAddr, MainActivity.OTICOMM_TCP_LISTEN_PORT_MNG);
			} 
			else 
			{
				socket = new Socket(serverAddr, MainActivity.OTICOMM_TCP_LISTEN_PORT);
			}
			
			os = socket.getOutputStream();
			dis = new DataInputStream(socket.getInputStream());
			
			// The first command need to be send to remote PC.
			// byte 0-9 : "PULLFILEFM"
			String cmd = "PULLFILEFM";
			byte[] sendBuffer = cmd.getBytes("US-ASCII");
			os.write(sendBuffer, 0 , sendBuffer.length);
			
			// Here need to send 4 bytes int of file path string length.
			byte[] filePathByteArray = filePath.getBytes("UTF-16");
			int nFilePathSize = filePathByteArray.length;
			sizeBuffer = ByteBuffer.allocate(4);
			sizeBuffer.order(ByteOrder.LITTLE_ENDIAN);
			sizeBuffer.putInt(nFilePathSize);
			sendBuffer = sizeBuffer.array();
			os.write(sendBuffer, 0, 4);
			
			// follow up with unicode file path data.
			os.write(filePathByteArray, 0, filePathByteArray.length);

			// Only this 4-byte header is read before the file body, and a -1 result means the peer
			// closed the connection without answering.
			int readLen = dis.read(byteBuffer, 0, 4);
			if(readLen == -1)
			{
				Log.i(LOG_TAG_FOR_THIS_CLASS, "PULLFILEFM(): Found remote may close ethe socket connection...");
				dis.close();
				socket.close();
				synchronized(BroadcastListener.class)
				{
					duringPullFile = false;
				}
				return false;
			}
			else
			{
				inArray = ByteBuffer.wrap(byteBuffer).order(ByteOrder.LITTLE_ENDIAN);
				int nFileLength = inArray.getInt();
				// Kept because nFileLength counts down to zero as bytes arrive, while later steps
				// still need the full size.
				int orgFileSize = nFileLength;
				Log.i(LOG_TAG_FOR_THIS_CLASS, "Pull file size: " + Integer.toString(nFileLength));
				inArray = null;
				tempFilePath = this.getTempFilePath(filePath, normalFile, askToDeployMode, false, isAndroid);
				fos = new FileOutputStream(tempFilePath);
				 
				try
				{
					Log.i(LOG_TAG_FOR_THIS_CLASS, "PULLFILEFM(): start to pull file: '"
							+ tempFilePath + "'");
					int nOffset = 0;
					while(nFileLength>0){
						int nIntentReadByte = 0;
						// Asks for the remaining byte count on the last chunk so bytes after the
						// file are never read into it.
						if(nFileLength < MAX_BUFFER_SIZE){
							nIntentReadByte = nFileLength;
						} else {
							nIntentReadByte = MAX_BUFFER_SIZE;
						}
						readLen = dis.read(byteBuffer,0,nIntentReadByte);
						if(readLen == -1)
						{
							Log.i(LOG_TAG_FOR_THIS_CLASS, "PULLFILEFM(): Found remote may close ethe socket connection (2)...");
							dis.close();
							socket.close();
							// Sends control to the inner IOException handler; success stays false,
							// so the partial file is handled by the cleanup below.
							throw new IOException("remote closed before the whole file arrived");
						}
						nOffset += readLen;
						nFileLength -= readLen;
						if(askToDeployMode != 2)
						{
							int nCurrenPercent = (int) ((((long)nOffset)*100)/orgFileSize);
						}
						fos.write(byteBuffer,0,readLen);
					}
					Log.i(LOG_TAG_FOR_THIS_CLASS, "PULLFILEFM(): success finish pull file: '"
							+ tempFilePath + "'");
					
					// Waits one second before closing for non-empty files; for a zero-length file
					// the loop never runs and the file is left empty.
					if(orgFileSize != 0)
					{
						Thread.sleep(1000);
					}
					
					if(orgFileSize > 0)
					{
						if(askToDeployMode == 1)
						{
							duringPullFile = false;
						}
						else if(askToDeployMode == 2)
						{
							duringPullFile = false;
						}
					}
					
					fos.close();
					os.close();
					dis.close();
					socket.close();
					success = true;
					
				}catch (UnknownHostException unKnownHostEx) {
					unKnownHostEx.printStackTrace();
					Log.e(LOG_TAG_FOR_THIS_CLASS, "UnknownHostException, reason: " + unKnownHostEx.getMessage());
				}catch (IOException ioEx) {
					ioEx.printStackTrace();
					Log.e(LOG_TAG_FOR_THIS_CLASS, "IOException, reason: " + ioEx.getMessage());
				}catch (Exception e) {
					Log.e(LOG_TAG_FOR_THIS_CLASS, "Exception, reason: " + e.getMessage());
				} 
			}
		} catch (UnknownHostException unKnownEx) {
			unKnownEx.printStackTrace();
			Log.e(LOG_TAG_FOR_THIS_CLASS, "UnknownHostException, reason: " + unKnownEx.getMessage());
		}catch (IOException ioEx) {
			ioEx.printStackTrace();
			Log.e(LOG_TAG_FOR_THIS_CLASS, "IOException, reason: " + ioEx.getMessage());
		}catch (Exception e) {
			Log.e(LOG_TAG_FOR_THIS_CLASS, "Exception, reason: " + e.getMessage());
		} 
		
		// Cleanup on failure: delete only removes names that contain .png, so partial files with
		// other names stay on disk.
		if(success == false)
		{
			File fileToBeDeleted = new File(tempFilePath);
			this.delete(fileToBeDeleted);
			if(fos != null)
			{
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(os != null)
			{
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(dis != null)
			{
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(socket != null)
			{
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return  success;
	}
	
	/**
	 * Swaps each pair of bytes in the first legnth bytes and leaves the rest of the returned array
	 * (same size as input) zero-filled; for example, bytes 41 00 become 00 41.
	 */
	private byte[] dataEndingChange(byte[] input, int legnth)
	{
		byte[] ouput = new byte[input.length];
		for(int i=0; i<legnth; i+=2)
		{
			ouput[i] = input[i+1];
			ouput[i+1] = input[i];
		}
		
		return ouput;
	}
	
	/**
	 * Sends a single BCST probe on a background thread; peers running UDPSocketListener answer
	 * with RBCST, which fills foundDeviceList.
	 */
	public void startUDPBroadcast() 
	{	
		Thread t_broadcast = new Thread() {
			public void run() {
				try {
					prepareAndSendBroadcast();
				} catch(Exception ex)
				{
					ex.printStackTrace();
					Log.i(LOG_TAG_FOR_THIS_CLASS, "prepareAndSendBroadcast() failure, reason: " + ex.getMessage());
				}
			}
		};
		
		t_broadcast.start();
	}
	
	// For Android, broadcast with send out UDP package with same as real device does.
	public void startUDPBroadcastMyself() 
	{
		Thread t_broadcast = new Thread() {
			public void run() {
				
				int frequency = 0;
				while(true)
				{
					try {
						if(frequency % 6 == 0)
						{
							Log.i(LOG_TAG_FOR_THIS_CLASS, "frequency: " + Integer.toString(frequency));
							prepareAndSendBroadcastMyself();
						}
					} catch(Exception ex)
					{
						ex.printStackTrace();
						Log.i(LOG_TAG_FOR_THIS_CLASS, "prepareAndSendBroadcastMyself() failure, reason: " + ex.getMessage());
						try {
							sleep(1*1000);
						} catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
					}
					try {
						sleep(1*1000);
					} catch (InterruptedException e) 
					{
						e.printStackTrace();	
					}
					frequency++;
				}
			}
		};
		
		t_broadcast.start();
	}
	
	private void sendChangedClipboardContent()
	{
		
	}
	
	/**
	 * Converts the first clipboard item to CRLF form and reports true only when it is non-empty
	 * and differs from previousClipboardString, which it then replaces; any exception yields
	 * false.
	 */
	private boolean checkUpdatedClipboardText()
	{
		boolean updated = false;
		try {
			if(mClipboard.hasPrimaryClip()) 
	    	{
	    		ClipData.Item item = mClipboard.getPrimaryClip().getItemAt(0);
	    		String pasteData = this.convertJavaLineFeedToWindowsLineSeparator(item.getText());
	    		
	    		if(!previousClipboardString.equals(pasteData))
	    		{
	    			if(pasteData.length() != 0)
	    			{
	    				previousClipboardString = pasteData;
	    				Log.i(LOG_TAG_FOR_THIS_CLASS, 
	    						"checkUpdatedClipboardText(), found updated clipboard data...");
	    				updated = true;
	    			}
	    		}
	    	}
	    } catch (Exception e){
	    	e.printStackTrace();
	    }
		return updated;
	}
	
	// For Android, broadcast with send out UDP package with same as real device does.
	private void prepareAndSendBroadcastMyself() throws IOException 
	{
		// Loops once per second with no exit except the no-Wi-Fi return or an exception; the
		// socket is closed each pass, and a fresh one is built and sent only when nTimer is 0, 4,
		// 8, and so on, so an announcement goes out every 4 seconds.
		int nTimer = 0;
		while(true)
		{
			if(broadcast_socket != null)
			{
				broadcast_socket.close();
				broadcast_socket = null;
			}
			if((nTimer % 4) == 0)
			{
				broadcast_socket = new DatagramSocket();
				broadcast_socket.setBroadcast(true);
				byte[] sendBuffer = this.getBroadcastReplyMsg().getBytes("US-ASCII");
				String ipAddress = BroadcastListener.getIPAddress(true);
				// Uses the broadcast address of the wlan or ap interface that owns this device's
				// IPv4 address; if no such interface exists, the result is null.
				InetAddress broadcastAddress = this.getBroadcastAddressByIP(ipAddress);
				if(broadcastAddress == null)
				{
					Log.i(LOG_TAG_FOR_THIS_CLASS, "prepareAndSendBroadcastMyself(): this device didn't connect to wifi!");
					return;
				}
				
				// Sends the same RBCST announcement to both listen ports so that listeners on
				// either one add this device.
				DatagramPacket packet = new DatagramPacket
						(sendBuffer, sendBuffer.length, 
								broadcastAddress, UDP_LISTEN_PORT);
				
				broadcast_socket.send(packet);

				DatagramPacket packet2 = new DatagramPacket
						(sendBuffer, sendBuffer.length, 
								broadcastAddress, UDP_LISTEN_PORT_MANAGER);
				
				broadcast_socket.send(packet2);
			}
			
			nTimer++;
			
			try 
			{
				Thread.sleep(1000);
			} catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sent as a single UDP datagram to the peer's UDP_LISTEN_PORT; UDPSocketListener takes no
	 * action on a SNDIMGREQ message.
	 */
	public void sendRequestForDisplay(final String ipAddress, final String localFilePath) 
	{
		Thread t_broadcast = new Thread() {
			public void run() {
				try {
					String requestString = String.format("SNDIMGREQ<OTIMSG><Sender>%s</Sender><MyIP>%s</MyIP><FilePath>%s</FilePath></OTIMSG>",
							DeviceIdentifier.getModelName(),
							BroadcastListener.getIPAddress(true),
							localFilePath);
					
					prepareAndSendRequest(ipAddress, requestString);
				} catch(Exception ex)
				{
					ex.printStackTrace();
					Log.i(LOG_TAG_FOR_THIS_CLASS, "sendRequestForDisplay() failure, reason: " + ex.getMessage());
				}
			}
		};
		
		t_broadcast.start();
	}
	
	/**
	 * Goes over TCP to the regular port as a PROCESSCMD request; this differs from
	 * sendRequestForDisplayViaTCP only in the CMD value.
	 */
	public void sendRequestForDisplayFileViaTCP(final String ipAddress, final String localFilePath) 
	{
		Thread t_broadcast = new Thread() {
			public void run() {
				try {
					String requestString = String.format("<OTIMSG><CMD>ShowRequestForAcceptDisplyFile</CMD><Sender>%s</Sender><MyIP>%s</MyIP><FilePath>%s</FilePath></OTIMSG>",
							DeviceIdentifier.getModelName(),
							BroadcastListener.getIPAddress(true),
							localFilePath);
					
					requestForAcceptDisplayThread(ipAddress, requestString, false);
				} catch(Exception ex)
				{
					ex.printStackTrace();
					Log.i(LOG_TAG_FOR_THIS_CLASS, "sendRequestForDisplay() failure, reason: " + ex.getMessage());
				}
			}
		};
		
		t_broadcast.start();
	}
	
	public void sendRequestForDisplayViaTCP(final String ipAddress, final String localFilePath) 
	{
		Thread t_broadcast = new Thread() {
			public void run() {
				try {
					String requestString = String.format("<OTIMSG><CMD>ShowRequestForAcceptDisply</CMD><Sender>%s</Sender><MyIP>%s</MyIP><FilePath>%s</FilePath></OTIMSG>",
							DeviceIdentifier.getModelName(),
							BroadcastListener.getIPAddress(true),
							localFilePath);
					
					requestForAcceptDisplayThread(ipAddress, requestString, false);
				} catch(Exception ex)
				{
					ex.printStackTrace();
					Log.i(LOG_TAG_FOR_THIS_CLASS, "sendRequestForDisplay() failure, reason: " + ex.getMessage());
				}
			}
		};
		
		t_broadcast.start();
	}
	
	/**
	 * Sends SNDCLIPBRD, a 4-byte little-endian byte count, and the text as UTF-16LE, which adds no
	 * byte-order mark; for example, "hi" is sent with a count of 4 followed by 68 00 69 00.
	 */
	public void sendClipboardDataViaTCP(final String ipAddress, final String clipboardText)
	{
		Thread t_broadcast = new Thread() {
			public void run() {
				Socket socket = null;
				try {
					InetAddress serverAddr = InetAddress.getByName(ipAddress);
					socket = new Socket(serverAddr, MainActivity.OTICOMM_TCP_LISTEN_PORT);
					OutputStream os = socket.getOutputStream();
					DataInputStream dis = new DataInputStream(socket.getInputStream());

					// The first command need to be send to remote PC.
					// byte 0-9 : "SNDCLIPBRD"
					String cmd = "SNDCLIPBRD";
					byte[] sendBuffer = cmd.getBytes("US-ASCII");
					os.write(sendBuffer, 0 , sendBuffer.length);
					
					// length() counts UTF-16 code units, and each unit is two bytes in UTF-16LE,
					// so doubling it gives exactly the encoded size.
					int nCBSize = clipboardText.length();
					nCBSize = nCBSize * 2;
					// Then send the UTF-16 data size as a 4 bytes little endian int.
					ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
					sizeBuffer.order(ByteOrder.LITTLE_ENDIAN);
					sizeBuffer.putInt(nCBSize);
					sendBuffer = sizeBuffer.array();
					os.write(sendBuffer, 0 , 4);
					
					Log.i(LOG_TAG_FOR_THIS_CLASS, "The length for send back clipboard size: " + Integer.toString(nCBSize));
					byte[] cbData = clipboardText.getBytes("UTF-16LE");
					os.write(cbData, 0 , nCBSize);
					
					os.close();
					dis.close();
					socket.close();
				} catch(Exception ex)
				{
					ex.printStackTrace();
					Log.i(LOG_TAG_FOR_THIS_CLASS, "sendClipboardDataViaTCP() failure, reason: " + ex.getMessage());
					try {
						if(socket != null)
							socket.close();
					} catch (IOException e) {
					}
				}
			}
		};
		
		t_broadcast.start();
	}
	
	
	/**
	 * Sends PROCESSCMD followed by the request text in one write and closes without reading a
	 * reply; despite its name, it runs on the caller's thread.
	 */
	private void requestForAcceptDisplayThread(
			String ipAddress, String requestString, boolean isAndroid)
	{
		Log.i(LOG_TAG_FOR_THIS_CLASS, "requestForAcceptDisplayThread() enter...");
		Socket socket = null;
		OutputStream os = null;
		DataInputStream dis = null;
		try {
			InetAddress serverAddr = InetAddress.getByName(ipAddress);
			
			if(isAndroid)
			{
				socket = new Socket(serverAddr, MainActivity.OTICOMM_TCP_LISTEN_PORT_MNG);
			} 
			else 
			{
				socket = new Socket(serverAddr, MainActivity.OTICOMM_TCP_LISTEN_PORT);
			}
			os = socket.getOutputStream();
			dis = new DataInputStream(socket.getInputStream());

			// The first command need to be send to remote PC.
			// byte 0-9 : "PROCESSCMD", followed by the request string
			
			String cmd = "PROCESSCMD";
			cmd = cmd + requestString;
			// Characters outside ASCII in model names, paths or reasons are replaced by '?' when
			// encoded.
			byte[] sendBuffer = cmd.getBytes("US-ASCII");
			os.write(sendBuffer, 0 , sendBuffer.length);
			
			os.close();
			dis.close();
			socket.close();
		}catch (UnknownHostException unKnownHostEx) {
			unKnownHostEx.printStackTrace();
		}catch (IOException ioEx) {
			ioEx.printStackTrace();
		}catch (Exception e) {
			
		} 
	}
	
	/**
	 * Encodes with the platform default charset and sends one datagram to the peer's
	 * UDP_LISTEN_PORT, closing the socket afterward.
	 */
	private void prepareAndSendRequest(String ipAddress, String requestString) throws IOException 
	{
		byte[] data = requestString.getBytes();
		DatagramSocket socket = new DatagramSocket();
		
		DatagramPacket packet = new DatagramPacket
				(data, data.length, getSendingAddress(ipAddress), UDP_LISTEN_PORT);
		
		socket.send(packet);
		socket.close();
		Log.i(LOG_TAG_FOR_THIS_CLASS, "After prepareAndSendRequest: ipAddress: " + ipAddress
				+ ", requestString:" + requestString );
	}
	
	/**
	 * Sends the 4-byte probe BCST to the subnet broadcast worked out from Wi-Fi DHCP data; the
	 * address is computed twice, once for the log and once for the packet.
	 */
	private void prepareAndSendBroadcast() throws IOException 
	{
		String stringData = "BCST";
		byte[] data = stringData.getBytes();
		
		Log.i(LOG_TAG_FOR_THIS_CLASS, "getBroadcastAddress(): " + getBroadcastAddress().toString());
		broadcast_socket = new DatagramSocket();
		broadcast_socket.setBroadcast(true);
		
		DatagramPacket packet = new DatagramPacket
				(data, data.length, getBroadcastAddress(), UDP_LISTEN_PORT);
		
		broadcast_socket.send(packet);
		broadcast_socket.close();
		broadcast_socket = null;
	}
	
	private InetAddress getBroadcastAddress() throws IOException 
	{
		WifiManager wifi = (WifiManager) caller_context.
				getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		
		return InetAddress.getByAddress(quads);
	}
	
	private InetAddress getSendingAddress(String ipAddress) throws UnknownHostException
	{
		// getByName() can accept IP string or host name, here can handle both condition automatically.
		return InetAddress.getByName(ipAddress);
	}
	
	private String getMyIPAddressInString() throws UnknownHostException
	{
		WifiManager wim= (WifiManager) caller_context.getSystemService(Context.WIFI_SERVICE);
		return ipToString(wim.getConnectionInfo().getIpAddress(), false);
	}
	
	public static String ipToString( int addr, boolean broadcast) 
	{
        String result = new String();
        Integer[] address = new Integer[4];
        
        for(int i = 0; i < 4; i++) 
        {
            address[i] = ((addr >> i*8) & 0xFF);
        }
        
        for (int i = 0; i < 4; i++) 
        {
            if( i != 3) 
            {
                result = result.concat(address[i]+".");
            }
            else
            {
                if(broadcast)
                {
                    result = result.concat("255.");
                }
                else
                {
                    result = result.concat(address[i]+".");
                }
            }
        }
        // Removes the trailing dot left by the last concat.
        return result.substring(0, (result.length()-1));
    } 
		
	/**
	 * Runs the blocking listener on t_receiver with the locks held, and releases them once
	 * UDPSocketListener returns.
	 */
	public void initUDPListenerForBroadcast()
	{
		t_receiver = new Thread() {
			public void run() {
				
				try {
					WifiManager wim= (WifiManager) caller_context.getSystemService(Context.WIFI_SERVICE);
					if(wim != null)
					{
						mutipleCastlock=wim.createMulticastLock("mymutiplelock");
						mutipleCastlock.acquire();
						lock = wim.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
						lock.acquire();
					}
					UDPSocketListener(UDP_LISTEN_PORT);
				} catch(Exception ex)
				{
					ex.printStackTrace();
				}	
				mutipleCastlock.release();
				lock.release();
			}
		};
		
		t_receiver.start();
	}
	
	/**
	 * Blocks on the calling thread; the interrupt flag is only checked after a datagram arrives,
	 * because receive does not wake on interrupt.
	 */
	public void UDPSocketListener(int port)
	{
		DatagramSocket dsocket = null;
		DatagramSocket sendSocket = null;
		try {
			Log.i(LOG_TAG_FOR_THIS_CLASS, "UDPSocketListener(): enter... ");
			dsocket = new DatagramSocket(port);
			sendSocket = new DatagramSocket();
			
			// Datagrams longer than 256 bytes are cut to this size, so longer RBCST messages reach
			// ReplyMessage incomplete.
			byte[] buffer = new byte[256];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			
			while(!t_receiver.isInterrupted())
			{
				dsocket.receive(packet);
				InetAddress sendAddr = packet.getAddress(); 
				String sAddr = sendAddr.getHostAddress().toUpperCase();

				if(packet.getLength() < 4)
				{
					// receive shrinks the packet length to the last datagram's size, so it is
					// reset to the full buffer before the next receive.
					packet.setLength(buffer.length);
					continue;
				}

				String msg = new String(buffer, 0, packet.getLength());
				Log.i(LOG_TAG_FOR_THIS_CLASS, "UDPSocketListener(), cmd message: " + msg);
				
				if (msg.equalsIgnoreCase("BCST"))
				{
					if(this.checkIfSenderIsSameWithThisDevice(sAddr))
					{
						Log.i(LOG_TAG_FOR_THIS_CLASS,
								"UDPSocketListener(), this broadcast is coming from myself, ignore to handle it!");
						continue;
					}
					
					// The reply goes to the sender's address but always on UDP_LISTEN_PORT, not
					// the source port of the probe.
					String replyMsg = this.getBroadcastReplyMsg();  
					
					byte[] sendBuffer = replyMsg.getBytes("US-ASCII");
					Log.i(LOG_TAG_FOR_THIS_CLASS, 
							"UDPSocketListener(), Got replyMsg: " + replyMsg);
					
					// send the respond back to sending device.
					DatagramPacket sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length, 
							sendAddr, UDP_LISTEN_PORT);
					sendSocket.send(sendPacket);
					
					Log.i(LOG_TAG_FOR_THIS_CLASS, 
							"UDPSocketListener(), After send replyMsg");
					
				} else if (msg.startsWith("RBCST"))
				{
					ReplyMessage replyMsg = new ReplyMessage(msg);
					
					// Drops this device's own announcements, such as those from
					// prepareAndSendBroadcastMyself, so it never lists itself.
					if(this.checkIfSenderIsSameWithThisDevice(replyMsg.getIPAddress()))
					{
						packet.setLength(buffer.length);
						continue;
					}
					
					cumulateNewFoundDevice(replyMsg);
				} else if (msg.startsWith("SNDIMGREQ")) 
				{

				}
				packet.setLength(buffer.length);
			}
		}catch(Exception e) {
			Log.e(LOG_TAG_FOR_THIS_CLASS, "UDPSocketListener(), Exception, e: " + e.toString());
			if(dsocket != null)
				dsocket.close();
			if(sendSocket != null)
				sendSocket.close();
		}
	}
	
	/**
	 * Compares against this device's current IPv4 address, ignoring case; if the lookup fails, the
	 * result is an empty string.
	 */
	private boolean checkIfSenderIsSameWithThisDevice(String senderAddress)
	{
		boolean isSame = false;
		
		if(senderAddress.compareToIgnoreCase(this.getIPAddress(true)) == 0)
		{
			isSame = true;
		}
		
		return isSame;
	}
	
	/**
	 * The RBCST format parsed by ReplyMessage on peers; P is always "0", N and U are empty, and OV
	 * is the SDK level as a number.
	 */
	public String getBroadcastReplyMsg() 
	{
		String result = "";
		
		// return format:
		// <ID>[DeviceID]</ID>
		// <IP>[Our IP address]</IP>
		// <M>[Model Name]</M>
		// if have hard coded text name, please fill it in <N></N>
		// <OV>[Android OS Version]</OV>
		
		String playingIsOnGoing = "0";
		result = String.format("RBCST<OTIMSG><ID>%s</ID><IP>%s</IP><M>%s</M><P>%s</P><N>%s</N><U>%s</U><OV>%d</OV></OTIMSG>", 
				this.getAndroidDeviceID(),
				this.getIPAddress(true),
				DeviceIdentifier.getModelName(),
				playingIsOnGoing,
				"",
				"",
				Build.VERSION.SDK_INT);
		 
		return result;
	}
	
	/**
	 * Always returns exactly 12 characters: shorter IDs are padded with '0' on the right (for
	 * example "abc" becomes "abc000000000"), and longer IDs keep only their last 12.
	 */
	public String getAndroidDeviceID()
	{
		String strDevUID = "";
		try {
			strDevUID = DeviceIdentifier.getDeviceIdentifier(caller_context, true);
		} catch (DeviceIdentifier.DeviceIDException e) {
			e.printStackTrace();
		}
		
		if(strDevUID.length() < 12)
		{
			for(int nLength = strDevUID.length(); nLength<12; nLength++)
			{
				strDevUID = strDevUID + "0";
			}
			return strDevUID;
		} else
		{
			int nStartOffset = (strDevUID.length() - 12);
			return strDevUID.substring(nStartOffset);
		}
	}
	
	/**
	 * Tries wlan interfaces first, then ap interfaces, and returns the first non-loopback address
	 * of the requested family in upper case, or an empty string if none is found or enumeration
	 * fails.
	 */
	public static String getIPAddress(boolean useIPv4) 
	{
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) 
	        {
	        		String checkInterfaceName = intf.getName();
	        		// Only names longer than four characters that start with wlan pass; any other
	        		// interface is skipped.
	        		if(checkInterfaceName.length() > 4)
	        		{
	        			if(checkInterfaceName.substring(0, 4).equalsIgnoreCase("wlan") == false)
	        				continue;
	        		} else
	        		{
	        			continue;
	        		}
	        		List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
	            for (InetAddress addr : addrs) 
	            {
	                if (!addr.isLoopbackAddress()) 
	                {
	                    String sAddr = addr.getHostAddress().toUpperCase();
	                    boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
	                    if (useIPv4) 
	                    {
	                        if (isIPv4) 
	                            return sAddr;
	                    } 
	                    else 
	                    {
	                        if (!isIPv4) 
	                        {
	                            int delim = sAddr.indexOf('%'); // drop IPv6 scope suffix
	                            return delim<0 ? sAddr : sAddr.substring(0, delim);
	                        }
	                    }
	                }
	            }
	        }
	    } catch (Exception ex) { } // for now eat exceptions
	    
	    // if can't get wlan interface address, goes to find ap.
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) 
	        {
        		String checkInterfaceName = intf.getName();
        		if(checkInterfaceName.length() > 2)
        		{
        			if(checkInterfaceName.substring(0, 2).equalsIgnoreCase("ap") == false)
        				continue;
        		} else
        		{
        			continue;
        		}
	            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
	            for (InetAddress addr : addrs) 
	            {
	                if (!addr.isLoopbackAddress()) 
	                {
	                    String sAddr = addr.getHostAddress().toUpperCase();
	                    boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
	                    if (useIPv4) 
	                    {
	                        if (isIPv4) 
	                            return sAddr;
	                    } 
	                    else 
	                    {
	                        if (!isIPv4) 
	                        {
	                            int delim = sAddr.indexOf('%'); // drop IPv6 scope suffix
	                            return delim<0 ? sAddr : sAddr.substring(0, delim);
	                        }
	                    }
	                }
	            }
	        }
	    } catch (Exception ex) { } // for now eat exceptions
	    
	    return "";
	}
	
	/**
	 * Returns the broadcast address of an up, non-loopback wlan or ap interface whose address
	 * equals checkIPAddress; IPv6 addresses have no broadcast, so only IPv4 matches give a result,
	 * and null is returned otherwise.
	 */
	public static InetAddress getBroadcastAddressByIP(String checkIPAddress) 
	{
		InetAddress broadcastAddress = null;
		try 
		{
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) 
			{
				if(intf.isLoopback())
					continue;
				
				if(intf.isUp() == false)
					continue;
				// only wlan or ap interfaces are checked
				boolean enterNextIP = true;
				
				
				String checkInterfaceName = intf.getName();
				if(checkInterfaceName.length() > 4)
				{
					if(checkInterfaceName.substring(0, 4).equalsIgnoreCase("wlan"))
						enterNextIP = false;
				}
				
				if(checkInterfaceName.length() > 2)
				{
					if(checkInterfaceName.substring(0, 2).equalsIgnoreCase("ap"))
						enterNextIP = false;
				}
				
				if (enterNextIP)
					continue;
				
			    // The break ends only this inner loop, so a later interface with the same address
			    // would replace the result.
			    for (InterfaceAddress interfaceAddress : intf.getInterfaceAddresses()) 
			    {
			    	InetAddress addr = interfaceAddress.getAddress();
			        String sAddr = addr.getHostAddress().toUpperCase();
			        if(sAddr.compareToIgnoreCase(checkIPAddress) == 0)
			        {
			        	InetAddress broadcast = interfaceAddress.getBroadcast();
			        	if (broadcast != null) 
			        	{
			        		broadcastAddress = broadcast;
			        		break;
			            }
			        }
			    }
			}
		}catch (Exception ex) { }
		return broadcastAddress;	 
	}

	
	/**
	 * Takes the text between the first begin tag and the first end tag; "<A>x</A>" with tag A
	 * gives "x", and a missing tag or an end tag before the content gives an empty string.
	 */
	private String QueryXML(String wholeXML, String tag)
	{
		String data = "";
		
		String beginTag = String.format("<%s>", tag);
		String endTag = String.format("</%s>", tag);
		
		int beginIndex = wholeXML.indexOf(beginTag);
		int endIndex = wholeXML.indexOf(endTag);
		
		if(beginIndex == -1)
			return data;
		
		if(endIndex == -1)
			return data;
		
		beginIndex += beginTag.length();
		
		if(beginIndex <= endIndex)
		{
			data = wholeXML.substring(beginIndex, endIndex);
		}

		return data;
	}
	
	private void cleanoutPreviousReceivedSnapshotFile()
	{
	}
	
	/**
	 * Recurses into directories, but removes only entries whose names contain .png and returns
	 * false for every other name, so a directory itself is never removed.
	 */
	private static boolean delete(File dir)
	{
		boolean deleted = false;
	    if (dir != null && dir.isDirectory()) 
	    {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) 
	        {
	            boolean success = delete(new File(dir, children[i]));
	            if (!success) 
	            {
	                return false;
	            }
	        }
	    }
	    
	    String tempCheckingFileName = dir.getName();
	    if(tempCheckingFileName.contains(".png"))
	    {
	    	deleted = dir.delete();
	    }
	    return deleted;
	}
	
	// get file name from a string include path.
	private String getFileName(String filePath)
	{
		// If there is no backslash, lastIndexOf returns -1 and the whole string is returned.
		String filename = filePath.substring(filePath.lastIndexOf("\\")+1);
		return filename;
	}
	
	/**
	 * Files pulled in deploy modes 1 and 2 keep their remote name, split on '/' for Android peers
	 * and on '\\' otherwise; mode 0 splits on whichever separator comes last; non-normal files get
	 * a random UUID name ending in .png, so they can be removed by delete.
	 */
	private String getTempFilePath(String originalFilePath, boolean normalFile, 
			int askToDeployMode, boolean donNotDelete, boolean isAndroid)
	{   
		UUID uuid = UUID.randomUUID();
		String randomUUIDString = uuid.toString();
		String tempFileName;
		
		if(normalFile)
		{
			if((askToDeployMode == 1) || (askToDeployMode == 2))
			{
				String filename = "";
				if(isAndroid)
				{
					filename = originalFilePath.substring(originalFilePath.lastIndexOf("/")+1);
				} 
				else 
				{
					filename = originalFilePath.substring(originalFilePath.lastIndexOf("\\")+1);
				}
				tempFileName = filename;
			} else {
				String filename = originalFilePath.substring(Math.max(originalFilePath.lastIndexOf("/"), originalFilePath.lastIndexOf("\\"))+1);
				tempFileName = filename;
			}
		} else 
		{
			tempFileName = String.format("%s.png", randomUUIDString);
		}
		
		// Every temp file is placed directly in the media download folder, so a name that already
		// exists there is overwritten.
		File tempFile = new File(this.getDefaultMediaDownloadPath(), tempFileName);
		
		return tempFile.getAbsolutePath();
	}
	
	// Converts line feeds to Windows CRLF separators, dropping existing CRs.
	private String convertJavaLineFeedToWindowsLineSeparator(CharSequence text) 
	{
	    // Bare CRs are dropped, and each LF becomes CRLF: "a\r\nb\rc" becomes "a\r\nbc", and
	    // "a\nb" becomes "a\r\nb".
	    if (text == null || (text != null && text.length() == 0)) {
	        return "";
	    }

	    StringBuilder out = new StringBuilder(text.length());
	    for (int i = 0; i < text.length(); i++) {
	        char ch = text.charAt(i);
	        if (ch == '\r') {
	            continue;
	        }
	        if (ch == '\n') {
	            out.append("\r\n");
	        } else {
	            out.append(ch);
	        }
	    }
	    return out.toString();
	}
	
	/**
	 * Returns true only when the file exists and has a length greater than zero.
	 */
	private boolean checkFileExistedAndNotZeroSize(String file)
	{
		boolean existed = true;
		File checkFile = new File(file);
		if(checkFile.exists())
		{
			long length = checkFile.length();
			if(length == 0)
				existed = false;
		} else
		{
			existed = false;
		}

		return existed;
	}
	
	/**
	 * Sends the deployment outcome as a PROCESSCMD request on its own thread; Success is the text
	 * "true" or "false".
	 */
	public void sendDeploymentResultViaTCP(final String ipAddress, 
			final String deploymentUUID, final boolean success, 
			final String reason, final boolean isAndroid)
	{
		Thread t_broadcast = new Thread() {
			public void run() {
				try {
					String requestString = String.format("<OTIMSG><CMD>SendDeploymentResult</CMD><UUID>%s</UUID><Success>%s</Success><Reason>%s</Reason></OTIMSG>",
							deploymentUUID,
							Boolean.toString(success),
							reason);
					
					requestForAcceptDisplayThread(ipAddress, requestString, isAndroid);
				} catch(Exception ex)
				{
					ex.printStackTrace();
					Log.i(LOG_TAG_FOR_THIS_CLASS, "sendDeploymentResultViaTCP() failure, reason: " + ex.getMessage());
				}
			}
		};
		
		t_broadcast.start();
	}
	
	/**
	 * Copies all of src into dst through file channels, overwriting dst.
	 */
	public void copy(File src, File dst) throws IOException 
	{
	    FileInputStream inStream = new FileInputStream(src);
	    FileOutputStream outStream = new FileOutputStream(dst);
	   
	    FileChannel inChannel = inStream.getChannel();
	    FileChannel outChannel = outStream.getChannel();
	    inChannel.transferTo(0, inChannel.size(), outChannel);
	   
	    inStream.close();
	    outStream.close();
	}
	
	/**
	 * Uses a fixed Media subfolder under external storage, or under the data directory when the
	 * storage state is null, creates it if it is missing, and returns its absolute path even if
	 * creation fails.
	 */
	public static String getDefaultMediaDownloadPath()
	{
		File directory = null;
		String path = "";
		if(Environment.getExternalStorageState() == null)
		{
			directory = new File(Environment.getDataDirectory()
					+ "/ADPlayer/Media");

			if(!directory.exists())
			{
				Log.i(LOG_TAG_FOR_THIS_CLASS, "the drirectory didn't existed, create it..."
						+ "'" + directory.getAbsolutePath() + "'");
				directory.mkdirs();
			} 
		} else if(Environment.getExternalStorageState() != null)
		{
			directory = new File(Environment.getExternalStorageDirectory()
					+ "/ADPlayer/Media");
			if(!directory.exists())
			{
				Log.i(LOG_TAG_FOR_THIS_CLASS, "the drirectory didn't existed (2), create it..."
						+ "'" + directory.getAbsolutePath() + "'");
				boolean success = directory.mkdirs();
				Log.i(LOG_TAG_FOR_THIS_CLASS, 
						"after create folder, success: " 
								+ Boolean.toString(success));
			}
		}
		if(directory!=null)
		{
			path = directory.getAbsolutePath();
		}
		return path;
	}
	
	/**
	 * On a non-empty result, sends an app-wide broadcast intent carrying the XML, which registered
	 * receivers for that action can pick up; an empty result sends nothing.
	 */
	public void getRemoteDeployedPlayProfileList(final String ipAddress)
	{
		Thread t_broadcast = new Thread() {
			public void run() {
				try {
					String result = getPairedPCXMLViaTCP(ipAddress);
					if(result.length() > 0)
					{
						Intent BroadCast = new Intent("com.galmetec.androidshadow.MainActivity.BroadcastRecv");
						BroadCast.putExtra("sendGetPairedPCList", "1");
						BroadCast.putExtra("pairedPCXML",result);
						caller_context.sendBroadcast(BroadCast);
					}
				} catch(Exception ex)
				{
					ex.printStackTrace();
					Log.i(LOG_TAG_FOR_THIS_CLASS, "sendRequestForDisplay() failure, reason: " + ex.getMessage());
				}
			}
		};
		
		t_broadcast.start();
	}
	
	// An empty ipAddress falls back to 127.0.0.1.
	public String getPairedPCXMLViaTCP(String ipAddress)  
	{
		String resultData = "";
		Socket socket = null;
		try {
			byte[] byteBuffer = new byte[MAX_BUFFER_SIZE];
			if(ipAddress.isEmpty())
			{
				ipAddress = "127.0.0.1";
			}
			InetAddress serverAddr = InetAddress.getByName(ipAddress);
			
			socket = new Socket(serverAddr, MainActivity.REMOTECALLLISENER_TCP_LISTEN_PORT_MNG);
			
			OutputStream os = socket.getOutputStream();
			DataInputStream dis = new DataInputStream(socket.getInputStream());

			// The first command need to be send to Android
			// byte 0-9 : "GETPRPCLST"
			String cmd = "GETPRPCLST";
			byte[] sendBuffer = cmd.getBytes("US-ASCII");
			os.write(sendBuffer, 0 , sendBuffer.length);
			
			// Here need to read 4 bytes int of data string length.
			int readLen = dis.read(byteBuffer, 0, 4);
			if(readLen == -1)
			{
				os.close();
				dis.close();
				socket.close();
				return resultData;
			}
			else
			{
				ByteBuffer inArray = ByteBuffer.wrap(byteBuffer).order(ByteOrder.LITTLE_ENDIAN);
				int nDataLength = inArray.getInt();
				Log.i(LOG_TAG_FOR_THIS_CLASS, "Inquiry data size: " + Integer.toString(nDataLength));
				inArray = null;
				
				int nOffset = 0;
 				while(nDataLength > 0)
				{
					int nIntentReadByte = 0;
					if(nDataLength < MAX_BUFFER_SIZE)
					{
						nIntentReadByte = nDataLength;
					} else
					{
						nIntentReadByte = MAX_BUFFER_SIZE;
					}
					
					readLen = dis.read(byteBuffer,0,nIntentReadByte);
					if(readLen == -1)
					{
						Log.i(LOG_TAG_FOR_THIS_CLASS, "GETPLYPLST(): Found remote may close ethe socket connection (2)...");
						dis.close();
						socket.close();
						break;
					}
					// a UTF-16 character may be split between reads: complete it first
					if(readLen % 2 == 1 && readLen < nIntentReadByte)
					{
						dis.readFully(byteBuffer, readLen, 1);
						readLen++;
					}
					nOffset += readLen;
					nDataLength -= readLen;
					
					// Swaps the little-endian bytes to big-endian because Java's UTF-16 decoder
					// assumes big-endian when there is no byte-order mark; for example, 41 00
					// becomes 00 41, which decodes to 'A'.
					byte[] inputData = dataEndingChange(byteBuffer, readLen);
					String workingData = new String(inputData, 0, readLen, Charset.forName("UTF-16"));
					resultData += workingData;
				}
				
				os.close();
				dis.close();
				socket.close();
			}
			
		} catch(Exception ex)
		{
			ex.printStackTrace();
			Log.i(LOG_TAG_FOR_THIS_CLASS, "sendClipboardDataViaTCP() failure, reason: " + ex.getMessage());
			try {
				if(socket != null)
					socket.close();
			} catch (IOException e) {
			}
		}
		return resultData;
	}
}
