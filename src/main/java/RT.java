import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

/**
 * Applet that shows a live panel for each device listed in its parameters, polls the server for
 * their state, and lets selected devices receive commands through a toolbar and dialogs.
 */
public class RT extends Applet implements ActionListener, WindowListener, ItemListener
{

	//PRIVATE variables ...

	private Image icona_gray; //'no link' image ...
	public String nolink_string = "Status: Nolink";
	private Dialog toolbar;
	Dialog errorCommands;
	Label cmdWindowLabel;

	//constants
	final static int MAX_ENTRY = 250;
	private Color color_sfondo = Color.lightGray; //sfondo applet ...
	private Color blu_scuro = new Color(0x9DB5CD); //cornice applet ...
	Color blu_chiaro = new Color(0x6593B1); //sfondo etichetta dispositivo
	private Color blu_mix = new Color(0xBCD3E7); //sfondo analogiche
	Color blu_dixell = new Color(0x0000396B); //sfondo flag
	public Color color_dioff_nl = new Color(0xA9A8A9); //colore off nolink
	public Color color_dioff = new Color(0xA9A9A9); //colore off link
	private Color eff_color = new Color(0x8593B1); // colore bordi rilievo analogiche ...
	Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
	Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	private static final int max_anal = 4;
	MediaTracker tracker = new MediaTracker(this);
	Dialog warnWaitAlm;

	////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////// DISPOSITIVO ////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////

	// CLASSE DISPOSITIVO
	protected class Dispositivo implements MouseListener, ActionListener, WindowListener
	{
		/**
		 * One monitored device. Its constructor parses the applet parameters into parallel arrays,
		 * and updateData later updates the widgets built from them.
		 */
		String uid; // codice univoco
		String nome; // nome visualizzata nella finestrella a sinistra
		String adr; // indirizzo database ...

		Checkbox cb; // selezione multiple
		Label alarm_label; // colora la scritta se c'e' allarme
		int alarmState = 0; // flag cambia colore indicatore allarme
		// 0 - no allarme
		// 1 - allarme laterale (da vedere)
		// 2 - allarme non da vedere

		// ; no alarm
		// icon/descr/alarm/address/? input/? output/status icon/type/0/1. priority/0
		// 603|1|0|3|NA|83|0|3|NA|140|result.gif|result.gif|ups_ok.gif|ups_ko_bzr.gif|ups_ok.gif|ups_a.gif|3_han2.gif|3_hon2.gif|input1bgrey.gif|input1brey.gif|bg_GREY.gif|bg_grey.gif|
		// 601|0|0|3|NA|82|input0bgrey.gif|stop_ok.gif|stop_ko_bzr.gif|1_off.gif|1_on_bzr.gif|0_ok.gif|0_alarm_bzr.gif|13_han2.gif|13_hon2.gif|input0brey.gif|input1brey.gif|ups_ok.gif|ups_ko_bzr.gif|2_ok.gif|2_alarm_bzr.gif|
		//

		// Parametri DISPOSITIVO
		String[] analogiche = new String[500];
		/**
		 * anal_nr counts raw tokens, which come in pairs, so a device shows anal_nr/2 values.
		 * Token 2k is printed before value k and token 2k+1 after it.
		 */
		int anal_nr = 0;
		Label analogiche_value[] = new Label[250];

		Label digitali_input[] = new Label[250]; //punti 18 caratteri
		int digitali_input_where[] = new int[250]; //riga e colonna

		int di_nr = 0;

		/**
		 * Images, names and where entries are stored in off/on pairs. Even index 2k is the off
		 * state and 2k+1 the on state of point k, and point k's bit position sits in where[k].
		 */
		Image digitali_output[] = new Image[500];
		int digitali_output_where[] = new int[250]; //punto di rilievo
		String digitali_output_name[] = new String[500];
		ImageLabel digitali_output_value[] = new ImageLabel[250]; //riferimento all'immagine
		int do_nr = 0;

		Image digitali_stati[] = new Image[500];
		int digitali_stati_where[] = new int[500]; //punto di rilievo
		String digitali_stati_name[] = new String[500];
		ImageLabel digitali_stati_value[] = new ImageLabel[250]; //riferimento all'immagine
		int ds_nr = 0;

		/**
		 * Each entry is an index into the outer commands array, taken from the CMDDISP parameter.
		 */
		int comandi[] = new int[MAX_ENTRY];
		int cmd_nr = 0;
		private Dialog alarmsDialog;
		private String last_alarm = ""; // in modo da resettare l'allarme quando cambia

		//mouse listener ...
		public void mouseClicked (MouseEvent e)
		{
			// se su un alarm tag (alarm = bianco), su quel device verificare l'allarme ...
			if (((Label) (e.getSource())).getForeground () == Color.white)
			{
				// Only labels with a white foreground (the device header labels) open the alarm
				// list. Input labels never have that colour.
				if (alarmState == 0) return; // nessun alarme!
				//else

				//se non visto, toglie il cambio di colore dell'alarm state ...
				if (alarmState == 1)
				{
					// Moving from 1 to 2 ends the blink thread's loop, and the label is left
					// steadily red.
					alarmState = 2;
					alarm_label.setBackground (Color.red);
				}

				//fa' comparire la finestrella
				showAlarms (uid, nome);
			}
		}

		public void mousePressed (MouseEvent e)
		{}

		//costruttore dispositivo/applet parameter ...
		public Dispositivo (String devUid,
				String devName,
				String devAdr,
				String anVals,
				String inputLabels,
				String outputImages,
				String statusImages,
				String digValsA,
				String inputBits,
				String outputBits,
				String statusBits,
				String outputNames,
				String statusNames,
				String cmdList
				)
		{
			// The header label is replaced later by setAlarmListener. This placeholder only keeps
			// alarm_label non-null until then.
			alarm_label = new Label ("");
			//GESTIONE ALLARMI ...

			uid = devUid;
			nome = devName;
			adr = devAdr;

			if (anVals != null) //esiste qualcosa in punti analogici ...
			{
				int i = 0; //0 base - split  |
				StringTokenizer t = new StringTokenizer (anVals, "|");
				while (t.hasMoreTokens ())
				{
					analogiche[i] = t.nextToken ();
					i++;
				}
				anal_nr = i;
			}

			if (inputLabels != null) //label digitali input ...
			{
				int i = 0; //0 base - split  |

				StringTokenizer t = new StringTokenizer (inputLabels, "|"); //on/off label
				StringTokenizer t2 = new StringTokenizer (inputBits, "|"); //location
				while (t.hasMoreTokens ())
				{
					String appoggio = t.nextToken ();

					//se e' piu' lungo di 18 caratteri si taglia
					if (appoggio.length () > 18) appoggio = appoggio.substring (0, 18);

					digitali_input[i] = new Label (appoggio);
					digitali_input[i].addMouseListener (this);
					digitali_input[i].setForeground (color_dioff);
					digitali_input[i].setBackground (Color.white);

					// inputBits must hold at least one bit position per input label, in the same order.
					// Labels longer than 18 characters are cut to 18 to keep the three-column grid
					// even.
					digitali_input_where[i] = Integer.parseInt (t2.nextToken ());

					i++;
				}
				di_nr = i; // nr nummber ...
			}

			if (outputImages != null) //immagini uscite
			{
				int i = 0;

				StringTokenizer t = new StringTokenizer (outputImages, "|");
				StringTokenizer t2 = new StringTokenizer (outputBits, "|"); //location
				StringTokenizer t3 = new StringTokenizer (outputNames, "|"); //names

				while (t.hasMoreTokens ())
				{
					//inizio try catch ... per la lettura di tutte le immagini
					try
					{
						// outputImages lists images as off,on,off,on. outputBits has two tokens per
						// point, and only the second (on) one is kept. outputNames gives the off and
						// on names, both read on the even step. For example, outputImages
						// "a.gif|b.gif", outputBits "0|5" and outputNames "Off|On"
						// give where[0] = 5 and the names Off and On.
						digitali_output[i] = getImage (new URL (getCodeBase (), t.nextToken ()));
						tracker.addImage (digitali_output[i], 0); //0 = id ...
						// tratta stato off alla stessa maniera stato on ...
						if (i % 2 == 0)
						{
							t2.nextToken (); //off value non ci serve
							//nome off e nome on
							digitali_output_name[i] = t3.nextToken ();
							digitali_output_name[i + 1] = t3.nextToken ();
						}
						else digitali_output_where[i / 2] = Integer.parseInt (t2.nextToken ());
						//i/2 consequenziale ... off ... 0 - on 1 = 0 ...

					}
					catch (Exception e)
					{
						System.err.println (e);
						System.err.println ("problem loading an image file");
					}
					// The index advances even when loading fails, so off/on pairing stays tied to
					// token position.
					i++;
				}
				do_nr = i; // nr nummber ...
			}

			if (statusImages != null) //immagini stati
			{
				int i = 0;

				StringTokenizer t = new StringTokenizer (statusImages, "|");
				StringTokenizer t2 = new StringTokenizer (statusBits, "|"); //location
				StringTokenizer t3 = new StringTokenizer (statusNames, "|"); //names

				while (t.hasMoreTokens ())
				{
					//inizio try catch ... per la lettura di tutte le immagini
					try
					{
						// stato off alla stessa maniera stato on ...
						digitali_stati[i] = getImage (new URL (getCodeBase (), t.nextToken ()));

						tracker.addImage (digitali_stati[i], 0); //0 = id ...
						if (i % 2 == 0)
						{
							t2.nextToken (); //off value non ci serve
							//nome off e nome on
							digitali_stati_name[i] = t3.nextToken ();
							digitali_stati_name[i + 1] = t3.nextToken ();
						}
						else digitali_stati_where[i / 2] = Integer.parseInt (t2.nextToken ());
						//i/2 consequenziale ... off ... 0 - on 1 = 0 ...

					}
					catch (Exception e)
					{
						System.err.println (e);
						System.err.println ("problem loading an image file");
					}
					i++;
				}
				ds_nr = i; // nr nummber ...
			}

			if (cmdList != null) //numero identificativo comando
			{
				int i = 0;

				StringTokenizer t = new StringTokenizer (cmdList, "|");
				while (t.hasMoreTokens ())
				{
					// Every token must be an integer. It is later used directly as an index into
					// commands.
					comandi[i] = Integer.parseInt (t.nextToken ());
					i++;
				}
				cmd_nr = i; // nr nummber ...
			}
		}

