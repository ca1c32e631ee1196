/*
 * A stand-in for the network devices, which are hardware. Each five arguments
 * NAME MAC IP MASK GATEWAY make one device. It answers the program's UDP messages on
 * 127.0.0.1 port 4067 and keeps each device's address values and LED state.
 *
 * Start it with: java stubs/DeviceStub.java NAME MAC IP MASK GATEWAY [NAME MAC IP MASK GATEWAY ...]
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class DeviceStub {
	public static void main(String[] args) throws IOException {
		int devices = args.length / 5;
		String[][] device = new String[devices][];			// name, mac, ip, mask, gateway
		boolean[] blinking = new boolean[devices];
		for(int j=0;j<devices;j++) {
			device[j] = Arrays.copyOfRange(args, j*5, j*5+5);
		}
		DatagramSocket socket = new DatagramSocket(4067, InetAddress.getByName("127.0.0.1"));
		byte[] buf = new byte[256];
		while(true) {
			DatagramPacket recvPacket = new DatagramPacket(buf, buf.length);
			socket.receive(recvPacket);
			String message = new String(buf, 0, recvPacket.getLength()).trim();
			System.out.println("Received: " + message);
			String[] parsed = message.split(" ");
			if(message.compareTo("NTIWS GETINFO") == 0) {
				// One reply per device, to the port the request came from
				for(int j=0;j<devices;j++) {
					byte[] reply = ("NTIWS SETINFO " + String.join(" ", device[j]) + "\r").getBytes();
					socket.send(new DatagramPacket(reply, reply.length, recvPacket.getSocketAddress()));
				}
				continue;
			}
			for(int j=0;j<devices;j++) {
				if(parsed.length < 3 || parsed[2].compareTo(device[j][1]) != 0) {
					continue;
				}
				if(parsed[1].compareTo("SETPARAM") == 0 && parsed.length == 5) {
					// P01, P02 and P03 select IP address, mask and gateway
					int param = Arrays.asList("P01", "P02", "P03").indexOf(parsed[3]);
					if(param >= 0) {
						device[j][param + 2] = parsed[4];
					}
				} else if(parsed[1].compareTo("BLINKLED") == 0) {
					blinking[j] = true;
				} else if(parsed[1].compareTo("LEDOFF") == 0) {
					blinking[j] = false;
				}
				System.out.println("  " + String.join(" ", device[j]) + " LED " + (blinking[j] ? "blinking" : "off"));
			}
		}
	}
}
