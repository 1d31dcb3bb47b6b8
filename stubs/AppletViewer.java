// Stand-in for the browser that hosts the applet: no registry serves an applet host that runs on
// this JDK. "java -cp target/classes AppletViewer http://localhost/rt.html" reads the page, makes
// the class named by its <applet> tag and is that applet's AppletStub and AppletContext: the
// parameters come from the page's <param> tags, the code base is the page's folder and the status
// line sits under the applet. Closing the window stops and destroys the applet and exits.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends Frame implements AppletStub, AppletContext
{
	private static final Pattern TAG = Pattern.compile ("<(applet|param)\\s([^>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTRIBUTE = Pattern.compile ("(\\w+)\\s*=\\s*\"([^\"]*)\"");

	private final URL page;
	private final Map<String, String> parameters = new TreeMap<> (String.CASE_INSENSITIVE_ORDER);
	public final Label status = new Label ("");
	public final Applet applet;

	public static void main (String[] args) throws Exception
	{
		new AppletViewer (new URL (args[0]));
	}

	public AppletViewer (URL page) throws Exception
	{
		super (page.toString ());
		this.page = page;
		String html;
		try (InputStream in = page.openStream ())
		{
			html = new String (in.readAllBytes (), "ISO-8859-1");
		}
		Map<String, String> tag = null;
		Matcher m = TAG.matcher (html);
		while (m.find ())
		{
			Map<String, String> attributes = new TreeMap<> (String.CASE_INSENSITIVE_ORDER);
			Matcher a = ATTRIBUTE.matcher (m.group (2));
			while (a.find ()) attributes.put (a.group (1), a.group (2));
			if (m.group (1).equalsIgnoreCase ("applet")) tag = attributes;
			else parameters.put (attributes.get ("name"), attributes.get ("value"));
		}

		applet = (Applet) Class.forName (tag.get ("code").replaceAll ("\\.class$", "")).getDeclaredConstructor ().newInstance ();
		applet.setStub (this);
		applet.setPreferredSize (new Dimension (Integer.parseInt (tag.get ("width")), Integer.parseInt (tag.get ("height"))));
		add (applet, BorderLayout.CENTER);
		add (status, BorderLayout.SOUTH);
		addWindowListener (new WindowAdapter ()
		{
			public void windowClosing (WindowEvent e)
			{
				applet.stop ();
				applet.destroy ();
				System.exit (0);
			}
		});
		pack ();
		setVisible (true);

		applet.init ();
		validate ();
		applet.start ();
	}

	// AppletStub
	public boolean isActive ()
	{
		return true;
	}

	public URL getDocumentBase ()
	{
		return page;
	}

	public URL getCodeBase ()
	{
		try
		{
			return new URL (page, ".");
		}
		catch (Exception e)
		{
			return page;
		}
	}

	public String getParameter (String name)
	{
		return parameters.get (name);
	}

	public AppletContext getAppletContext ()
	{
		return this;
	}

	public void appletResize (int width, int height)
	{
	}

	// AppletContext
	public AudioClip getAudioClip (URL url)
	{
		return null;
	}

	public Image getImage (URL url)
	{
		return Toolkit.getDefaultToolkit ().getImage (url);
	}

	public Applet getApplet (String name)
	{
		return null;
	}

	public Enumeration<Applet> getApplets ()
	{
		return Collections.enumeration (Collections.singletonList (applet));
	}

	public void showDocument (URL url)
	{
	}

	public void showDocument (URL url, String target)
	{
	}

	public void showStatus (String text)
	{
		status.setText (text);
	}

	public void setStream (String key, InputStream stream)
	{
	}

	public InputStream getStream (String key)
	{
		return null;
	}

	public Iterator<String> getStreamKeys ()
	{
		return Collections.emptyIterator ();
	}
}