		public void mouseReleased (MouseEvent e)
		{}

		public void windowDeactivated (WindowEvent e)
		{}

		public void windowClosing (WindowEvent e)
		{
			e.getWindow ().setVisible (false);
		}

		/**
		 * State 0 clears the alarm and forgets last_alarm, so the same pattern blinks again if it
		 * comes back. State 1 starts blinking only for a pattern not yet seen, so an acknowledged
		 * alarm (state 2) does not restart for the same string.
		 */
		public void setAlarm (int s, String al)
		{
			if (s == 0)
			{
				alarmState = 0;
				alarm_label.setBackground (blu_dixell);
				last_alarm = "";
			}

			if (s == 1 && alarmState != 1)
			{
				if (!last_alarm.equals (al))
				{ // new alarm !!!
					alarmState = 1;
					last_alarm = al;

					// This thread toggles the label between red and normal every 700 ms for as
					// long as alarmState stays 1. Acknowledging the alarm or clearing it stops the
					// thread.
					new Thread ()
					{
						public void run ()
						{
							boolean b = false;
							try
							{
								while (alarmState == 1)
								{
									Thread.sleep (700);
									if (alarmState == 1)
									{
										if (b)
										{
											alarm_label.setBackground (blu_dixell); //colore normale
										}
										else alarm_label.setBackground (Color.red); //colore allarme
										b = b ? false : true;
									}
								}
							}
							catch (Exception e)
							{}

						}
					}.start ();
				}

			}
		}

		/**
		 * A white foreground means a device header. The status bar is left alone there so the
		 * rollover does not overwrite it.
		 */
		public void mouseEntered (MouseEvent e)
		{
			// mouse muove sopra un'etichetta

			Label l = (Label) (e.getSource ());
			//questo controllo tiene ok la scritta durante il rollover ... non compare "Digital Input"" come status se sopra ad una scritta

			if (l.getForeground () == Color.white) return;
			//se e' di un punto di input in nolink sulla barra di stato
			//compare quella stringhetta ... - diversamente
			if (l.getForeground () == color_dioff_nl) showStatus (nolink_string);
			else showStatus ("Digital Input");
		}

		public void mouseExited (MouseEvent e)
		{
			showStatus ("");
		}

		//ActionListener
		public void actionPerformed (ActionEvent e)
		{
			if (e.getActionCommand () == "close") alarmsDialog.setVisible (false);
		}

		public void windowOpened (WindowEvent e)
		{}

		public void windowClosed (WindowEvent e)
		{}

		public void windowDeiconified (WindowEvent e)
		{}

		public void windowActivated (WindowEvent e)
		{}

		public void setAlarmListener (Label lt)
		{
			alarm_label = lt;
			alarm_label.addMouseListener (this);
		}

		public void windowIconified (WindowEvent e)
		{}

		//mostra le ultime cose sull'allarme ...
		public void showAlarms (String devuid, String nomedevice)
		{
			// serve ancora la finestrella ...
			if (alarmsDialog != null) alarmsDialog.getOwner ().dispose ();
			// Fetches the device's alarm list and shows it in a new dialog. Any earlier list is
			// disposed first, so only one is shown at a time.
			String inputLineAlarms = "";
			Color secondcolor = new Color (0x99CCCC);
			Color othercolor = blu_chiaro;
			Label alarmLabel = null;
			Panel riga;
			int alarmnr = 0;
			BufferedReader in = null;

			alarmsDialog = new Dialog (new Frame (), "Device Alarm List");
			alarmsDialog.addWindowListener (this);
			alarmsDialog.setResizable (false);
			alarmsDialog.setBackground (othercolor);
			alarmsDialog.setFont (appFont);
			// The wait dialog and cursor are restored after the try block, so they are reset even
			// when the fetch fails.
			warnWaitAlm.setVisible (true);
			setCursor (waitCursor);

			try
			{
				URL url = new URL ("http://" + getCodeBase ().getHost () +
						"/cgi-bin/devalarm.cgi?UID=" + devuid);

				URLConnection connection = url.openConnection ();

				in = new BufferedReader (
						new InputStreamReader (
						connection.getInputStream ()));

				riga = new Panel ();
				alarmLabel = new Label (nomedevice, Label.CENTER);
				alarmLabel.setBackground (secondcolor);
				alarmLabel.setForeground (Color.red);

				alarmsDialog.add (alarmLabel);
				riga.setLayout (new GridLayout (1, 2));

				Label al = new Label ("Alarm Type", Label.CENTER);
				al.setBackground (secondcolor);
				al.setForeground (Color.black);

				riga.add (al);

				al = new Label ("Started", Label.CENTER);
				al.setBackground (secondcolor);
				al.setForeground (Color.black);

				riga.add (al);
				riga.setBackground (secondcolor);
				alarmsDialog.add (riga);

				// Each server line must carry at least two '|' tokens: alarm type and start. A
				// shorter line throws and ends reading: the rows read so far are still shown,
				// followed by an error row.
				while ((inputLineAlarms = in.readLine ()) != null)
				{
					riga = new Panel ();
					riga.setLayout (new GridLayout (1, 2)); //due colonne ...

					riga.setBackground (othercolor);

					//split della linea ...
					StringTokenizer l = new StringTokenizer (inputLineAlarms, "|");

					// tipo allarme a sinistra - inizio a destra
					alarmLabel = new Label (l.nextToken (), Label.LEFT);
					alarmLabel.setForeground (Color.white);
					riga.add (alarmLabel);
					alarmLabel = new Label (l.nextToken (), Label.RIGHT);
					alarmLabel.setForeground (Color.white);
					riga.add (alarmLabel);

					alarmsDialog.add (riga); //crea...
					alarmnr++;
				}
			}
			catch (Exception e)
			{
				alarmsDialog.add (new Label ("Error reading alarms!", Label.CENTER));
				alarmnr++;
			}
			finally
			{
				if (in != null) try
				{
					in.close ();
				}
				catch (Exception e)
				{}
			}
			warnWaitAlm.setVisible (false);
			setCursor (defaultCursor);

			riga = new Panel ();
			riga.setLayout (new GridLayout (1, 3));
			Button but = new Button ("Close");
			but.setActionCommand ("close");
			but.addActionListener (this);

			Label al = new Label ("");
			riga.add (al);
			riga.add (but);
			al = new Label ("");
			riga.add (al);

			alarmsDialog.add (riga); //crea...

			// Grid rows are title, header, one per alarm and the Close row, hence alarmnr + 3.
			// Each row is 26 px plus 20 px of border, so 2 alarms give 5 × 26 + 20 = 150 px.
			alarmsDialog.setLayout (new GridLayout (alarmnr + 3, 1));
			int dialogHeight = ((alarmnr + 3) * 26) + 20;
			//26 dimensione singola riga ... + bordi ...
			alarmsDialog.setBounds (screenSize.width / 2 - (310 / 2), screenSize.height / 2 - dialogHeight / 2, 310, dialogHeight);
			alarmsDialog.show ();
		}
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////// PUBLIC VALUES  //////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	public Dispositivo disp[] = new Dispositivo[MAX_ENTRY];
	public Comando commands[] = new Comando[MAX_ENTRY];
	public Image testimg; // immagine
	public int dnr = 0;
	final Dimension screenSize = Toolkit.getDefaultToolkit ().getScreenSize ();
	Font appFont = new Font ("arial", Font.BOLD, 12);
	private Font analFont = new Font ("arial", Font.PLAIN, 11);
	public boolean running = true;

