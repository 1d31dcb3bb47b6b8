// Stand-in for the device server: the web server whose CGI programs read and command the field
// devices. "java -cp target/classes DeviceServer stubs/www" listens on port 80, prints each
// request line and answers from the folder's devices.txt and alarms.txt, read again for every
// request:
//   runtime.cgi?DEVLST=1|uid|...    one line per uid: its devices.txt line less uid and address
//   devalarm.cgi?UID=uid            the uid's "type|started" lines from alarms.txt
//   devcmd.cgi?CMD_0=cmd|rx|dv|adr|...&CMD_1=...
//                                   one line per command and address: 1 when the device's link
//                                   bit (status bit 0) is set, 0 when clear, 2 for no such address
// Any other path is served as a file from the folder.
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DeviceServer
{
	public static void main (String[] args) throws Exception
	{
		File folder = new File (args[0]);
		ServerSocket server = new ServerSocket (80);
		while (true)
		{
			try (Socket socket = server.accept ())
			{
				BufferedReader in = new BufferedReader (new InputStreamReader (socket.getInputStream (), StandardCharsets.ISO_8859_1));
				String request = in.readLine ();
				System.out.println (request);
				for (String header = in.readLine (); header != null && !header.isEmpty (); header = in.readLine ());

				String[] target = request.split (" ")[1].split ("\\?", 2);
				String path = target[0];
				String query = target.length > 1 ? target[1] : "";
				File file = new File (folder, path);
				String type = "text/plain";
				byte[] body;
				if (path.equals ("/cgi-bin/runtime.cgi")) body = runtime (folder, query).getBytes (StandardCharsets.ISO_8859_1);
				else if (path.equals ("/cgi-bin/devalarm.cgi")) body = alarms (folder, query).getBytes (StandardCharsets.ISO_8859_1);
				else if (path.equals ("/cgi-bin/devcmd.cgi")) body = commands (folder, query).getBytes (StandardCharsets.ISO_8859_1);
				else if (file.isFile ())
				{
					body = Files.readAllBytes (file.toPath ());
					if (path.endsWith (".html")) type = "text/html";
					if (path.endsWith (".gif")) type = "image/gif";
				}
				else body = null;

				OutputStream out = socket.getOutputStream ();
				out.write (((body == null ? "HTTP/1.0 404 Not Found" : "HTTP/1.0 200 OK") + "\r\nContent-Type: " + type
						+ "\r\nContent-Length: " + (body == null ? 0 : body.length) + "\r\n\r\n").getBytes (StandardCharsets.ISO_8859_1));
				if (body != null) out.write (body);
				out.flush ();
			}
			catch (Exception e)
			{
				System.err.println (e);
			}
		}
	}

	// The file's lines, less blank lines and # comments, each split at '|'.
	static List<String[]> read (File folder, String name) throws Exception
	{
		List<String[]> lines = new ArrayList<> ();
		for (String line : Files.readAllLines (new File (folder, name).toPath (), StandardCharsets.ISO_8859_1))
		{
			if (!line.trim ().isEmpty () && !line.startsWith ("#")) lines.add (line.trim ().split ("\\|"));
		}
		return lines;
	}

	static String runtime (File folder, String query) throws Exception
	{
		List<String[]> devices = read (folder, "devices.txt");
		String[] uids = query.substring (query.indexOf ('=') + 1).split ("\\|");
		String reply = "";
		for (int u = 1; u < uids.length; u++)
		{
			String line = "ERROR unknown device";
			for (String[] device : devices)
			{
				if (device[0].equals (uids[u])) line = String.join ("|", List.of (device).subList (2, device.length));
			}
			reply += line + "\n";
		}
		return reply;
	}

	static String alarms (File folder, String query) throws Exception
	{
		String uid = query.substring (query.indexOf ('=') + 1);
		String reply = "";
		for (String[] alarm : read (folder, "alarms.txt"))
		{
			if (alarm[0].equals (uid)) reply += alarm[1] + "|" + alarm[2] + "\n";
		}
		return reply;
	}

	static String commands (File folder, String query) throws Exception
	{
		List<String[]> devices = read (folder, "devices.txt");
		String reply = "";
		for (String command : query.split ("&"))
		{
			String[] fields = command.substring (command.indexOf ('=') + 1).split ("\\|");
			for (int a = 3; a < fields.length; a++)
			{
				String answer = "2";
				for (String[] device : devices)
				{
					// the status field is the fourth from the end; its last hex digit holds bit 0
					if (device[1].equals (fields[a])) answer = (Character.digit (device[device.length - 4].charAt (31), 16) & 1) == 1 ? "1" : "0";
				}
				reply += answer + "\n";
			}
		}
		return reply;
	}
}
