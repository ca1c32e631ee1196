import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the program against two devices that the test itself plays on 127.0.0.1:4067, and checks
 * the exact messages they get and what the windows show. A detection takes about 13 s.
 */
public class NTIDiscoverTest {
	/**
	 * Each SETINFO reply carries name, MAC, IP address, mask and gateway, ending in a carriage
	 * return.
	 */
	static final String ALPHA = "00:11:22:33:44:55", BETA = "00:11:22:33:44:66";
	static final String[] DEVICES = {
		"NTIWS SETINFO Alpha " + ALPHA + " 10.0.0.5 255.255.255.0 10.0.0.1\r",
		"NTIWS SETINFO Beta " + BETA + " 10.0.0.6 255.255.0.0 10.0.0.1\r" };
	/** The same devices with a reply between them that is no full SETINFO line, so gets no row. */
	static final String[] WITH_STRAY = { DEVICES[0], "NTIWS SETINFO Gamma\r", DEVICES[1] };
	/**
	 * Bound once for the whole class, so every message the program sends in any test arrives here.
	 */
	static DatagramSocket devices;
	/**
	 * Set only by receive, so detect must receive GETINFO before it can send any reply.
	 */
	static SocketAddress program;
	static NTIDiscover app;

	@BeforeClass
	public static void start() throws Exception {
		// Binding before main runs means no message the program sends at startup is lost; setup
		// fails if the port is already taken.
		devices = new DatagramSocket(4067, InetAddress.getByName("127.0.0.1"));
		NTIDiscover.main(new String[] { "127.0.0.1" });
		// main returns without handing back the window, so it is found among the open frames; app
		// stays null if none is an NTIDiscover.
		for(Frame f : Frame.getFrames()) {
			if(f instanceof NTIDiscover) {
				app = (NTIDiscover)f;
			}
		}
	}