	public Checkbox[] cboxes = new Checkbox[MAX_ENTRY]; //checkbox command
	public int[] cboxes_id = new int[MAX_ENTRY]; //command number related
	public String[] cboxes_adr = new String[MAX_ENTRY]; //device address related
	int total_cmd = 0; //to check:  visualizza ogni volta per ora ...
	int total_adr = 0; //address management ...
	// Show the commands view for the selected devices ...
	Dialog cmdWindow;
	int sendingBool = 0;
	String pass_url = "";
	//Per non chiamare piu' threads ...
	int doingSomething = 0;

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////// CLASSE COMANDO //////////////////////////
	////////////////////////////////////////////////////////////////////////////
	protected class Comando
	{
		String cmd; // comando ESEGUIBILE
		String rx; // richiede risposta
		String dv; // entra in coda su un DV qualunque
		String desc; // descrizione comando leggibile
		String label; // etichetta
		int id; // id - numero dall'array commands ...

		/**
		 * Expects exactly the "cmd|rx|dv|desc|label" order. Fewer than five tokens throws. id
		 * equals the index of this command in commands.
		 */
		public Comando (String cmdParam, int index)
		{
			StringTokenizer t = new StringTokenizer (cmdParam, "|");
			cmd = t.nextToken ();
			rx = t.nextToken ();
			dv = t.nextToken ();
			desc = t.nextToken ();
			label = t.nextToken ();
			id = index;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////// DESTROY ///////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////
	// destroy ...
	public void stop ()
	{
		// Stopping only hides the toolbar, and start shows it again. The devices and the polling
		// loop stay until destroy, so the applet goes on when the page is shown again.
		toolbar.setVisible (false);
	}

	public void start ()
	{
		if (nr_vis > 0) toolbar.setVisible (true);
	}

	////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////// VEDI SE C'HE TOOLBAR ///////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////
	//CheckBox List - itemstate listener ...

	private int nr_vis = 0; //x tutto

	/**
	 * nr_vis counts the selected device checkboxes, and the toolbar is shown only while it is
	 * above zero.
	 */
	public void itemStateChanged (ItemEvent e)
	{
		//toglie eventuale selezione comando precedente se ho deselezionato o selezionato uno/piu dev
		if (cmdWindow != null) cmdWindow.setVisible (false);

		// rappresenta il variare del checkbox (on - off)

		//variare da 1 o piu' dispositivi selezionati a 0 o da 0 a piu' di 0.
		//se e' un deselect si sottrae altrimenti si somma.

		if (e.getStateChange () == ItemEvent.DESELECTED)
		{
			nr_vis--;
		}
		else nr_vis++;

		if (nr_vis == 0) toolbar.setVisible (false);
		else toolbar.setVisible (true);
	}

	public void paint (Graphics g)
	{
	}

	////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////// destroy ////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	public void windowClosing (WindowEvent e)
	{
		e.getWindow ().setVisible (false);
	}

	public void destroy ()
	{
		// Clears the lookup arrays and stops the polling loop and the blinking. The toolbar dialog
		// is only hidden.
		for (int i = 0; i < MAX_ENTRY; i++)
		{
			if (disp[i] != null) disp[i].alarmState = 0;
			cboxes[i] = null;
			cboxes_adr[i] = null;
			disp[i] = null;
			commands[i] = null;
		}
		running = false;
		toolbar.setVisible (false);
	}

	////////////////////////////////////////////////////////////////////////////
	//////////////////////////// LOGICA BOTTONE / AZIONI ///////////////////////
	////////////////////////////////////////////////////////////////////////////
	private Dialog warnDial;
	private int warnDialRet = 0;
	/* Keep an eye on the buttons */
	public void actionPerformed (ActionEvent e) // keep an eye ..
	{
		String cmd = e.getActionCommand (); // string key command
		// While a send is in progress, every button handled here is ignored, including Exit and
		// the warning dialog's answers.
		if (doingSomething == 1) return; //invio comandi in corso ...

		if (cmd.equals ("okres"))
		{
			warnDialRet = 0;
			warnDial.setVisible (false);
		}

		if (cmd.equals ("cres"))
		{
			warnDialRet = 1;
			warnDial.setVisible (false);
		}

		if (cmd.equals ("ExitBut"))
		{
			cmdWindow.setVisible (false);
		}

		if (cmd.equals ("SALL"))
		{
			//seleziona tutti ...
			for (int i = 0; i < dnr; i++) disp[i].cb.setState (true);
			// setState on a Checkbox fires no ItemEvent, so the counter is set directly here to
			// match.
			nr_vis = dnr; //devecambia tutte le visualizzazioni ovviamente ...
		}

		if (cmd.equals ("DALL"))
		{
			//deseleziona tutti ...
			for (int i = 0; i < dnr; i++) disp[i].cb.setState (false);
			//scompare ...
			toolbar.setVisible (false);
			nr_vis = 0;
		}

		if (cmd.equals ("SendBut"))
		{
			// if e' visualizzato piu' di un dispositivo chiede se inviare confermare dialog id dinamico

			if (total_adr > 1)
			{
				// sei sicuro ?
				warnDial = new Dialog (new Frame (), "Warning", true);
				warnDial.setBackground (Color.white);
				warnDial.setForeground (Color.black);
				//
				warnDial.setBounds (screenSize.width / 2 - 130, screenSize.height / 2 - 50, 260, 100);
				//
				warnDial.setLayout (new GridLayout (0, 1));
				warnDial.add (new Label ("There are " + total_adr + " devices selected, continue?", Label.CENTER));
				Panel riga = new Panel ();

				Button b = new Button ("Ok");
				b.setActionCommand ("okres");
				b.addActionListener (this);
				riga.add (b);
				b = new Button ("Cancel");
				b.setActionCommand ("cres");
				b.addActionListener (this);
				riga.add (b);
				warnDial.add (riga);
				//condivisione variabile warnDialRet per risposta alla pagina interattiva
				warnDial.setVisible (true);
				// warnDial is modal, so setVisible blocks until Ok or Cancel hides it. warnDialRet
				// holds their answer: 1 means Cancel.
				if (warnDialRet == 1) return;
			}

			int nm = 0; //contatore per essere sicuri di inviare uno o piu' comadi ...

			pass_url = "/cgi-bin/devcmd.cgi?";
			for (int i = 0; i < total_cmd; i++)
			{
				//proviamo a gestire il tutto su qualche campo a piu' valori ...
				if (cboxes[i].getState () == true)
				{
					// Each checked command becomes CMD_n=cmd|rx|dv|addr1|…|addrN& with every
					// selected device's address. For example, one command to A and B gives
					// CMD_0=c|r|d|A|B&.
					pass_url += "CMD_" + nm + "=" + commands[cboxes_id[i]].cmd + "|" + commands[cboxes_id[i]].rx + "|" + commands[cboxes_id[i]].dv + "|";
					for (int ti = 0; ti < total_adr - 1; ti++)
					{
						pass_url += cboxes_adr[ti] + "|";
					}
					pass_url += cboxes_adr[total_adr - 1];
					pass_url += "&";
					nm++;
				}
			}
			// This drops the trailing '&'. When nothing is checked, it removes the '?' instead,
			// and the URL is not sent because nm is 0.
			pass_url = pass_url.substring (0, pass_url.length () - 1);
			if (nm > 0)
			{
				sendingBool = 1;
				cmdWindowLabel.setText ("");
				cmdWindowLabel.setForeground (Color.blue);

				// The label blinks "Sending commands..." every 650 ms until the request thread
				// sets sendingBool back to 0.
				new Thread ()
				{
					public void run ()
					{
						try
						{
							boolean b = true;
							while (sendingBool == 1)
							{
								Thread.sleep (650);
								if (sendingBool == 1)
								{
									if (b) cmdWindowLabel.setText ("Sending commands...");
									else cmdWindowLabel.setText ("");
									b = b ? false : true;
								}
							}
						}
						catch (Exception e)
						{}
					}
				}.start ();

				cmdWindow.setCursor (waitCursor);
				// Blocks other button actions until the request thread resets this flag at its
				// end.
				doingSomething = 1;

				// List the errors. A hidden list from an earlier send is disposed first.
				if (errorCommands != null && !errorCommands.isVisible ()) errorCommands.getOwner ().dispose ();
				errorCommands = new Dialog (new Frame (), "Commands Error");
				errorCommands.addWindowListener (this); // don't worry about closing
				errorCommands.setResizable (false);
				errorCommands.setBackground (blu_scuro);
				errorCommands.setLayout (new GridBagLayout ());

				new Thread ( ) // nuovo thread in esecuzione!
				{
					public void run ( )
					{
						BufferedReader in = null;
						try
						{
							GridBagConstraints gridB = new GridBagConstraints ( ); //layout

							URL url = new URL ("http://" + getCodeBase ().getHost () + pass_url);

							URLConnection connection = url.openConnection ( );

							in = new BufferedReader (
								new InputStreamReader (
								connection.getInputStream ( )));

							String iline = "";
							int errors = 0;
							int i = 0;
							int j = 0;

							while ((iline = in.readLine ( )) != null)
							{
								// The reply has one line per (command, device) pair, commands in
								// checkbox order and devices in cboxes_adr order. At the start of
								// each command block, i skips ahead to the next checked checkbox.
								if (j == 0)
								while (i <= total_cmd && cboxes[i].getState ( ) == false)
								 i++;
								// "1" means success. "0" is shown as UNR and any other line as
								// NACK, with one error row each.
								if (! iline.equals ("1"))
								{
									String devicename = "";
									// The display name is found by matching adr.
									for(int p=0;p<dnr;p++)
									{
										if (cboxes_adr[j].equals(disp[p].adr))
										devicename = disp[p].nome;
									}
									
									gridB.gridx = 0;
									gridB.gridy = errors;
									gridB.gridwidth = 1;
									gridB.gridheight = 1;
									gridB.fill = GridBagConstraints.BOTH;
									gridB.anchor = GridBagConstraints.NORTHWEST;
									gridB.weightx = 0.5;
									gridB.weighty = 0.0;

									Label l = new Label (devicename, Label.LEFT);
									errorCommands.add (l, gridB);

									gridB.gridx = 1;
									Label lb = new Label (cboxes[i].getLabel (), Label.LEFT);
									errorCommands.add (lb, gridB);
									gridB.gridx = 2;

									gridB.weightx = 0.0;

									if (iline.equals ("0"))
										errorCommands.add(new Label ("UNR", Label.RIGHT), gridB);
									else errorCommands.add (new Label ("NACK", Label.RIGHT), gridB);

									errors++;
								}

								j++; //colonne adr
								if (j == total_adr)
								{
									i++;
									j = 0;
								}
							}
							sendingBool = 0;

							if (errors == 0)
							{
								cmdWindowLabel.setText ("Commands succesfully sent!");
								cmdWindowLabel.setForeground (new Color (0x00FF66));
							}
							else
							{
								cmdWindowLabel.setText ("Commands sent with errors!");
								cmdWindowLabel.setForeground (Color.red);

								// The legend goes on the row after the last error, and the dialog
								// height uses 28 px per row plus 32 px. For example, 2 errors plus
								// the legend give 3 × 28 + 32 = 116 px.
								errors++;
								gridB.gridx = 0;
								gridB.gridy = errors; //riga legenda ...
								gridB.gridwidth = 3;
								gridB.gridheight = 1;
								gridB.fill = GridBagConstraints.BOTH;
								gridB.anchor = GridBagConstraints.NORTHWEST;
								gridB.weightx = 0.0;
								gridB.weighty = 0.0;

								//ci metto una legenda a piedi ...
								Panel riga = new Panel ();
								riga.add (new Label ("NACK = Not Recognized"));
								riga.add (new Label ("UNR = Unreachable"));
								errorCommands.add (riga, gridB);

								errorCommands.setBounds (screenSize.width / 2 - 180, screenSize.height / 2 + 50 - (((errors * 28) + 32) / 2), 360, ((errors * 28) + 32));
								errorCommands.show ();
							}
						}
						catch (Exception e)
						{
							sendingBool = 0;
							cmdWindowLabel.setText ("Error sending commands!");
						}
						finally
						{
							if (in != null) try
							{
								in.close ();
							}
							catch (Exception e)
							{}
						}
						//deseleziona i comandi
						// setState (false) leaves a group's ticked checkbox ticked, so the group is cleared first.
						cboxes[0].getCheckboxGroup ().setSelectedCheckbox (null);
						for (int i = 0; i < total_cmd; i++)
						{
							cboxes[i].setState (false);
						}
						cmdWindow.setCursor (defaultCursor);
						doingSomething = 0;
						repaint ();
					};
				}.start ();

			}
		} //fine if send...
		//mostra un dialog fiottante con l'elenco dei comandi disponibili ..
		if (cmd.equals ("Cmd") == true)
		{
			if (!canSendCommands) return;
			// With RTPERM 0, the command dialog never opens.
			GridBagConstraints gridB = new GridBagConstraints ( ); //layout
			CheckboxGroup cchgroup = new CheckboxGroup ( );
			// controlla se ci sono dispositivi selezionati - se 0 non ci fa' vedere NULLO ...
			cmdWindow = new Dialog (getParentFrame (this), "Available Commands...", true /*modale*/);
			cmdWindow.addWindowListener (this); // don't worry about closing
			cmdWindow.setResizable (false);
			cmdWindow.setBackground (blu_scuro);

			// Commands are rebuilt from scratch each time from the devices selected now.
			total_cmd = 0;
			total_adr = 0;
			for (int i = 0; i < dnr; i++)
			{
				// se e' setato allora controlla cosa c'e
				if (disp[i].cb.getState ( ) == true)
				{
					// importante i due array lavorano in parallelo in realta' !!!alias
					cboxes_adr[total_adr] = disp[i].adr; //mi salvo l'indirizzo ...
					total_adr++;

					//direttamente inserisce lo stesso comando ...
					for (int j = 0; j < disp[i].cmd_nr; j++)
					{
						//se il comando e' nel total allora non lo considero
						int is_already_there = 0;
						for (int jt = 0; jt < total_cmd; jt++)
						{
							// cboxes_id holds indices into commands. Since id equals that index,
							// this test skips a command already listed.
							if (cboxes_id[jt] == commands[disp[i].comandi[j]].id) is_already_there = 1;
						}
						if (is_already_there == 0)
						{
							// 0 NON PRESO
							// 1 PRESO
							// se non preso come e' quel comando che provo ad inserire nell'elenco ...
							int mustSelect = 0;
							int isTheSame = 1;
							//il comando va mostrato solo se lo hanno tutti i dispositivi selezionati
							for (int t = 0; t < dnr; t++) if (disp[t].cb.getState ( ) == true)
							{
								// A command is offered only if every selected device has it.
								int found = 0;
								for (int j2 = 0; j2 < disp[t].cmd_nr; j2++) if (commands[disp[t].comandi[j2]].id == commands[disp[i].comandi[j]].id)
								{
									found = 1;
								}

								if (found == 0) isTheSame = 0; //significa che quel dispositivo non ha quel comando ...
							}
							if (isTheSame == 1)
							{
								// All command checkboxes share one CheckboxGroup, so at most one
								// command can be checked and sent at a time.
								cboxes[total_cmd] = new Checkbox (commands[disp[i].comandi[j]].desc, cchgroup, false);
								//aggiungi ID comando ...
								cboxes_id[total_cmd] = disp[i].comandi[j];
								cmdWindow.add (cboxes[total_cmd]);
								total_cmd++;
							}
						} //fine di tutto
					}
				}
			}

			cmdWindowLabel = new Label ("", Label.CENTER);
			cmdWindowLabel.setFont (appFont);
			cmdWindowLabel.setBackground (Color.white);
			cmdWindow.add (cmdWindowLabel);

			Panel riga = new Panel ( );

			Button b = new Button ("Send");
			b.setActionCommand ("SendBut");
			b.addActionListener (this);
			riga.add (b);

			if (total_cmd == 0)
			{
				// With no commands, the count is raised to 1 only to size the placeholder row.
				// Send is disabled, so the value is never used as a command count.
				total_cmd++;
				cmdWindow.add (new Label ("No Commands Available!", Label.CENTER));
				b.setEnabled (false);
			}
			b = new Button ("Exit");
			b.setActionCommand ("ExitBut");
			b.addActionListener (this);
			riga.add (b);
			riga.setLayout (new GridLayout (1, 2));

			cmdWindow.add (riga);

			// Grid rows are the commands, the status label and the button row. Height allows one
			// extra row at 21 px each, so 2 commands give 5 × 21 = 105 px.
			int dialogHeight = (total_cmd + 3) * 21;
			cmdWindow.setLayout (new GridLayout (total_cmd + 2, 1));
			cmdWindow.setBounds (screenSize.width / 2 - 100, screenSize.height / 2 - dialogHeight / 2, 200, dialogHeight);
			cmdWindow.setVisible (true);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	/////////////////////////// CLASSE BUTTON IMAGE ////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	public static class ImageLabel extends Canvas implements MouseListener
	{
		/**
		 * Canvas that draws a point's image and shows its name in the status bar on hover. The
		 * border marks the on state.
		 */
		private Image image;
		private int width, height;
		private String myname;
		private boolean border = false;
		final RT owner;

		public void mouseClicked (MouseEvent e)
		{}

		public void mousePressed (MouseEvent e)
		{}

		public ImageLabel (
			RT rt,
			Image anImage,
			String aName)
		{
			owner = rt;
			image = anImage;
			// If the image has not loaded yet, getWidth and getHeight return -1, which makes these
			// sizes too small. paint then recomputes them once the real size is known.
			width = image.getWidth (this) + 6;
			height = image.getHeight (this) + 4;

			myname = aName;

			addMouseListener (this);
		}

		public void mouseReleased (MouseEvent e)
		{}

		public synchronized boolean inside (int x, int y)
		{
			return x >= 0 && x <= width && y >= 0 && y <= height;
		}

		public void paint (Graphics g)
		{
			// Sizes below 7 are taken as "image not yet measured", so paint measures again and
			// repaints.
			if (width >= 7 && height >= 7)
			{
				g.drawImage (image, 1, 1, this);
				if (border)
				{
					g.setColor (Color.blue);
					g.drawRect (1, 1, image.getWidth (this) - 2, image.getHeight (this) - 1);
				}
			}
			else
			{
				// the image is ready now, evaluate the sizes
				width = image.getWidth (this) + 4;
				height = image.getHeight (this) + 4;
				repaint ();
				g.drawImage (image, 1, 1, this);
			}
		}

		public void mouseEntered (MouseEvent e)
		{
			owner.showStatus (myname);
		}

		public void mouseExited (MouseEvent e)
		{
			owner.showStatus ("");
		}

		public void setImage (Image i, String s, boolean b)
		{
			image = i;
			border = b;
			myname = s;
			repaint ();
		}

		public Image getImage ()
		{
			return image;
		}

		public int getHeight ()
		{

			return height;
		}

		public int getWidth ()
		{

			// The reported width includes 2 px beyond the stored padding.
			return width + 2;
		}
	}

	////////////////////////////////////////////////////////////////////////
	/////////////////////////////////// INIT GUI ///////////////////////////
	////////////////////////////////////////////////////////////////////////

	public Frame getParentFrame (Component c)
	{
		// Walks up the container chain to the first Frame. With none found, a new Frame serves as
		// owner.
		if (c != null)
		{
			Container cont = c.getParent ( );
			if (cont instanceof Frame)
				return (Frame) cont;
			else return getParentFrame (cont);
		}
		else return new Frame ( );
	}

	public void windowOpened (WindowEvent e)
	{}

	public void windowClosed (WindowEvent e)
	{}

	public void windowDeiconified (WindowEvent e)
	{}

	public void windowActivated (WindowEvent e)
	{}

	public void windowDeactivated (WindowEvent e)
	{}

	public void windowIconified (WindowEvent e)
	{}

	/**
	 * Reads the page parameters, builds the device panels and toolbar, and starts the polling
	 * thread.
	 */
	public void init ()
	{
		if (getParameter ("NOLINKSTR") != null)
		{
			nolink_string = getParameter ("NOLINKSTR");
		}

		try
		{
			if (getParameter ("GRAYICON") != null)
			{
				icona_gray = getImage (new URL (getCodeBase (), getParameter ("GRAYICON")));
			}
		}
		catch (Exception e)
		{}

		// RTPERM "0" disables device selection and the Commands dialog.
		if (getParameter ("RTPERM") != null &&
			getParameter ("RTPERM").equals ("0"))
		{
			canSendCommands = false;
		}

		// usa il colore dichiarato nelle pagine sennu' quello settato nella classe
		if (getParameter ("BGCOLOR") != null)
		{
			// BGCOLOR must be one leading character followed by hex digits, such as "#C0C0C0". A
			// bad value throws out of init.
			color_sfondo = new Color (Integer.parseInt (getParameter ("BGCOLOR").substring (1), 16));
		}

		try
		{
			// A failed permission assertion is ignored, and init carries on.
			PolicyEngine.assertPermission (PermissionID.SYSTEM);
		}
		catch (Exception e)
		{
		}

		//visualizza in uno fnestrino flottante a wait alami ...
		warnWaitAlm = new Dialog (new Frame ( ), "Please Wait...", false);
		warnWaitAlm.setResizable (false);
		warnWaitAlm.setBackground (blu_scuro );
		warnWaitAlm.setBounds (screenSize.width / 2 - 125, screenSize.height / 2 - 40, 250, 80);
		warnWaitAlm.setLayout (new GridLayout (1, 1));
		warnWaitAlm.add (new Label ("Downloading Devices Alarms", Label.CENTER));

		////////////////////////////////////////////////////////////////////////
		////////////////////////// PASSAGGIO PARAMETRI /////////////////////////
		////////////////////////////////////////////////////////////////////////
		Label bottomScrivi = new Label ("Retrieving devices data...", Label.CENTER);
		setFont (appFont);
		Dialog wait = new Dialog (new Frame ( ), "Please Wait...", false);

		wait.setBackground (blu_scuro);
		wait.setBounds (screenSize.width / 2 - 125, screenSize.height / 2 - 55, 250, 110);
		wait.setLayout (new GridLayout (2, 1));
		Label al = new Label ("Downloading Devices Data", Label.CENTER);
		wait.add (al);
		wait.add (bottomScrivi);
		wait.setVisible (true);

		int ui = 0;
		// CMD-n and UIDDISP-n are read from 0 upward and stop at the first missing number, so
		// numbering must have no gaps. No more than MAX_ENTRY of each fit the arrays.
		while (getParameter ("CMD-" + ui) != null)
		{
			commands[ui] = new Comando (getParameter ("CMD-" + ui), ui);
			ui++;
		}

		ui = 0;

		///////////////////////////////////////////////////////////////////////////////
		//////////////////// DIVISIONE DISPOSITIVI
		////////////////////////////////////////////////////////////////////////////////

		while (getParameter ("UIDDISP-" + dnr) != null)
		{
			disp[dnr] = new Dispositivo (
				getParameter ("UIDDISP-" + dnr),
				getParameter ("NOMEDISP-" + dnr),
				getParameter ("ADRDISP-" + dnr),
				getParameter ("AN-VALS-" + dnr),
				getParameter ("DIG-VALS-I-" + dnr),
				getParameter ("DIG-VALS-O-" + dnr),
				getParameter ("DIG-VALS-S-" + dnr),
				getParameter ("DIG-VALS-A-" + dnr),
				getParameter ("DIG-VALS-IE-" + dnr),
				getParameter ("DIG-VALS-OE-" + dnr),
				getParameter ("DIG-VALS-SE-" + dnr),
				getParameter ("DIG-VALS-SL-" + dnr),
				getParameter ("DIG-VALS-OL-" + dnr),
				getParameter ("CMDDISP-" + dnr)
			);

			dnr++;

			// DEVICES is used only for this progress text.
			bottomScrivi.setText ("Completed devices:" + dnr + "/" + getParameter ("DEVICES"));
		}

		////////////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////////////

		//grid layout ...
		bottomScrivi.setText ("Preparing visual layout...");

		GridBagConstraints gridB = new GridBagConstraints (); //layout generale
		GridBagConstraints gridB2C = new GridBagConstraints (); //layout del singolo dispositivo
		int scrive = 0; //riga

		setLayout (new GridBagLayout ());

		Panel riga;
		setBackground (color_sfondo);

		for (int i = 0; i < dnr; i++)
		{
			//begin DISPOSITIVO template
			Panel Disp = new Panel ();
			Disp.setLayout (new GridBagLayout ());

			int riga2 = 0;
			Insets Is2 = new Insets (0, 0, 0, 0);

			String indirizzo = getParameter ("ADRDISP-" + i);
			// The address is left-padded with zeros to at least 3 characters, so "7" becomes
			// "007".
			while (indirizzo.length () < 3)
			{
				indirizzo = "0" + indirizzo;
			}

			String nome1 = disp[i].nome;
			// Names are padded or cut to exactly 20 characters so header labels line up.
			if (nome1.length () <= 20)
			{
				while (nome1.length () < 20) nome1 = nome1.concat (" ");
			}
			else nome1 = nome1.substring (0, 20);

			Label lt = new Label (indirizzo + " " + nome1, Label.LEFT);

			disp[i].setAlarmListener (lt);

			gridB2C.gridx = 0;
			gridB2C.gridy = riga2;
			gridB2C.gridwidth = 1; //riga default o non una cosa rectangular
			gridB2C.gridheight = 1;
			gridB2C.fill = gridB2C.BOTH;
			gridB2C.anchor = gridB2C.WEST;
			gridB2C.weightx = 0.0;
			gridB2C.weighty = 0.0;
			gridB2C.insets = Is2;
			gridB2C.ipady = -6;

			lt.setForeground (Color.white);

			// LABEL TIPO DISPOSITIVO  ...
			lt.setBackground (blu_dixell);

			Disp.add (lt, gridB2C);

			gridB2C.gridx = 1;
			gridB2C.gridwidth = 4;
			gridB2C.weightx = 1.0;
			gridB2C.insets = Is2;
			nome1 = getParameter ("TYPEDISP-" + i);
			if (nome1.length () <= 20)
			{
				while (nome1.length () < 20) nome1 = nome1.concat (" ");
			}
			else nome1 = nome1.substring (0, 20);

			lt = new Label ("Typ: " + nome1, Label.LEFT);

			lt.setForeground (Color.white);
			lt.setBackground (blu_dixell);

			Disp.add (lt, gridB2C);

			disp[i].cb = new Checkbox ("Sel.        ");

			gridB2C.gridx = 5;
			gridB2C.gridwidth = 1;
			gridB2C.weightx = 0.0;
			gridB2C.insets = Is2;

			Panel blu_panel = new Panel ();
			blu_panel.setLayout (new GridLayout (1, 1));

			// Listening is attached only when commands are allowed. Otherwise the checkbox is
			// disabled and nr_vis never changes.
			if (canSendCommands)
				disp[i].cb.addItemListener (this);
			else
				disp[i].cb.setEnabled (false);
			disp[i].cb.setForeground (Color.white);
			disp[i].cb.setBackground (blu_dixell);
			blu_panel.setBackground (blu_dixell);
			blu_panel.add (disp[i].cb);

			Disp.add (blu_panel, gridB2C);

			riga2++;

			riga = new Panel ();
			if (disp[i].anal_nr > 0)
			{
				//begin analog
				gridB2C.ipady = -4;
				int nriga = 0;
				// With AN-VALS-CC below max_anal, three columns are used instead of four.
				int ncolonne = max_anal;
				// controllare il valore di variabile - AN-VALS-CC-X
				if (getParameter ("AN-VALS-CC-" + i) != null &&
					Integer.parseInt (getParameter ("AN-VALS-CC-" + i)) < max_anal)
					ncolonne = 3; //per ... essere sicuri che stia in un una sola pagina ...

				// Rows come from values divided by columns, plus one for a partial row. For
				// example, anal_nr 10 (5 values) in 4 columns gives 5/4 = 1, and 10 % 8 ≠ 0 adds
				// one, so 2 rows.
				nriga = (((disp[i].anal_nr / 2) / ncolonne));

				if (disp[i].anal_nr > ncolonne && disp[i].anal_nr % (ncolonne * 2) != 0)
					nriga++; //in modo che tutti possa occupare dello spazio in quadro fisso

				int tot2 = 0;
				riga = new Panel ();
				riga.setLayout (new GridLayout (nriga, ncolonne, 2, 1));
				riga.setFont (analFont);
				riga.setBackground (blu_mix);
				GridLayout slotLayout = new GridLayout (1, 2, -20, -10); //1 riga 2 colonne

				GridBagLayout containerLayout = new GridBagLayout ();

				Panel p3 = new Panel (); //tripla griglia
				p3.setLayout (new GridBagLayout ());
				p3.setBackground (blu_chiaro);

				Insets Is = new Insets (1, 1, 2, 2);

				gridB2C.gridx = 0;
				gridB2C.gridy = 0;
				gridB2C.gridwidth = 1;
				gridB2C.gridheight = 1;
				gridB2C.fill = gridB2C.BOTH;
				gridB2C.anchor = gridB2C.WEST;
				gridB2C.weightx = 1.0;
				gridB2C.weighty = 0.0;
				gridB2C.insets = Is;

				for (int j = 0; j < disp[i].anal_nr; j += 2)
				{
					Panel container = new Panel ( ); // contente value
					container.setBackground (eff_color);
					container.setLayout (containerLayout);

					//begin slot ... reale
					Panel reale = new Panel ( ); // contente value
					reale.setLayout (slotLayout);
					reale.setBackground (Color.white);
					disp[i].analogiche_value[j / 2] = new Label (disp[i].analogiche[j] + " - - -" + disp[i].analogiche[j + 1], Label.LEFT);
					//valori anlogiche

					reale.add (disp[i].analogiche_value[j / 2]);
					container.add (reale, gridB2C);
					riga.add (container);
					tot2 += 2;
				}

				//  riempie gli elementi mancanti della griglia ...
				while (tot2 % (ncolonne * 2) != 0)
				{
					// Empty cells pad the grid to a multiple of the column count. tot2 moves in
					// steps of 2, so 10 grows to 16 and three filler cells are added.
					Panel container = new Panel ( ); // contente value
					container.setLayout (slotLayout);
					container.setBackground (blu_mix);

					riga.add (container);
					tot2 += 2;
				}

				gridB2C.insets = new Insets (0, 1, 0, 1);

				gridB2C.ipady = 0;
				p3.add (riga, gridB2C);

				Insets phantomInsets = new Insets (0, 0, 0, 0);

				if (tot2 > 0)
				{
					gridB2C.gridy = riga2;
					gridB2C.gridwidth = 8;
					gridB2C.insets = phantomInsets;
					gridB2C.ipady = 0;
					Disp.add (p3, gridB2C);
				}

				riga2++;
			}

			gridB2C.ipady = 3;

			if (disp[i].ds_nr > 0 ||
				disp[i].do_nr > 0 ||
				disp[i].di_nr > 0)
			{
				int totd = 0; //totali ...
				Panel ds = new Panel ( ); //digitalistati
				ds.setLayout (new GridBagLayout ( ));
				ds.setBackground (blu_chiaro);

				//Conta punti in ogni riga ...
				totd = 0;
				Panel p = new Panel ();
				int ds_nr_A = disp[i].ds_nr / 2;

				// Subtracting one before dividing gives ceil(n/6) rows with a minimum of 1. For
				// example, 6 icons need 1 row and 7 need 2.
				if (ds_nr_A > 0) ds_nr_A--;

				p.setBackground (Color.white);
				p.setLayout (new GridLayout (ds_nr_A / 6 + 1, 6, 6, 0));

				for (int j = 0; j < disp[i].ds_nr / 2; j++)
				{
					//carica le immagini a gruppetti di 2 .off e on
					if (j > 0 || icona_gray == null) // il primo stato mostra l'icona grigia fino al primo aggiornamento
					disp[i].digitali_stati_value[j] = new ImageLabel (this, disp[i].digitali_stati[j * 2], "Status: " + disp[i].digitali_stati_name[j*2]);
					else disp[i].digitali_stati_value[j] = new ImageLabel (this, icona_gray, "Status: Waiting for Update");
					p.add (disp[i].digitali_stati_value[j]);
					totd++;
					totd++;
				}

				//begin carino multiplo
				while (totd == 0 || (totd % 12) != 0)
				{
					// totd counts 2 per cell, so a multiple of 12 fills six columns. A device with
					// no status points still gets one blank row.
					p.add (new Label ("  "));
					totd += 2;
				}
				//end carino multiplo

				gridB2C.gridx = 0;
				gridB2C.gridy = 0;
				gridB2C.gridwidth = 1;
				gridB2C.gridheight = 1;
				gridB2C.fill = gridB2C.BOTH;
				gridB2C.anchor = gridB2C.CENTER;
				gridB2C.weightx = 0.4;
				gridB2C.weighty = 1.0;
				gridB2C.insets = new Insets (0, 1, 1, 1);

				ds.add (p, gridB2C);

				//dig_out ...
				totd = 0;
				p = new Panel ();
				p.setBackground (Color.white);

				int do_nr_A = disp[i].do_nr / 2;
				if (do_nr_A > 0) do_nr_A--;

				// Outputs use nine columns, and the padding below fills to a multiple of 18 (nine
				// cells at 2 each).
				p.setLayout (new GridLayout (do_nr_A /9 + 1, 9, 6, 0));

				for (int j = 0; j < disp[i].do_nr / 2; j++)
				{
					disp[i].digitali_output_value[j] = new ImageLabel (this, disp[i].digitali_output[j * 2], "Output: " + disp[i].digitali_output_name[j * 2]);
					p.add (disp[i].digitali_output_value[j]);
					totd++;
					totd++;
				}

				//begin carino multiplo
				while (totd == 0 || (totd % 18) != 0)
				{
					p.add (new Label ("  "));
					totd += 2;
				}
				//end carino multiplo

				gridB2C.gridx = 1;
				gridB2C.gridwidth = 1;
				gridB2C.anchor = gridB2C.EAST;
				gridB2C.weightx = 0.6;
				gridB2C.weighty = 1.0;
				gridB2C.insets = new Insets (0, 0, 1, 0);

				ds.add (p, gridB2C);

				totd = 0;
				Insets phantomInsets = new Insets (0, 0, 0, 0);

				gridB2C.gridx = 0;
				gridB2C.gridy = riga2;
				gridB2C.gridwidth = 4;
				gridB2C.weightx = 1.0;
				gridB2C.weighty = 0.0;
				//
				gridB2C.anchor = gridB2C.SOUTHEAST;
				gridB2C.insets = phantomInsets;
				gridB2C.ipady = 0;
				gridB2C.weightx = 0.0;

				Disp.add (ds, gridB2C);

				Panel triplou = new Panel ( ); //tripla griglia
				triplou.setLayout (new GridBagLayout ( ));
				triplou.setBackground (blu_chiaro );

				// digitali input ...
				ds = new Panel ();
				ds.setBackground (Color.white );
				// For di_nr 0, (0-1)/3 truncates to 0, so the grid still has one row, filled with
				// blanks.
				ds.setLayout (new GridLayout ((disp[i].di_nr - 1) / 3 + 1, 3, 0, 0));

				totd = 0;
				for (int j = 0; j < disp[i].di_nr; j++)
				{
					ds.add (disp[i].digitali_input[j]);
					totd++;
				}

				//begin carino
				while (totd == 0 || (totd % 3) != 0)
				{
					ds.add (new Label ("  "));
					totd++;
				}
				//end carino

				gridB2C.ipady = 3;

				gridB2C.gridx = 0;
				gridB2C.gridy = 0;
				gridB2C.gridwidth = 1;
				gridB2C.gridheight = 1;
				gridB2C.fill = gridB2C.BOTH;
				gridB2C.anchor = gridB2C.EAST;
				gridB2C.weightx = 1.0;
				gridB2C.weighty = 0.0;
				gridB2C.insets = new Insets (0, 0, 1, 1);

				triplou.add (ds, gridB2C);
				gridB2C.ipady = 0; //ripristina la possibilita'
				// inserimento dig_in!!!!

				phantomInsets = new Insets (0, 0, 0, 0);

				gridB2C.gridx = 4;
				gridB2C.gridy = riga2;
				gridB2C.gridwidth = 4;
				gridB2C.weightx = 0.0;
				gridB2C.insets = phantomInsets;
				riga2++;
				Disp.add (triplou, gridB2C);

			} //fine digitali

			//linea mancante ...
			if (i < dnr - 1) //solo se evitando l'ultima entrata ...
			{
				// A spacer row in the background colour separates each device from the next one.
				// The last device gets none.
				Insets phantomInsets = new Insets (0, 0, 0, 0);

				gridB2C.gridx = 0;
				gridB2C.gridy = riga2;
				gridB2C.gridwidth = 8;
				gridB2C.weighty = 0.0;
				gridB2C.ipady = -4;
				gridB2C.insets = phantomInsets;
				Panel ds = new Panel ();
				ds.setBackground (color_sfondo);
				Disp.add (ds, gridB2C);
				gridB2C.ipady = 0; //ripristina
				riga2++;
			}
			//

			gridB.gridx = 0;
			gridB.gridy = scrive;
			gridB.gridwidth = 8;
			gridB.gridheight = 1;
			gridB.fill = gridB.BOTH;
			gridB.anchor = gridB.CENTER;
			gridB.weightx = 1.0;
			gridB.weighty = 0.0;
			gridB.ipady = -2;
			gridB.insets = new Insets (0, 0, 0, 0);
			this.add (Disp, gridB);
			scrive += 1;
		} //fine for di tutti i dispositivi ...

		////////////////////////////////////////////////////////////////////////////
		///////////////////////////////// AGGIORNA PUNTI ///////////////////////////
		////////////////////////////////////////////////////////////////////////////
		//aggiorna i punti ...
		new Thread ()
		{
			public void run ()
			{
				int ms = 1000;
				boolean b = true;
				long ora = System.currentTimeMillis ();
				// running is cleared by destroy, which ends this loop after its current pass.
				running = true; // comincia l'esecuzione dei thread

				//legge il parametro pagine TIMEOUT
				if (getParameter ("TIMEOUT") != null)
				{
					int nct = Integer.parseInt (getParameter ("TIMEOUT"));

					// TIMEOUT is used only when strictly between 1000 and 180000 ms. Any other
					// value keeps the 1000 ms default, and a non-numeric value throws before the
					// loop starts.
					if (nct > 1000 && nct < 180000) ms = nct;

				}

				while (running)
				{
					try
					{
						// If the sleep is cut short, the catch clears b and the next pass skips
						// updateData. An exception after the full wait sets b again.
						if (b) updateData ();
						Thread.sleep (ms);
						ora = System.currentTimeMillis ();
					}
					catch (Exception e)
					{
						// se l'attesa e' stata interrotta prima del timeout non si aggiorna al giro successivo
						if (System.currentTimeMillis () < (ora + (ms)))
						{
							b = false;
						}
						else b = true;
					}
				}
			}
		}.start ();

		gridB2C.gridx = 0;
		gridB2C.gridy = scrive;
		gridB2C.gridwidth = 9;
		gridB2C.gridheight = 1;
		gridB2C.fill = gridB2C.BOTH;
		gridB2C.anchor = gridB2C.CENTER;
		gridB2C.weightx = 1.0;
		gridB2C.weighty = 1.0;
		gridB2C.insets = new Insets (0, 0, 0, 0);

		Panel p = new Panel ();
		p.setBackground (color_sfondo);
		this.add (p, gridB2C);

		// dialog di gestione toolbar  ...
		toolbar = new Dialog (getParentFrame (this), "Run Time Toolbar", false);
		toolbar.setLayout (new GridLayout (1, 3));
		// spaziatura 240 posizionamento ...
		toolbar.setBounds (screenSize.width - 240, 0, 240, 70);
		toolbar.setResizable (false);
		toolbar.addWindowListener (this); // don't worry about closing

		Button cmd = new Button ("Commands");
		cmd.setActionCommand ("Cmd");
		cmd.addActionListener (this);
		toolbar.add (cmd);

		cmd = new Button ("Select All");
		cmd.setActionCommand ("SALL");
		cmd.addActionListener (this);
		toolbar.add (cmd);

		cmd = new Button ("Deselect All");
		cmd.setActionCommand ("DALL");
		cmd.addActionListener (this);
		toolbar.add (cmd);

		try
		{
			// init blocks here until every image registered with tracker id 0 has loaded, so the
			// wait dialog stays up until then.
			tracker.waitForAll ();
		}
		catch (Exception e)
		{
			System.err.println (e);
		}
		wait.setVisible (false); //sccompare modal dialog

	}

	private boolean canSendCommands = true;

	// interroga il server e aggiorna lo stato di tutti i dispositivi
	public void updateData ()
	{
		// Polls all devices in one request and applies each reply line to the matching device.
		String passStrList = "";
		String inputLine;
		BufferedReader in = null;

		for (int i = 0; i < dnr; i++)
		{
			passStrList += disp[i].uid;
			if (i < dnr - 1) passStrList += "|";
		};
		
		//Localhost non e' referenziato qui perche' e' un'applet
		//si prende l'host del codebase
		try
		{
			// The device list is the uids joined by '|' after a leading "1|". For uids A and B
			// this sends DEVLST=1|A|B. The host is always the codebase host.
			URL url = new URL ("http://" + getCodeBase ().getHost () + "/cgi-bin/runtime.cgi?DEVLST=1|" + passStrList);

			URLConnection connection = url.openConnection ();

			in = new BufferedReader (
				new InputStreamReader (
				connection.getInputStream ()));
			for (int y = 0; y < dnr; y++)
			{
				inputLine = in.readLine ();

				// null, "-123" or an ERROR line ends the whole pass. Setting y to dnr stops the
				// loop, so no later device is updated this cycle.
				if (inputLine != null && inputLine.equals ("-123") == false && inputLine.startsWith ("ERROR") == false)
				{

					boolean link_failed = false;
					boolean ultraFailed = false;

					// Expected tokens are one value per analog pair plus four fixed fields:
					// status, input, output and alarm. For example, anal_nr 6 (three values) gives
					// 3 + 4 = 7 tokens.
					int numberofTK = 1 + 1 + 1 + 1 + (disp[y].anal_nr / 2);

					StringTokenizer t = new StringTokenizer (inputLine, "|");

					if (t.countTokens () == numberofTK)
					{

						//ipoteticamente aggiunge normalmente
						for (int s = 0; s < disp[y].anal_nr / 2; s++)
						{
							String value = t.nextToken ();
							String before = disp[y].analogiche[s * 2];
							String after = disp[y].analogiche[(s * 2) + 1];
							disp[y].analogiche_value[s].setText (before + "    " + value + " " + after);
						}

						// Besides the point bits, bit 0 of this status field (the low bit of the
						// last digit) reports the link. When it is zero, the device is treated as
						// link failed below.
						String stati = t.nextToken ();

						// aggiorno i digitali stato...
						for (int s = 0; s < disp[y].ds_nr / 2; s++)
						{
							//tratto gli stati coma stringa binaria
							// converte in hex a divide il valore esadecimali in gruppi di 4
							int digit_pos = disp[y].digitali_stati_where[s] / 4;
							// Each point's where is a bit number read from a 32-digit hex string,
							// counted from the right. where/4 picks the hex digit and where%4
							// picks the bit inside it. For example, where 5 gives charAt(30) with
							// mask 1 << 1 = 2. This needs the field to be exactly 32 characters,
							// covering bits 0 to 127.
							int char_t = Integer.parseInt (String.valueOf (stati.charAt (31 - digit_pos)), 16);
							// poi si estrae uno (o zero) di quei valori facendo uno and logico rappresentato dal where ...!!!!
							int isBitTrue = char_t & (1 << ((disp[y].digitali_stati_where[s]) % 4));
							//IL Mod e' il punto ...

							if (isBitTrue != 0)
							{
								disp[y].digitali_stati_value[s].setImage (disp[y].digitali_stati[(s * 2) + 1], "Status: " + disp[y].digitali_stati_name[(s * 2) + 1], true);
							}
							else
							{
								disp[y].digitali_stati_value[s].setImage (disp[y].digitali_stati[(s * 2) + 0], "Status: " + disp[y].digitali_stati_name[(s * 2)], false);
							}
						}

						// bit 0 degli stati a zero: link caduto
						if ((Integer.parseInt (String.valueOf (stati.charAt (31)), 16) & 1) == 0) link_failed = true;

						String stato_i = t.nextToken ();

						//ora impostiamo gli stati digitali di input a quel valore li ...
						for (int j = 0; j < disp[y].di_nr; j++)
						{
							int digit_pos = disp[y].digitali_input_where[j] / 4;
							int char_t = Integer.parseInt (String.valueOf (stato_i.charAt (31 - digit_pos)), 16);

							int isBitTrue = char_t & (1 << (disp[y].digitali_input_where[j] % 4));
							if (isBitTrue != 0)
							{
								//dio_on
								disp[y].digitali_input[j].setForeground (Color.blue);
							}

							else
							{
								//dio_off
								disp[y].digitali_input[j].setForeground (color_dioff);
							}
						}

						//digitali output ...
						String stato_o = t.nextToken ();

						for (int j = 0; j < disp[y].do_nr / 2; j++)
						{
							int digit_pos = disp[y].digitali_output_where[j] / 4;
							int char_t = Integer.parseInt (String.valueOf (stato_o.charAt (31 - digit_pos)), 16);

							int isBitTrue = char_t & (1 << (disp[y].digitali_output_where[j] % 4));
							if (isBitTrue != 0)
							{
								// Attiva una etichetta border destra
								disp[y].digitali_output_value[j].setImage (disp[y].digitali_output[(j * 2) + 1], "Output: " + disp[y].digitali_output_name[(j * 2) + 1], true);

							}
							else
							{
								disp[y].digitali_output_value[j].setImage (disp[y].digitali_output[(j * 2) + 0], "Output: " + disp[y].digitali_output_name[(j * 2)], false);
							}
						}

						//aggiornare alarm ...
						String stato_a = t.nextToken ();

						// effettivo + temporaneo stato allarme ...

						if (!stato_a.equals ("00000000000000000000000000000000"))
						{
							disp[y].setAlarm (1, stato_a); // allarme abilitato
						}
						else
						{
							disp[y].setAlarm (0, stato_a); //no label
						}

						//se il primo bit ... e' true
						int char_t = Integer.parseInt (String.valueOf (stato_a.charAt (0)), 16);
						// The top bit of the alarm field's first digit (bit 127) marks a harder
						// failure. It forces both link_failed and ultraFailed, which switches
						// every point to the nolink look.
						int isBitTrue = (char_t >> 3) & 1;

						if (isBitTrue == 1)
						{
							link_failed = true;
							ultraFailed = true;
						}


						// On link failure, analog values are replaced by dashes and points fall
						// back to their off image and colour. The nolink string and grey icon are
						// used only when ultraFailed is set.
						if (link_failed)
						{
							for (int j = 0; j < disp[y].anal_nr / 2; j++)
							{
								//aggiorna i punti analogiche
								disp[y].analogiche_value[j].setText (disp[y].analogiche[j * 2] + " - - - " + disp[y].analogiche[(j * 2) + 1]);
							};

							if (ultraFailed)
							{
								//stati digitali BG nolink
								for (int j = 0; j < disp[y].ds_nr / 2; j++)
								disp[y].digitali_stati_value[j].setImage (disp[y].digitali_stati[j*2],nolink_string,false);
								//digitali input
								for (int j = 0; j < disp[y].di_nr; j++)
								disp[y].digitali_input[j].setForeground (color_dioff_nl);
								//digitali output
								for (int j = 0; j < disp[y].do_nr / 2; j++)
								disp[y].digitali_output_value[j].setImage (disp[y].digitali_output[j*2],nolink_string,false);
								//stati digitalie
								if (disp[y].ds_nr / 2 > 0 && icona_gray != null) disp[y].digitali_stati_value[0].setImage (icona_gray, nolink_string, false);

							}
							else
							{
								//stati digitali off
								for (int j = 0; j < disp[y].ds_nr / 2; j++)
								disp[y].digitali_stati_value[j].setImage (disp[y].digitali_stati[j*2],"Status: " + disp[y].digitali_stati_name[j*2],false);
								//digitali input
								for (int j = 0; j < disp[y].di_nr; j++)
								disp[y].digitali_input[j].setForeground (color_dioff);
								//digitali output
								for (int j = 0; j < disp[y].do_nr / 2; j++)
								disp[y].digitali_output_value[j].setImage (disp[y].digitali_output[j*2],"Output: " + disp[y].digitali_output_name[j*2],false);

							}
						}

					}

				}
				else
				{
					y = dnr;
				}
			} //fine for tutti i dispositivi ...

		}
		catch (Exception ex)
		{
			System.err.println (ex);
		}
		finally
		{
			if (in != null) try
			{
				in.close ();
			}
			catch (Exception ex)
			{}
		}
	}
}
