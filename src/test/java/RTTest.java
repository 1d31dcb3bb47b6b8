/*
 * Runs the RT applet end to end against DeviceServer on port 80. A one-time setup copies the
 * served folder to a temp directory, writes page variants into it, starts the server on a daemon
 * thread and waits until the port accepts connections. Each test opens a page through AppletViewer
 * and rewrites devices.txt to set what the server reports. It then checks the applet's labels,
 * colours, icon borders, dialogs and status line, using helpers that build bit fields, walk
 * component trees, find dialogs by title and fire AWT events. After each test the applet and
 * windows are torn down and devices.txt is restored, so no test sees another's state.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * RT in the AppletViewer stand-in against the DeviceServer stand-in on port 80, serving a copy of
 * the example page and data. test.html is the example page polling only once, with device 2
 * given command 2 instead of 0; perm0.html is test.html with RTPERM 0, nogray.html without
 * GRAYICON and nostatus.html with no status points on device 0.
 */
class RTTest
{
	static Path www;
	/**
	 * Set by open(); close() reads rt to decide whether the applet still needs destroying.
	 */
	AppletViewer viewer;
	RT rt;

	@BeforeAll
	static void server () throws Exception
	{
		www = Files.createTempDirectory ("rt");
		for (Path f : Files.newDirectoryStream (Path.of ("stubs/www"))) Files.copy (f, www.resolve (f.getFileName ()));
		// Each replace matches exact attribute text; when it finds no match the page comes back
		// unchanged, so a variant would silently behave like rt.html.
		String page = Files.readString (www.resolve ("rt.html"))
			.replace ("\"TIMEOUT\" value=\"2000\"", "\"TIMEOUT\" value=\"179999\"")
			.replace ("\"CMDDISP-2\" value=\"0\"", "\"CMDDISP-2\" value=\"2\"");
		Files.writeString (www.resolve ("test.html"), page);
		// The variants start from the already edited page, so each also keeps the raised TIMEOUT
		// and device 2's command change.
		Files.writeString (www.resolve ("perm0.html"), page.replace ("\"RTPERM\" value=\"1\"", "\"RTPERM\" value=\"0\""));
		Files.writeString (www.resolve ("nogray.html"), page.replace ("<param name=\"GRAYICON\" value=\"gray.gif\">", ""));
		Files.writeString (www.resolve ("nostatus.html"), page.replace ("<param name=\"DIG-VALS-S-0\" value=\"off.gif|on.gif|off.gif|on.gif\">", ""));
		// DeviceServer.main loops on accept forever, so it needs its own thread; marking it daemon
		// keeps it from holding the JVM open after the tests.
		Thread t = new Thread (() ->
		{
			try
			{
				DeviceServer.main (new String[] {www.toString ()});
			}
			catch (Exception e)
			{
				// Runnable cannot throw checked exceptions; if binding port 80 fails the thread
				// ends and the waitFor below fails after its timeout.
				throw new RuntimeException (e);
			}
		});
		t.setDaemon (true);
		t.start ();
		// A connection succeeds only once the server socket is bound, so the tests never race the
		// server's startup.
		waitFor (() ->
		{
			try (Socket s = new Socket ("localhost", 80))
			{
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		});
	}

	@AfterEach
	void close () throws Exception
	{
		// Skipped when a test already destroyed the applet, since running is then false.
		if (rt != null && rt.running) rt.destroy ();
		// Disposing every window, including the viewer and any toolbar or alarm dialogs, keeps
		// dialog() and shown() from finding leftovers in the next test.
		for (Window w : Window.getWindows ()) w.dispose ();
		// One test deletes devices.txt, so the file is copied back rather than edited;
		// REPLACE_EXISTING covers the usual case where it still exists.
		Files.copy (Path.of ("stubs/www/devices.txt"), www.resolve ("devices.txt"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	RT open (String page) throws Exception
	{
		// The AppletViewer constructor reads the page and calls init and start on this thread, so
		// the applet is already running when open returns.
		viewer = new AppletViewer (new URL ("http://localhost/" + page));
		rt = (RT) viewer.applet;
		return rt;
	}

	/** A devices.txt line: uid|address|values, then the four hex fields from their bit numbers. */
	static String dev (String head, int[] status, int[] inputs, int[] outputs, int... alarm)
	{
		// With no alarm bits the last field is 32 zeros, so dev("101|7|1|2|3", on(0), on(), on())
		// ends in a status field of 31 zeros and a 1, then three all-zero fields.
		return head + "|" + hex (status) + "|" + hex (inputs) + "|" + hex (outputs) + "|" + hex (alarm);
	}

	static String hex (int... bits)
	{
		// Each listed bit number is set, so hex(0, 6) is 1 + 64 = 0x41, padded to 31 zeros
		// followed by the 2 digits 41; bit 0 is always the last digit.
		BigInteger b = BigInteger.ZERO;
		for (int bit : bits) b = b.setBit (bit);
		// The format only pads, so a bit number of 128 or more would give more than 32 digits.
		return String.format ("%032x", b);
	}

	static int[] on (int... bits)
	{
		return bits;
	}

	static void devices (String... lines) throws Exception
	{
		// The whole file is replaced; the server reads it again per request, so the next poll or
		// updateData sees the new lines.
		Files.writeString (www.resolve ("devices.txt"), String.join ("\n", lines) + "\n");
	}

	static void waitFor (BooleanSupplier condition) throws Exception
	{
		// Up to 100 checks 50 ms apart, about 5 seconds; the final assertTrue evaluates once more,
		// so a condition that turns true after the last sleep still passes.
		for (int i = 0; i < 100 && !condition.getAsBoolean (); i++) Thread.sleep (50);
		assertTrue (condition.getAsBoolean ());
	}

	static List<Component> all (Container c)
	{
		// Pre-order, depth-first: each child is listed before its own descendants, and the
		// starting container itself is left out.
		List<Component> list = new ArrayList<> ();
		for (Component k : c.getComponents ())
		{
			list.add (k);
			if (k instanceof Container) list.addAll (all ((Container) k));
		}
		return list;
	}

	static List<String> texts (Container c)
	{
		List<String> list = new ArrayList<> ();
		for (Component k : all (c))
		{
			// Texts come out in all() order and are trimmed, so padded labels still compare equal
			// to plain strings.
			if (k instanceof Label) list.add (((Label) k).getText ().trim ());
			if (k instanceof Checkbox) list.add (((Checkbox) k).getLabel ().trim ());
		}
		return list;
	}

	static Dialog dialog (String title) throws Exception
	{
		// A one-element array lets the lambda store its result, since captured locals must be
		// effectively final.
		Dialog[] found = new Dialog[1];
		waitFor (() ->
		{
			for (Window w : Window.getWindows ())
				if (w instanceof Dialog && w.isVisible () && ((Dialog) w).getTitle ().equals (title)) found[0] = (Dialog) w;
			return found[0] != null;
		});
		return found[0];
	}

	static boolean shown (String title)
	{
		// Checks once without waiting, so it suits asserting that a dialog is absent.
		for (Window w : Window.getWindows ())
			if (w instanceof Dialog && w.isVisible () && ((Dialog) w).getTitle ().equals (title)) return true;
		return false;
	}

	/** Presses a button from the event queue, as a click does: modal dialogs block there. */
	static void press (Container c, String label)
	{
		// Every button with that label gets a press queued; the handler runs later on the event
		// thread, so callers wait with waitFor or dialog() before checking results.
		for (Component k : all (c))
			if (k instanceof Button && ((Button) k).getLabel ().equals (label))
				EventQueue.invokeLater (() -> k.dispatchEvent (new ActionEvent (k, ActionEvent.ACTION_PERFORMED, ((Button) k).getActionCommand ())));
	}

	static void tick (Checkbox cb, boolean state)
	{
		// setState alone fires no ItemEvent, so the event is dispatched by hand to reach the
		// applet's item listener on this thread.
		cb.setState (state);
		cb.dispatchEvent (new ItemEvent (cb, ItemEvent.ITEM_STATE_CHANGED, cb, state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
	}

	static void mouse (Component c, int id)
	{
		// The event is at point (1, 1) with click count 1, no modifiers and no popup trigger;
		// dispatch is synchronous.
		c.dispatchEvent (new MouseEvent (c, id, 0, 0, 1, 1, 1, false));
	}

	String hover (Component c)
	{
		mouse (c, MouseEvent.MOUSE_ENTERED);
		// The status label is what the viewer's showStatus writes, read right after the
		// synchronous enter event.
		return viewer.status.getText ();
	}

	static boolean border (RT.ImageLabel icon) throws Exception
	{
		// border is a private field of ImageLabel, read by reflection; renaming it makes
		// getDeclaredField throw.
		Field f = RT.ImageLabel.class.getDeclaredField ("border");
		f.setAccessible (true);
		return f.getBoolean (icon);
	}

	/** Ticks the devices, opens Commands and ticks the command with that text. */
	Dialog commands (String command, int... devices) throws Exception
	{
		// Ticking a device first brings up the toolbar that holds the Commands button.
		for (int d : devices) tick (rt.disp[d].cb, true);
		press (dialog ("Run Time Toolbar"), "Commands");
		Dialog d = dialog ("Available Commands...");
		// Every checkbox whose label equals the text is ticked; setState fires no event, so only
		// the state read at Send time matters.
		for (Component k : all (d))
			if (k instanceof Checkbox && ((Checkbox) k).getLabel ().equals (command)) ((Checkbox) k).setState (true);
		return d;
	}

	// Job 1
	@Test
	void startBuildsOnePanelPerDevice () throws Exception
	{
		open ("test.html");
		// Three panels, one per device the page lists.
		assertEquals (3, rt.dnr);
		List<String> texts = texts (rt);
		assertTrue (texts.containsAll (List.of ("007 Cold room 1", "Typ: Cabinet controller", "Sel.", "Door", "Alarm input",
			"012 Freezer 2", "High pressure", "130 Display case 3")));
		assertTrue (rt.disp[0].analogiche_value[4].getText ().startsWith ("Humidity"));
		assertEquals (2, all (rt.disp[0].digitali_stati_value[0].getParent ()).stream ().filter (k -> k instanceof RT.ImageLabel).count ());
		assertEquals (3, all (rt.disp[0].digitali_output_value[0].getParent ()).stream ().filter (k -> k instanceof RT.ImageLabel).count ());
		for (Window w : Window.getWindows ())
			if (w instanceof Dialog && ((Dialog) w).getTitle ().equals ("Please Wait...")) assertFalse (w.isVisible ());

		// The first applet is destroyed so its polling ends before a page without GRAYICON is
		// opened.
		rt.destroy ();
		open ("nogray.html");
		assertEquals (3, rt.dnr);
	}

	// Job 2: the page's own poll
	@Test
	void pollingFollowsTheServer () throws Exception
	{
		open ("rt.html");
		// rt.html keeps its own timeout, and the file is written after open, so the value can only
		// arrive through the applet's own polling.
		devices (dev ("101|7|5.5|4.0|-6.5|3.9|71", on (0, 1), on (2), on (1)));
		waitFor (() -> rt.disp[0].analogiche_value[0].getText ().equals ("Room    5.5 C"));
		assertEquals (Color.blue, rt.disp[0].digitali_input[2].getForeground ());
		assertEquals (rt.color_dioff, rt.disp[0].digitali_input[0].getForeground ());
		assertTrue (border (rt.disp[0].digitali_output_value[1]));
		assertFalse (border (rt.disp[0].digitali_output_value[0]));
		assertTrue (border (rt.disp[0].digitali_stati_value[1]));
	}

	// Job 3
	@Test
	void linkFailureAndNolinkLook () throws Exception
	{
		devices (dev ("101|7|5.5|4.0|-6.5|3.9|71", on (1), on (0), on (0)), dev ("102|12|1|2|3", on (0, 6), on (0), on (4), 127));
		open ("test.html");
		// test.html polls once, so updateData is called directly to get one synchronous update.
		rt.updateData ();
		assertEquals ("Room - - - C", rt.disp[0].analogiche_value[0].getText ());
		assertEquals (rt.color_dioff, rt.disp[0].digitali_input[0].getForeground ());
		assertFalse (border (rt.disp[0].digitali_output_value[0]));
		assertFalse (border (rt.disp[0].digitali_stati_value[1]));

		assertEquals ("Room - - - C", rt.disp[1].analogiche_value[0].getText ());
		assertEquals (rt.color_dioff_nl, rt.disp[1].digitali_input[0].getForeground ());
		assertEquals (viewer.getImage (new URL ("http://localhost/gray.gif")), rt.disp[1].digitali_stati_value[0].getImage ());
		assertEquals ("Status: no link", hover (rt.disp[1].digitali_stati_value[0]));
		assertEquals ("Status: no link", hover (rt.disp[1].digitali_input[0]));

		rt.destroy ();
		// nostatus.html drops device 0's status images; device 1's values must still show.
		devices (dev ("101|7|1|2|3|4|5", on (0), on (), on (), 127), dev ("102|12|8.8|2|3", on (0), on (), on ()));
		open ("nostatus.html");
		rt.updateData ();
		assertEquals ("Room - - - C", rt.disp[0].analogiche_value[0].getText ());
		assertTrue (rt.disp[1].analogiche_value[0].getText ().contains ("8.8"));
	}

	// Job 4
	@Test
	void alarmBlinksUntilCleared () throws Exception
	{
		devices (dev ("101|7|1|2|3|4|5", on (0), on (), on (), 3));
		open ("test.html");
		Label header = rt.disp[0].alarm_label;
		// Waiting for red and then for any other colour shows that the header blinks.
		waitFor (() -> header.getBackground () == Color.red);
		waitFor (() -> header.getBackground () != Color.red);
		devices (dev ("101|7|1|2|3|4|5", on (0), on (), on ()));
		rt.updateData ();
		// The pause lets any pending blink step run, so the header is checked after it could have
		// changed back.
		Thread.sleep (800);
		assertEquals (0, rt.disp[0].alarmState);
		assertEquals (rt.blu_dixell, header.getBackground ());
	}

	// Job 5
	@Test
	void clickingAnAlarmedHeaderShowsItsAlarms () throws Exception
	{
		devices (dev ("101|7|1|2|3|4|5", on (0), on (), on ()), dev ("102|12|1|2|3", on (0), on (), on (), 2));
		open ("test.html");
		rt.updateData ();
		Label header = rt.disp[1].alarm_label;
		mouse (header, MouseEvent.MOUSE_CLICKED);
		Dialog list = dialog ("Device Alarm List");
		assertEquals (List.of ("Freezer 2", "Alarm Type", "Started", "High pressure", "2026-12-17 08:15",
			"High temperature", "2026-12-17 07:58", "", ""), texts (list));
		assertEquals (Color.red, header.getBackground ());
		// Sampled again after a pause: once the list is open the header stays red instead of
		// blinking.
		Thread.sleep (800);
		assertEquals (Color.red, header.getBackground ());
		press (list, "Close");
		waitFor (() -> !list.isVisible ());

		for (Window w : Window.getWindows ()) w.dispose ();
		// Device 0 has no alarm bits, so clicking its header must not open a list.
		mouse (rt.disp[0].alarm_label, MouseEvent.MOUSE_CLICKED);
		assertFalse (shown ("Device Alarm List"));
	}

	// Job 6
	@Test
	void hoveringShowsHints () throws Exception
	{
		devices (dev ("101|7|1|2|3|4|5", on (0, 1), on (), on ()));
		open ("test.html");
		rt.updateData ();
		assertEquals ("Digital Input", hover (rt.disp[0].digitali_input[0]));
		assertEquals ("Status: Stand-by", hover (rt.disp[0].digitali_stati_value[1]));
		assertEquals ("Output: Compressor off", hover (rt.disp[0].digitali_output_value[0]));
		mouse (rt.disp[0].digitali_output_value[0], MouseEvent.MOUSE_EXITED);
		assertEquals ("", viewer.status.getText ());
	}

	// Job 7
	@Test
	void selectionShowsTheToolbar () throws Exception
	{
		open ("test.html");
		tick (rt.disp[0].cb, true);
		Dialog toolbar = dialog ("Run Time Toolbar");
		press (toolbar, "Select All");
		waitFor (() -> rt.disp[2].cb.getState ());
		tick (rt.disp[0].cb, false);
		assertTrue (toolbar.isVisible ());
		press (toolbar, "Deselect All");
		waitFor (() -> !toolbar.isVisible ());
		assertFalse (rt.disp[1].cb.getState ());
		tick (rt.disp[1].cb, true);
		tick (rt.disp[1].cb, false);
		assertFalse (toolbar.isVisible ());
	}

	// Job 8
	@Test
	void commandsDialogOffersCommonCommands () throws Exception
	{
		open ("test.html");
		Dialog d = commands ("", 0, 1);
		assertEquals (List.of ("Start defrost", ""), texts (d));
		press (d, "Exit");
		waitFor (() -> !d.isVisible ());

		// With device 1 unticked only device 2 stays selected, and it shares no command with the
		// others.
		tick (rt.disp[1].cb, false);
		Dialog none = commands ("", 2);
		assertEquals (List.of ("", "No Commands Available!"), texts (none));
		for (Component k : all (none))
			if (k instanceof Button && ((Button) k).getLabel ().equals ("Send")) assertFalse (k.isEnabled ());
	}

	// Job 9
	@Test
	void sendingACommand () throws Exception
	{
		open ("test.html");
		Dialog d = commands ("Stand-by", 0);
		press (d, "Send");
		waitFor (() -> rt.cmdWindowLabel.getText ().equals ("Commands succesfully sent!"));
		assertEquals ("/cgi-bin/devcmd.cgi?CMD_0=STANDBY|1|0|7", rt.pass_url);
		// After a successful send the ticked command is cleared.
		waitFor (() -> !rt.cboxes[1].getState ());
		assertFalse (shown ("Commands Error"));
	}

	// Job 10
	@Test
	void stopHidesTheToolbarUntilStartAndDestroyEndsPolling () throws Exception
	{
		open ("rt.html");
		tick (rt.disp[0].cb, true);
		Dialog toolbar = dialog ("Run Time Toolbar");
		rt.stop ();
		assertFalse (toolbar.isVisible ());
		rt.start ();
		assertTrue (toolbar.isVisible ());
		devices (dev ("101|7|5.5|4.0|-6.5|3.9|71", on (0), on (), on ()));
		waitFor (() -> rt.disp[0].analogiche_value[0].getText ().equals ("Room    5.5 C"));
		rt.destroy ();
		assertFalse (rt.running);
		assertFalse (toolbar.isVisible ());
	}

	@Test
	void bitsAreCountedFromTheRightOfThe32Digits () throws Exception
	{
		// Status bit 6 drives status icon 1, input bit 5 input 1 and output bit 4 output 0; the
		// second set of bits leaves all three off.
		devices (dev ("101|7|1|2|3|4|5", on (0), on (), on ()), dev ("102|12|1|2|3", on (0, 6), on (5), on (4)));
		open ("test.html");
		rt.updateData ();
		assertTrue (border (rt.disp[1].digitali_stati_value[1]));
		assertEquals (rt.color_dioff, rt.disp[1].digitali_input[0].getForeground ());
		assertEquals (Color.blue, rt.disp[1].digitali_input[1].getForeground ());
		assertTrue (border (rt.disp[1].digitali_output_value[0]));

		devices (dev ("101|7|1|2|3|4|5", on (0), on (), on ()), dev ("102|12|1|2|3", on (0, 2, 7, 10), on (4, 1, 9), on (0, 5, 8, 120)));
		rt.updateData ();
		assertFalse (border (rt.disp[1].digitali_stati_value[1]));
		assertEquals (rt.color_dioff, rt.disp[1].digitali_input[1].getForeground ());
		assertFalse (border (rt.disp[1].digitali_output_value[0]));
	}

	@Test
	void onlyANewAlarmPatternBlinksAgain () throws Exception
	{
		devices (dev ("101|7|1|2|3|4|5", on (0), on (), on (), 3));
		open ("test.html");
		rt.updateData ();
		// alarmState goes 1 for a new pattern, 2 once clicked, stays 2 for the same pattern, 1
		// again for a different one and 0 when cleared.
		assertEquals (1, rt.disp[0].alarmState);
		mouse (rt.disp[0].alarm_label, MouseEvent.MOUSE_CLICKED);
		assertEquals (2, rt.disp[0].alarmState);
		rt.updateData ();
		assertEquals (2, rt.disp[0].alarmState);
		devices (dev ("101|7|1|2|3|4|5", on (0), on (), on (), 4));
		rt.updateData ();
		assertEquals (1, rt.disp[0].alarmState);
		devices (dev ("101|7|1|2|3|4|5", on (0), on (), on ()));
		rt.updateData ();
		assertEquals (0, rt.disp[0].alarmState);
		devices (dev ("101|7|1|2|3|4|5", on (0), on (), on (), 4));
		rt.updateData ();
		assertEquals (1, rt.disp[0].alarmState);
	}

	@Test
	void failedRepliesAreListedAndCancelSendsNothing () throws Exception
	{
		// Address 130 has status bit 0 clear, so the server answers 0 for it and the dialog lists
		// it as UNR, while address 12 answers 1.
		devices (dev ("102|12|1|2|3", on (0), on (), on ()), dev ("103|130|1", on (), on (), on ()));
		open ("test.html");
		Dialog d = commands ("Light on", 1, 2);
		press (d, "Send");
		press (dialog ("Warning"), "Cancel");
		waitFor (() -> !shown ("Warning"));
		assertEquals ("", rt.cmdWindowLabel.getText ());

		press (d, "Send");
		Dialog warning = dialog ("Warning");
		assertEquals ("There are 2 devices selected, continue?", texts (warning).get (0));
		press (warning, "Ok");
		waitFor (() -> rt.cmdWindowLabel.getText ().equals ("Commands sent with errors!"));
		assertEquals ("/cgi-bin/devcmd.cgi?CMD_0=LIGHT|0|1|12|130", rt.pass_url);
		assertEquals (List.of ("Display case 3", "Light on", "UNR", "NACK = Not Recognized", "UNR = Unreachable"), texts (dialog ("Commands Error")));

		// Without a line for address 130 the server answers 2, shown as NACK.
		devices (dev ("102|12|1|2|3", on (0), on (), on ()));
		dialog ("Commands Error").dispose ();
		// Every checkbox is ticked again so the resend has a command to send.
		for (Component k : all (d)) if (k instanceof Checkbox) ((Checkbox) k).setState (true);
		press (d, "Send");
		press (dialog ("Warning"), "Ok");
		assertEquals ("NACK", texts (dialog ("Commands Error")).get (2));

		// With devices.txt gone the server's read throws and it closes the connection without a
		// reply, which the applet reports as an error.
		Files.delete (www.resolve ("devices.txt"));
		for (Component k : all (d)) if (k instanceof Checkbox) ((Checkbox) k).setState (true);
		press (d, "Send");
		press (dialog ("Warning"), "Ok");
		waitFor (() -> rt.cmdWindowLabel.getText ().equals ("Error sending commands!"));
	}

	@Test
	void noTickedCommandSendsNothing () throws Exception
	{
		open ("test.html");
		Dialog d = commands ("", 0);
		press (d, "Send");
		Thread.sleep (300);
		// pass_url stays the bare path when no command is ticked.
		assertEquals ("/cgi-bin/devcmd.cgi", rt.pass_url);
		assertEquals ("", rt.cmdWindowLabel.getText ());
	}

	@Test
	void badLinesAreSkippedAndAnErrorEndsThePass () throws Exception
	{
		// Device 101's line has one value too many and is skipped, while 102 still updates.
		devices (dev ("101|7|9.9|2|3|4|5|6", on (0), on (), on ()), dev ("102|12|8.8|2|3", on (0), on (), on ()), dev ("103|130|7.7", on (), on (), on ()));
		open ("test.html");
		rt.updateData ();
		assertFalse (rt.disp[0].analogiche_value[0].getText ().contains ("9.9"));
		assertTrue (rt.disp[1].analogiche_value[0].getText ().contains ("8.8"));

		// Device 101 is missing, so the server answers its uid with an error line; that ends the
		// pass, so devices 1 and 2 keep their earlier values.
		devices (dev ("102|12|6.6|2|3", on (0), on (), on ()), dev ("103|130|5.5", on (0), on (), on ()));
		rt.updateData ();
		assertTrue (rt.disp[1].analogiche_value[0].getText ().contains ("8.8"));
		assertFalse (rt.disp[2].analogiche_value[0].getText ().contains ("5.5"));
	}

	@Test
	void rtperm0DisablesSelectionAndCommands () throws Exception
	{
		open ("perm0.html");
		assertFalse (rt.disp[0].cb.isEnabled ());
		// The command action is fired directly on the event thread, since the disabled checkboxes
		// cannot open the dialog.
		EventQueue.invokeLater (() -> rt.actionPerformed (new ActionEvent (rt, ActionEvent.ACTION_PERFORMED, "Cmd")));
		Thread.sleep (300);
		assertFalse (shown ("Available Commands..."));
	}
}