	/** The next message the devices get, or null when none comes within ms. */
	static String receive(int ms) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[256], 256);
		devices.setSoTimeout(ms);
		try {
			devices.receive(packet);
		} catch(SocketTimeoutException none) {
			return null;
		}
		// Replies must go to the port the program sent from, which is only known from a received
		// packet.
		program = packet.getSocketAddress();
		return new String(packet.getData(), 0, packet.getLength());
	}

	/** Presses a button, Enter in a field, or the close box of a window, on the event thread. */
	static void press(Component c) {
		// invokeLater returns at once, so callers learn the outcome through receive or dialog
		// rather than right after press.
		SwingUtilities.invokeLater(() -> {
			if(c instanceof JButton) {
				((JButton)c).doClick();
			} else if(c instanceof TextField) {
				c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, ""));
			} else {
				// Any component that is neither a JButton nor a TextField is cast to Window, so
				// only windows may be passed here.
				c.dispatchEvent(new WindowEvent((Window)c, WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	/** Waits for the showing message dialog, closes it and returns its message. */
	static String dialog() throws Exception {
		// 300 polls of 100 ms give the dialog about 30 s to appear.
		for(int i=0;i<300;i++) {
			for(Window w : Window.getWindows()) {
				if(w instanceof JDialog && w.isShowing()) {
					JOptionPane pane = (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
					// Hiding the modal dialog ends its blocking show, so the program's code after
					// the dialog can go on.
					SwingUtilities.invokeAndWait(() -> w.setVisible(false));
					return String.valueOf(pane.getMessage());
				}
			}
			Thread.sleep(100);
		}
		fail("no dialog showed");
		return null;
	}

	/** Row 0 and 1 are the devices; in row 2, columns 2 to 4 are Submit All, Refresh and Close. */
	static Component cell(int row, int column) {
		// The first seven components form a header row and each row has seven, so Refresh at row
		// 2, column 3 is component 7 + 14 + 3 = 24.
		return app.frm.getContentPane().getComponent(7 + row * 7 + column);
	}

	static String text(int row, int column) {
		Component c = cell(row, column);
		// Columns 0 and 1 are Labels and 2 to 4 are TextFields; any other column fails the cast.
		return c instanceof Label ? ((Label)c).getText() : ((TextField)c).getText();
	}

	/** Presses Detect or Refresh, answers GETINFO with the replies and waits for the list. */
	static void detect(Component button, String... replies) throws Exception {
		press(button);
		assertEquals("NTIWS GETINFO\r", receive(5000));
		for(String reply : replies) {
			// reply.length() equals the byte count only because the replies are ASCII.
			devices.send(new DatagramPacket(reply.getBytes(), reply.length(), program));
		}
		// With no replies the list never shows, so the wait is skipped and the caller waits for a
		// dialog instead.
		for(int i=0;i<300 && replies.length > 0 && !app.frm.isShowing();i++) {
			Thread.sleep(100);
		}
	}

	static void listed() throws Exception {
		if(!app.frm.isShowing()) {
			// Component 0 of the main window is the Detect button.
			detect(app.getContentPane().getComponent(0), DEVICES);
		}
	}

	/** Detects anew, with Refresh when the list shows. */
	static void relisted(String... replies) throws Exception {
		detect(app.frm.isShowing() ? cell(2, 3) : app.getContentPane().getComponent(0), replies);
	}

	static void expect(String... messages) throws Exception {
		for(String message : messages) {
			assertEquals(message, receive(5000));
		}
		// 500 ms of silence shows that nothing beyond the expected messages was sent.
		assertNull(receive(500));
	}

	@Test
	public void detectListsEveryDeviceThatAnswers() throws Exception {
		JButton button = (JButton)app.getContentPane().getComponent(0);
		// A second press while the replies are collected must not lose them
		Timer again = new Timer(2000, e -> button.doClick());
		again.setRepeats(false);
		again.start();
		detect(button, DEVICES);
		assertTrue(app.frm.isShowing());
		// Seven header components, two device rows of seven and five in the last row make 26.
		assertEquals(7 * 3 + 5, app.frm.getContentPane().getComponentCount());
		String[][] rows = {
			{ "Alpha", ALPHA, "10.0.0.5", "255.255.255.0", "10.0.0.1" },
			{ "Beta", BETA, "10.0.0.6", "255.255.0.0", "10.0.0.1" } };
		for(int row=0;row<2;row++) {
			for(int column=0;column<5;column++) {
				assertEquals(rows[row][column], text(row, column));
			}
		}
	}

	@Test
	public void detectWithoutAnswerSaysNoDevicesFound() throws Exception {
		detect(app.getContentPane().getComponent(0));
		assertEquals("No Devices Found.", dialog());
		assertFalse(app.frm.isShowing());
	}

	@Test
	public void enterInAFieldSendsAValidChangeAndRevertsAnInvalidOne() throws Exception {
		listed();
		// Each row gives typed text, the value it must be sent as, the parameter code, the success
		// message and the error message.
		String[][] fields = {
			{ "010.0.0.9", "10.0.0.9", "P01", "Alpha's IP Address changed.", "Invalid IP Address" },
			{ "255.0.000.0", "255.0.0.0", "P02", "Alpha's Subnet Mask changed.", "Invalid Subnet Mask" },
			{ "010.0.0.254", "10.0.0.254", "P03", "Alpha's Gateway Address changed.", "Invalid Gateway Address" } };
		for(int f=0;f<3;f++) {
			TextField field = (TextField)cell(0, 2 + f);
			field.setText(fields[f][0]);
			press(field);
			assertEquals("NTIWS SETPARAM " + ALPHA + " " + fields[f][2] + " " + fields[f][1] + "\r", receive(5000));
			assertEquals(fields[f][3], dialog());
			assertEquals(fields[f][1], field.getText());
			// A second Enter with the value unchanged must send nothing.
			press(field);
			expect();
			// Three octets only, an octet over 255, and empty text must each show the error and
			// restore the last accepted value.
			for(String invalid : new String[] { "10.0.0", "10.0.0.256", "" }) {
				field.setText(invalid);
				press(field);
				assertEquals(fields[f][4], dialog());
				assertEquals(fields[f][1], field.getText());
				expect();
			}
		}
	}

	@Test
	public void submitSendsTheChangedFieldsOfItsRowOnly() throws Exception {
		listed();
		// Beta's field is changed so that the check also proves Alpha's Submit ignores other rows.
		TextField other = (TextField)cell(1, 2);
		String before = other.getText();
		other.setText("10.0.1.6");
		((TextField)cell(0, 2)).setText("10.0.1.5");
		((TextField)cell(0, 4)).setText("10.0.1.1");
		// Column 5 is the row's Submit button; the unchanged mask must not be sent.
		press(cell(0, 5));
		assertEquals("NTIWS SETPARAM " + ALPHA + " P01 10.0.1.5\r", receive(5000));
		assertEquals("Alpha's IP Address changed.", dialog());
		assertEquals("NTIWS SETPARAM " + ALPHA + " P03 10.0.1.1\r", receive(5000));
		assertEquals("Alpha's Gateway Address changed.", dialog());
		expect();
		// Restores Beta's text so no pending change carries into later tests.
		other.setText(before);
	}

	@Test
	public void submitAllSendsTheChangedFieldsOfEveryRow() throws Exception {
		// The stray reply gets no row, so Beta stays in row 1.
		relisted(WITH_STRAY);
		((TextField)cell(0, 3)).setText("255.255.240.0");
		((TextField)cell(1, 4)).setText("10.0.2.1");
		press(cell(2, 2));
		assertEquals("NTIWS SETPARAM " + ALPHA + " P02 255.255.240.0\r", receive(5000));
		assertEquals("Alpha's Subnet Mask changed.", dialog());
		assertEquals("NTIWS SETPARAM " + BETA + " P03 10.0.2.1\r", receive(5000));
		assertEquals("Beta's Gateway Address changed.", dialog());
		expect();
	}

	@Test
	public void blinkLedTogglesBlinkingAndOff() throws Exception {
		listed();
		// Column 6 is the row's Blink LED button, whose text tracks the LED state.
		JButton blink = (JButton)cell(1, 6);
		press(blink);
		expect("NTIWS BLINKLED " + BETA + "\r");
		assertEquals("Blinking...", blink.getText());
		press(blink);
		expect("NTIWS LEDOFF " + BETA + "\r");
		assertEquals("Blink LED", blink.getText());
	}

	@Test
	public void refreshListsTheValuesTheDevicesAnswerNow() throws Exception {
		listed();
		detect(cell(2, 3), "NTIWS SETINFO Alpha " + ALPHA + " 10.0.3.5 255.255.255.0 10.0.3.1\r",
				"NTIWS SETINFO Beta " + BETA + " 10.0.0.6 255.255.255.128 10.0.0.1\r");
		assertEquals("10.0.3.5", text(0, 2));
		assertEquals("10.0.3.1", text(0, 4));
		assertEquals("255.255.255.128", text(1, 3));
	}

	@Test
	public void closeAfterRefreshSendsLedOffOnceToEveryDevice() throws Exception {
		listed();
		detect(cell(2, 3), WITH_STRAY);
		press(cell(2, 4));
		// Each device gets LEDOFF exactly once, even after Refresh replaced the list and a stray
		// reply came in.
		expect("NTIWS LEDOFF " + ALPHA + "\r", "NTIWS LEDOFF " + BETA + "\r");
		assertFalse(app.frm.isShowing());
	}

	@Test
	public void closingTheListWindowSendsLedOffToEveryDevice() throws Exception {
		relisted(WITH_STRAY);
		// Passing the frame makes press dispatch WINDOW_CLOSING rather than clicking Close.
		press(app.frm);
		expect("NTIWS LEDOFF " + ALPHA + "\r", "NTIWS LEDOFF " + BETA + "\r");
		assertFalse(app.frm.isShowing());
	}
}
