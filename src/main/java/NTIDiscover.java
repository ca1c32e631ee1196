/*
 * Finds devices on the local network by broadcasting UDP text commands from local port 4066 to
 * port 4067 and lets the user change each device's IP address, subnet mask and gateway. Pressing
 * Detect or Refresh opens the socket, broadcasts GETINFO and starts a Swing timer. The timer
 * collects replies, then closes the socket and builds a second window with one row per valid
 * reply. The per-row arrays share the slot index j, and `devices` counts the slots. Every later
 * command opens its own socket on port 4066, sends one message and closes it.
 */
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class NTIDiscover extends JFrame   {
	/**
	 * Shown in the main window title.
	 */
	private static String REVISION = "1.0";
	// Where every message is sent; the optional first argument of main replaces it
	private static String BROADCAST = "255.255.255.255";
	// Main Components & Variables
	private TextField[] ipAddr, mask, gtwAddr;
	private Label[] devName, macAddr;
	/**
	 * Last value read from or sent to each device. changeValue compares against it to decide
	 * whether to send, and restores it on invalid input.
	 */
	private String[] ipAddrBackup, maskBackup, gtwAddrBackup;
	private JButton[] bBlink, bSubmit;
	private JButton	bSubmitAll = new JButton("Submit All"),
					bClose = new JButton ("Close"),
					bDetect = new JButton("Detect NTI Devices"),
					bRefresh = new JButton("Refresh");
	/**
	 * Second window holding the device grid; this frame itself only holds the Detect button and
	 * the progress bar.
	 */
	public JFrame frm = new JFrame("NTI Device Discovery");
	public static final int MAX_DEVICES = 60;
	// Networking Variables
	private DatagramSocket serverSocket = null;
	DatagramPacket sendPacket, recvPacket = null;
	/**
	 * Replaced by the bytes of each outgoing message before it is sent.
	 */
	public  byte[] buf = new byte[256];			// Network data buffer
	/**
	 * Reset to 0 by Detect/Refresh, raised by the timer per stored reply, then used as the length
	 * of every per-row array.
	 */
	int devices=0;								// Total number of NTI Devices heard.	
	private Timer timer;
	/**
	 * Its maximum equals MAX_DEVICES, and the timer sets it to its tick count.
	 */
	private JProgressBar progress = new JProgressBar(0, MAX_DEVICES);
	/**
	 * Appcp belongs to this frame, cp to the device window `frm`.
	 */
	private Container Appcp = getContentPane(),
					  cp = frm.getContentPane();
	
	public static void main(String[] args) {
		// An optional address replaces the broadcast target for every message, for example a
		// subnet broadcast address.
		if(args.length > 0) BROADCAST = args[0];
		new NTIDiscover();
	}
	
	/**
	 * Builds only the small Detect window; the listening timer is created here but starts only
	 * from the Detect/Refresh handler.
	 */
	private NTIDiscover() {
		Appcp.setLayout(new FlowLayout());
		Appcp.add(bDetect);
        // Closing this window ends the whole JVM through WindowEventHandler.
        addWindowListener(new WindowEventHandler()); 
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		bDetect.addActionListener(ButtonListener);
		bSubmitAll.addActionListener(ButtonListener);
		bRefresh.addActionListener(ButtonListener);
		bClose.addActionListener(ButtonListener);
		progress.setIndeterminate(false);
		progress.setValue(0);
		progress.setStringPainted(true);
		Appcp.add(progress);
		
		// Turn off the device LEDs when the device list window is closed
		frm.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
		           frm.setVisible(false);
		           for(int j=0;j<devices;j++) {
		           		// Slots whose reply was not a valid SETINFO line have no row and are
		           		// skipped.
		           		if(macAddr[j] == null) continue;
			   			String message = "NTIWS LEDOFF " + macAddr[j].getText() + "\r";
			
			   			progress.setValue(0);
			   				try {
			   				serverSocket = new DatagramSocket(4066);
							InetAddress addr = InetAddress.getByName(BROADCAST);
							buf = message.getBytes();
							sendPacket = new DatagramPacket(buf, buf.length, addr, 4067);
							serverSocket.send(sendPacket);
							serverSocket.setSoTimeout(100);
							}
							catch (IOException ioe)
								{ 
								System.err.println ("Socket error" + ioe);
								}
							finally 
			   					{
			    				serverSocket.close();
			   					}
		           }
			}
		});
		
		// Fires every 100 ms on the Swing event thread. Each tick waits up to 100 ms (the timeout
		// set by Detect) for a single datagram, so at most one reply is stored per tick.
		timer = new Timer(100, new ActionListener() {
			// These fields outlive each Detect press because the listener is created once; devinfo
			// is overwritten from index 0 after `devices` is reset.
			public String[] devinfo = new String[MAX_DEVICES];
			public int counter = 0, len = 0;
			public byte[] mydata;
			
		    public void actionPerformed(ActionEvent evt) {
				// A fresh 256-byte buffer per tick; longer datagrams are cut to 256 bytes.
				byte[] rbuf = new byte[256];
				recvPacket = new DatagramPacket(rbuf, rbuf.length);
				try {
						serverSocket.receive(recvPacket);
						len = recvPacket.getLength();
				
						if(len > 0) {
							mydata = recvPacket.getData();
							// A reply whose first byte is zero is ignored, and after 60 stored
							// replies the rest are dropped. The string spans the whole buffer, so
							// it carries zero bytes after the reply text.
							if(mydata[0] != 0 && devices < MAX_DEVICES) {
								// mark the current device and increment the next position
								devinfo[devices] = new String(mydata);
								System.out.println(rbuf);
								devices++;
								}
							} // read data
					}
				
				catch (SocketTimeoutException timeout)
					{ 
					System.err.println ("Receive error" + timeout);
					}
				catch (IOException ioe)
					{ 
					System.err.println ("Socket cannot be opened \n" + ioe);
					}
				

				counter++;
				progress.setValue(counter);
				// The first true case is counter = 61, so listening spans 61 ticks.
				if(counter > MAX_DEVICES) {   // Done listening for device replies
						timer.stop();
						// Resetting lets the next Detect run a full 61 ticks again.
						counter = 0;
				if(devices > 0) {
					// Frees port 4066 for the per-message sockets that the buttons and changeValue
					// bind.
					serverSocket.close();
					
					// Hidden while rebuilt; removeAll drops the rows from any previous detection.
					cp.setVisible(false);
					// Main Container
					cp.removeAll();
					// Seven columns: the five headers plus two blanks above the Submit and Blink
					// columns. GridLayout fills row by row, so every row must add exactly seven
					// components.
					cp.setLayout(new GridLayout(0, 7, 6, 6));
					
					// Headers
					Label DeviceHeader = new Label("Device");
					DeviceHeader.setAlignment(Label.CENTER);
					DeviceHeader.setFont(new Font("Ariel", Font.BOLD, 12));
					
					Label MACHeader = new Label("MAC Address");
					MACHeader.setAlignment(Label.CENTER);
					MACHeader.setFont(new Font("Ariel", Font.BOLD, 12));
					
					Label IPHeader = new Label("IP Address");
					IPHeader.setAlignment(Label.CENTER);
					IPHeader.setFont(new Font("Ariel", Font.BOLD, 12));
					
					Label MaskHeader = new Label("Mask");
					MaskHeader.setAlignment(Label.CENTER);
					MaskHeader.setFont(new Font("Ariel", Font.BOLD, 12));
					
					Label GatewayHeader = new Label("Gateway");
					GatewayHeader.setAlignment(Label.CENTER);
					GatewayHeader.setFont(new Font("Ariel", Font.BOLD, 12));
					
					// Adding Headers to Main Container
					cp.add(DeviceHeader);
					cp.add(MACHeader);
					cp.add(IPHeader);
					cp.add(MaskHeader);
					cp.add(GatewayHeader);
					cp.add(new Label(""));
					cp.add(new Label(""));
					// Main Variable Assignments
					devName = new Label[devices];
					macAddr = new Label[devices];
					ipAddr = new TextField[devices];
					mask = new TextField[devices];
					gtwAddr = new TextField[devices];
					// Button Objects
					bBlink = new JButton[devices];
					bSubmit = new JButton[devices];
					// Backup Variables
					ipAddrBackup = new String[devices];
					maskBackup = new String[devices];
					gtwAddrBackup = new String[devices];
					
					String[] parsed;
					for(int j=0;j<devices;j++) {
						// Example: "NTIWS SETINFO name mac ip mask gw\r" followed by zero bytes
						// splits into 7 tokens, and the last one is "gw\r" plus the zero bytes.
						parsed = devinfo[j].split(" ");
						// Only replies of the form "NTIWS SETINFO name mac ip mask gateway" get a
						// row. For any other reply, that index in the arrays stays null, and the loops
						// over all rows skip it.
						if(parsed.length >= 7 && parsed[0].compareTo("NTIWS") == 0 && parsed[1].compareTo("SETINFO") == 0) {							
							devName[j] = new Label(parsed[2]);
							devName[j].setAlignment(Label.CENTER);
							cp.add(devName[j]);
							
							macAddr[j] = new Label(parsed[3]);
							macAddr[j].setAlignment(Label.CENTER);
							cp.add(macAddr[j]);
							
							ipAddr[j] = new TextField(parsed[4], 10);
							ipAddr[j].addActionListener(TextListener);
							ipAddrBackup[j] = parsed[4].trim();
							cp.add(ipAddr[j]);

							mask[j] = new TextField(parsed[5], 10);
							mask[j].addActionListener(TextListener);
							maskBackup[j] = parsed[5].trim();
							cp.add(mask[j]);
							
							// trim removes the "\r" and the trailing zero bytes, because
							// String.trim strips every char up to U+0020 and the gateway is the
							// last field.
							gtwAddr[j] = new TextField(parsed[6].trim(), 10);
							gtwAddr[j].addActionListener(TextListener);
							gtwAddrBackup[j] = parsed[6].trim();
							cp.add(gtwAddr[j]);
							
							bSubmit[j] = new JButton("Submit");
							bSubmit[j].setToolTipText("Submit Changes for this device.");
							bSubmit[j].addActionListener(ButtonListener);
							cp.add(bSubmit[j]);
							
							bBlink[j] = new JButton("Blink LED");
							bBlink[j].setToolTipText("Device's LEDs will blink on and off.");
							bBlink[j].addActionListener(ButtonListener);
							cp.add(bBlink[j]);
						}										
					}
					// Footer row: two blanks and five buttons fill the seven cells.
					cp.add(new Label(""));
					cp.add(new Label(""));
					cp.add(bSubmitAll);
					bSubmitAll.setToolTipText("Submit Changes for all devices.");
					cp.add(bRefresh);
					bRefresh.setToolTipText("Refresh list of NTI devices on your network.");
					cp.add(bClose);
					bClose.setToolTipText("Exit NTI Discovery Application");
				    frm.pack();
				    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
					Dimension windowSize = frm.getSize();
					// Centred on screen, with each coordinate clamped at 0 when the window is
					// larger than the screen.
					frm.setLocation(Math.max(0, (screenSize.width - windowSize.width)/2), Math.max(0, (screenSize.height - windowSize.height)/2));
				    frm.setVisible(true);
				    cp.setVisible(true);
				} else {
					// With no replies the device window stays hidden and only a dialog is shown.
					cp.setVisible(false);
					serverSocket.close();
					JOptionPane.showMessageDialog(null, "No Devices Found.");						
					progress.setValue(0);
				}
			}
		  }
		}); // end timer
		// Centres the small Detect window; unlike the device window, its position is not clamped.
		pack();
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		int w = getSize().width;
		int h = getSize().height;
		int x = (dim.width-w)/2;
		int y = (dim.height-h)/2;
		setLocation(x, y);
		setTitle("NTIDiscover v"+REVISION);
	    setVisible(true);
	} // end Constructor
	
	/**
	 * Dispatches on the identity of the pressed button; per-row buttons are found by scanning the
	 * bBlink and bSubmit arrays.
	 */
	private ActionListener ButtonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			int j;
		    	JButton src = (JButton)e.getSource();
		    	if(src == bDetect || src == bRefresh) {							// Detect NTI Devices being pressed
		    		// A second press while listening is ignored, so the socket opened for the
		    		// running scan is not replaced.
		    		if(timer.isRunning()) return;		// still listening for the replies of the last press
		    		String message = "";
					int port = 4067;
					frm.setVisible(false);
					cp.setVisible(false);
					// The old rows stay in the arrays until the timer rebuilds them, but `devices`
					// now counts only new replies.
					devices = 0;
					progress.setIndeterminate(false);
					progress.setValue(0);
					progress.setStringPainted(true);
					try {
						// Unlike the other sends, this socket stays open after sending so the
						// timer can receive replies on it; the timer closes it.
						serverSocket = new DatagramSocket(4066);
						InetAddress addr = InetAddress.getByName(BROADCAST);
						message = "NTIWS GETINFO\r";
						buf = message.getBytes();
						sendPacket = new DatagramPacket(buf, buf.length, addr, port);
						serverSocket.send(sendPacket);
						// Set before the timer starts, so no tick's receive can block longer than
						// 100 ms.
						serverSocket.setSoTimeout(100);
						// Receive packets
						timer.start();
						
					}
					catch (IOException ioe)
					{ 
					System.err.println ("Socket error" + ioe);
					}
					catch (SecurityException securityEx) {
						System.err.println ("Security error: Please accept Security Certificate to use this application");
					serverSocket.close();
					}
		    	} else if(src == bSubmitAll) {
		    		for(j=0;j<devices;j++) {
		    			if(macAddr[j] == null) continue;
		    			changeValue(ipAddr[j], j);
		    			changeValue(mask[j], j);
		    			changeValue(gtwAddr[j], j);
		    		}
		    	} else if(src == bClose) {
		    		String message="";
		    		frm.setVisible(false);
		    		progress.setValue(0);
		    		for(j=0;j<devices;j++) {
		    			if(macAddr[j] == null) continue;
			   			message = "NTIWS LEDOFF " + macAddr[j].getText() + "\r";
			   				try {
				   				serverSocket = new DatagramSocket(4066);
								InetAddress addr = InetAddress.getByName(BROADCAST);
								buf = message.getBytes();
								sendPacket = new DatagramPacket(buf, buf.length, addr, 4067);
								serverSocket.send(sendPacket);
								serverSocket.setSoTimeout(100);
								}
								catch (IOException ioe)
									{ 
									System.err.println ("Socket error" + ioe);
									}
							finally 
			   					{
			    				serverSocket.close();
			   					}
		    		}
		    	} else {
		    		// Must be one of the Submit / LED buttons
		    		for(j=0;j<devices;j++) {
		    			String message = "";
		    			String data;
		    			if(src == bBlink[j]) {
			    			data = bBlink[j].getText();
			    			// The button label holds the blink state. "Blink LED" means not
			    			// blinking, so the press sends BLINKLED and relabels the button; any
			    			// other label sends LEDOFF.
			    			if(data.compareTo("Blink LED") == 0) {
				    			bBlink[j].setText("Blinking...");
				    			bBlink[j].setToolTipText("Device's LEDs will stop blinking.");
								message = "NTIWS BLINKLED " + macAddr[j].getText() + "\r";
			    			} else {
				    			bBlink[j].setText("Blink LED");
				    			bBlink[j].setToolTipText("Device's LEDs will blink on and off.");
								message = "NTIWS LEDOFF " + macAddr[j].getText() + "\r";
			    			}
			    			try {
								serverSocket = new DatagramSocket(4066);
								InetAddress addr = InetAddress.getByName(BROADCAST);
								buf = message.getBytes();
								sendPacket = new DatagramPacket(buf, buf.length, addr, 4067);
								serverSocket.send(sendPacket);
								serverSocket.setSoTimeout(100);
		    				}
		    				catch (IOException ioe)
		    					{ 
		    					System.err.println ("Socket error" + ioe);
		    					// The break, like the return after a successful send, ends the
		    					// handler once the matching row is handled; finally closes the
		    					// socket in both cases.
		    					break;
		    					}
		    				finally 
		    					{
		    					serverSocket.close();
		    					}
		    				return;
		    			} else if(src == bSubmit[j]) {
			    			// Change value
			    			changeValue(ipAddr[j], j);
			    			changeValue(mask[j], j);
			    			changeValue(gtwAddr[j], j);
			    			break;
		    			}
		    		}
		    	}
		    }

	};
	
	
	/**
	 * Pressing Enter in a field submits just that field of its row.
	 */
	private ActionListener TextListener = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	TextField src;
		    	src = (TextField)e.getSource();
		    	for(int j=0;j<devices;j++) {
			    if(src == ipAddr[j]) {
			    	changeValue(ipAddr[j], j);
			    	break;
			    } else if(src == mask[j]) {
			    	changeValue(mask[j], j);
			    	break;
		    } else if(src == gtwAddr[j]) {
		    	changeValue(gtwAddr[j], j);
		    	break;
		    }
		    } // end outer for loop		
	}
	};
	
	private void changeValue(Object source, int j)
	{
		String message = "";
		String[] octets = new String[4];			// Octets of source Object
		int dotIndex = -1, type = 0;
		
		try {
			// Figure out if source is Textfield ip, mask, or gateway
			if(source == ipAddr[j]) {
				type = 1;
				// Fewer than three dots throws before the split, for example "10.0.1".
				for(int i=0; i<3; i++)	{
			    	   dotIndex = ipAddr[j].getText().indexOf(".", dotIndex+1);
			    	   if (dotIndex == -1)
			    	   {
			    		   throw new NumberFormatException();
			    	   }
			       }
				// With limit 4, any extra dots stay in the fourth piece, so "1.2.3.4.5" yields
				// "4.5", which parseInt rejects.
				octets = ipAddr[j].getText().split("\\.", 4);
			} else if(source == mask[j]) {
				type = 2;
				for(int i=0; i<3; i++)	{
			    	   dotIndex = mask[j].getText().indexOf(".", dotIndex+1);
			    	   if (dotIndex == -1)
			    	   {
			    		   throw new NumberFormatException();
			    	   }
			       }
				octets = mask[j].getText().split("\\.", 4);
			} else if(source == gtwAddr[j]) {
				type = 3;
				for(int i=0; i<3; i++)	{
			    	   dotIndex = gtwAddr[j].getText().indexOf(".", dotIndex+1);
			    	   if (dotIndex == -1)
			    	   {
			    		   throw new NumberFormatException();
			    	   }
			       }
				octets = gtwAddr[j].getText().split("\\.", 4);
			}
			
		       int[] numbers = new int[4];
		       for(int i=0; i<4; i++) {
		    	   // An empty octet, as in "1..2.3", also throws NumberFormatException. So does a
		    	   // null octet, which is what an unmatched source leaves in `octets`.
		    	   numbers[i] = Integer.parseInt(octets[i]);
		    	   // Covers values such as "256" or "-1" that parseInt accepts.
		    	   if(numbers[i] > 255 || numbers[i] < 0)
		    	   {
		    		   throw new NumberFormatException();
		    	   }
		       }
		       
		       // no exceptions
		       switch (type) {
		       	case 1:
		       		ipAddr[j].setText(numbers[0] + "." + numbers[1] + "." + numbers[2] + "." + numbers[3]);
		       		// The backup is updated before the send, so pressing Submit again with the
		       		// same text sends nothing.
		       		if(ipAddrBackup[j].compareTo(ipAddr[j].getText()) != 0) {
		       			message = "NTIWS SETPARAM " + macAddr[j].getText() + " " + "P01 " + ipAddr[j].getText() + "\r";
		       			ipAddrBackup[j]=ipAddr[j].getText();
		       		}
	       			break;
		       	case 2:
			       	mask[j].setText(numbers[0] + "." + numbers[1] + "." + numbers[2] + "." + numbers[3]);
			       	if(maskBackup[j].compareTo(mask[j].getText()) != 0) {
		       			message = "NTIWS SETPARAM " + macAddr[j].getText() + " " + "P02 " + mask[j].getText() + "\r";
	       			maskBackup[j]=mask[j].getText();
		       		}   
	       			break;
		       	case 3:
			       	gtwAddr[j].setText(numbers[0] + "." + numbers[1] + "." + numbers[2] + "." + numbers[3]);
			       	if(gtwAddrBackup[j].compareTo(gtwAddr[j].getText()) != 0) {
		       			message = "NTIWS SETPARAM " + macAddr[j].getText() + " " + "P03 " + gtwAddr[j].getText() + "\r";
		       			gtwAddrBackup[j]=gtwAddr[j].getText();
			       	}
	       			break;
		       }
		       	// `message` is assigned only when a value differs from its backup, so an unchanged
		       	// field sends nothing and shows no dialog.
		       	if(message != "") {
		       		try {
		       			serverSocket = new DatagramSocket(4066);
	   					InetAddress addr = InetAddress.getByName(BROADCAST);
	   					buf = message.getBytes();
	   					sendPacket = new DatagramPacket(buf, buf.length, addr, 4067);
	   					serverSocket.send(sendPacket);
	   					serverSocket.setSoTimeout(100);
	   					switch(type) {
	   						case 1:
	   							JOptionPane.showMessageDialog(null, devName[j].getText() + "'s IP Address changed.");
	   							break;
	   						case 2:
	   							JOptionPane.showMessageDialog(null, devName[j].getText() + "'s Subnet Mask changed.");
	   							break;
	   						case 3:
	   							JOptionPane.showMessageDialog(null, devName[j].getText() + "'s Gateway Address changed.");
	   							break;   						
	   					}
		       		}
		       		catch (IOException ioe)
	   				{ 
	   				System.err.println ("Socket error" + ioe);
	   				}
	   				finally 
					  {
	    				serverSocket.close();
					  }			       
		       	} // send if
		} catch (NumberFormatException nfe) // end try
		{
			// `type` stays 0 when the source matched no field; no case runs then, and the call
			// ends silently.
			switch (type) {
	   			case 1:
	   				ipAddr[j].setText(ipAddrBackup[j]);
			    	JOptionPane.showMessageDialog(null, "Invalid IP Address");
					break;
	   			case 2:
	   				mask[j].setText(maskBackup[j]);
	   				JOptionPane.showMessageDialog(null, "Invalid Subnet Mask");
					break;
	   			case 3:
	   				gtwAddr[j].setText(gtwAddrBackup[j]);
	   				JOptionPane.showMessageDialog(null, "Invalid Gateway Address");
					break;   						
	   		}
		} // end IP Change
	}
	
	// Exits the application when the main window is closed
	class WindowEventHandler extends WindowAdapter {
        /**
         * Ends the JVM, which also closes the device window.
         */
        public void windowClosing(WindowEvent evt) {
            System.exit(0);
            }
    	}
}
