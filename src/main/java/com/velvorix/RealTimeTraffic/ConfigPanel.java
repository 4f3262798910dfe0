/*
 * Builds a Swing settings panel with two tabs. The first tab sets up and starts live traffic
 * loading, and holds the display, color model, credential and routing options. The second tab
 * imports archived XML files into database tables. Most controls write straight into fields of the
 * shared Model, or call Model or Controller methods from their listeners; other fields are
 * package-visible so the selection can be read from outside. The import tab collects a base
 * folder, a data mode, a date range and a table prefix. IMPORT checks these in turn, stores the
 * range, then starts a thread whose run() gathers matching files, hands them to ImportXml and
 * opens the schema plugin filtered on the prefix.
 */
package com.velvorix.RealTimeTraffic;

import com.greef.ui.calendar.JCalendar;
import com.velvorix.rdf_psf_lite.xml_import.ImportXml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;

/**
 * Implementing Runnable lets importFiles run this same instance's run() on a new thread, so one
 * object is both the panel and the import task, and the task reads its inputs from this object's
 * fields.
 */
public class ConfigPanel extends JPanel implements Runnable {
	private static final long serialVersionUID = -931523536933959281L;

	// Keys of the Traffic service credentials
	final static String AUTH_TRAFFIC_USER = "TRAFFIC_USER";
	final static String AUTH_TRAFFIC_PASSWORD = "TRAFFIC_PASSWORD";

	enum LoadingMode {
		tml, nlp, file
	}
	// This class' facility for writing debug info to a log file
	private final Logger log = Logger.getLogger(getClass());

	// The corresponding controller instance.
	Controller controller;
	/**
	 * Taken from controller.model in the constructor. Listeners below write display, color and
	 * routing settings directly into its fields, so a change takes effect at once with no separate
	 * apply step.
	 */
	private Model model;

	// Create Controls (Buttons, Text Fields, etc...)
	private final JScrollPane scrlUrlTextArea = new JScrollPane();

	private final JTabbedPane tabbConfig = new JTabbedPane();
	
	JCheckBox routeBetweenTmcLocations;
	JCheckBox displayIncidentsCheckBox;
	JCheckBox displayFlowCheckBox;
	JCheckBox logTMCoutsideMapview;

	/**
	 * The selected index is the value copied into model.flowColormodel, and
	 * Model.SPEED_PERCENT_GRADIENT is used as an index into it. The order of the item strings
	 * therefore has to match the numbering Model uses for its color models.
	 */
	JComboBox<String> colorModel;

	JCheckBox useTrafficOnRoute;
	JCheckBox usePredictiveTraffic;
	
	//importer stuff
	private String importTablePrefix;  

	private ButtonGroup sourceSelectionButtonGroup;
	JRadioButton sourceTML;
	JRadioButton sourceNLP;
	private JRadioButton sourceFile;

	private JCalendar calendarStart;
	private JCalendar calendarEnd;

	/**
	 * Predictive, arterial and both share one ButtonGroup, so at most one of them is selected;
	 * Load Predictive starts selected. No listener is attached, so only their selected state
	 * carries the choice.
	 */
	private ButtonGroup artPredSelectionButtonGroup;
	JRadioButton optionPredictive;
	JRadioButton optionArterial;
	JRadioButton optionArterialPredictive;

	/**
	 * Free text defaulting to "2.2" for incidents and "2.1" for flows. Nothing in this panel
	 * validates the content.
	 */
	JTextField versionTextFieldIncident;
	JTextField versionTextFieldFlow;

	JTextField loadFromFilePathTextField;
	JTextField searchTermTextField;

	/**
	 * Base folder chosen on the import tab, with a trailing flow or incidents folder removed. An
	 * empty string means nothing was chosen, and IMPORT then refuses to start.
	 */
	private String importLocation;

	/**
	 * Epoch-millisecond bounds, both exclusive, for file modification times. IMPORT writes them on
	 * the event thread before starting the import thread, so run() sees the values set by that
	 * click.
	 */
	private long start;
	private long end;

	/**
	 * Read by run() to choose the flow subfolder over the incidents subfolder. initComponents
	 * replaces both buttons, and the replacements are the ones shown and read.
	 */
	JRadioButton flowModeRadioButton = new JRadioButton("Flow");
	JRadioButton incidentModeRadioButton = new JRadioButton("Incident");

	/**
	 * controller.model and controller.userSessionState must already be set, because initComponents
	 * reads the session state to prefill the file path and search term fields.
	 */
	public ConfigPanel(Controller controller) {
		this.controller = controller;
		this.model = controller.model;
		initComponents();
		this.importLocation = "";
		this.importTablePrefix="X";
	}

	/**
	 * Each configuration row is a fresh JPanel with its default FlowLayout, stacked into a
	 * one-column grid. The local innerPanel is reused by pointing it at a new panel for every row.
	 */
	private final void initComponents() {
		JPanel pnlRequestInput = new JPanel();
		pnlRequestInput.setLayout(new GridLayout(0, 1));

		JPanel configPanel = new JPanel(new BorderLayout());

		// Zero rows in GridLayout means the grid grows by one row for each added panel, all in a
		// single column.
		JPanel outerPanel = new JPanel(new GridLayout(0, 1));
		
			
		JPanel innerPanel = new JPanel();
		
		JButton loadButton = new JButton("Load Traffic");
		loadButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The path is stored in the session state under the same key that initComponents
				// reads back, so the field starts with this path the next time the panel is built.
				controller.userSessionState.setProperty("RealTimeTraffic.FilePath", loadFromFilePathTextField.getText());
				model.loadRealtimeData();

			}
		});
		innerPanel.add(loadButton);
		
		innerPanel.add(new JLabel("for current view from"));

		this.sourceSelectionButtonGroup = new ButtonGroup();
		sourceTML = new JRadioButton();
		sourceTML.setText("TML Service");
		sourceTML.setSelected(true);
		this.sourceSelectionButtonGroup.add(sourceTML);
		innerPanel.add(sourceTML);

		sourceNLP = new JRadioButton();
		sourceNLP.setText("HERE Platform");
		sourceNLP.setSelected(false);
		this.sourceSelectionButtonGroup.add(sourceNLP);
		innerPanel.add(sourceNLP);

		sourceFile = new JRadioButton();
		sourceFile.setText("File");
		sourceFile.setSelected(false);
		this.sourceSelectionButtonGroup.add(sourceFile);
		innerPanel.add(sourceFile);

		outerPanel.add(innerPanel);


		innerPanel = new JPanel();

		innerPanel.add(new JLabel("File paths"));
		// If the session holds no value for the key, the null text gives an empty field of 20
		// columns.
		loadFromFilePathTextField = new JTextField(controller.userSessionState.getProperty("RealTimeTraffic.FilePath"),20);
		loadFromFilePathTextField.setToolTipText("Multiple file paths separated by ';'");
		innerPanel.add(loadFromFilePathTextField);

		JButton fileChooserButton = new JButton(UIManager.getIcon("FileView.directoryIcon"));
		fileChooserButton.setPreferredSize(new Dimension(20, 20));

		fileChooserButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
			    JFileChooser fc = new JFileChooser();
			    fc.setDialogTitle("Select File(s) or Directory to import");
			    fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES); 
			    int returnVal = fc.showOpenDialog(controller.mainComponent);
	 
			    if (returnVal == JFileChooser.APPROVE_OPTION) {
			    	// Only one selection is allowed, so this replaces the whole field with a
			    	// single path. Further paths, separated by ';', have to be typed by hand.
			    	String filePaths = fc.getSelectedFile().getPath();
					loadFromFilePathTextField.setText(filePaths);
			    }
			    
			}
		});
		innerPanel.add(fileChooserButton);
		
		outerPanel.add(innerPanel);
		
		innerPanel = new JPanel();
		
		innerPanel.add(new JLabel("Search Term"));
		searchTermTextField = new JTextField(controller.userSessionState.getProperty("RealTimeTraffic.SearchTerm"),20);
		searchTermTextField.setToolTipText("Searches in the given Directory for the Search Term");
		innerPanel.add(searchTermTextField);

		JButton startSearchButton = new JButton("Search");
		startSearchButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// Nothing happens, and no message appears, unless both the term and the path are
				// non-empty. The search runs on the event thread, and any exception goes to an
				// error dialog.
				if (!searchTermTextField.getText().isEmpty() && !loadFromFilePathTextField.getText().isEmpty()) {
					try {
						model.searchInArchive(searchTermTextField.getText(), loadFromFilePathTextField.getText());
					} catch (Exception e) {
						controller.mainComponent.showErrorMessageBox("Error searching in Archive", e);
					}
				}
			}
		});
		innerPanel.add(startSearchButton);

		outerPanel.add(innerPanel);


		
		innerPanel = new JPanel();
		
		displayIncidentsCheckBox = new JCheckBox("Display Incidents", true);
		displayIncidentsCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Only a repaint is requested; the checkbox state is not copied into the model, so
				// map painting has to read isSelected itself.
				controller.mainComponent.getMapComponent().repaint();
			}
		});
		innerPanel.add(displayIncidentsCheckBox);
		
		displayFlowCheckBox = new JCheckBox("Display Flows", true);
		displayFlowCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				controller.mainComponent.getMapComponent().repaint();
			}
		});
		innerPanel.add(displayFlowCheckBox);

		outerPanel.add(innerPanel);

		innerPanel = new JPanel();

		String[] colormodels = {
				"Flow jam factor - green to red",
				"Flow jam factor - green, yellow, red",
				"Flow speed % - green to red",
				"Flow speed % - green, yellow, red",
				"Predictive speed % - green to red" 
			};
		colorModel = new JComboBox<String>(colormodels);
		colorModel.setEnabled(true);
		colorModel.setEditable(false);
		// The item listener is added further down, so this preselection fires no event. The index
		// is therefore copied into the model by hand to keep the combo box and the model in step
		// from the start.
		colorModel.setSelectedIndex(Model.SPEED_PERCENT_GRADIENT);
		this.model.flowColormodel=colorModel.getSelectedIndex();
		colorModel.setToolTipText("<html>Select a color model for realtime flow."
				+ "<br />"
				+ "<li>Jam Factor is a value telling how jammed the street is"
				+ "<li>speed % is calculated by the free flow speed and the current speed"
				+ "<li>\"green to red\" is a gradient depending on the value"
				+ "<li>\"green, yellow, red\" are discrete values assigned to constant value ranges"
				+ "<br />"
				+ "Choosing a values will start a request."
				+ "</html>");
		colorModel.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				changeColormodel(e);
			}
		});
		innerPanel.add(colorModel);
		
		JButton chooseColorsBtn = new JButton("incident colors");
		chooseColorsBtn.setToolTipText("opens an editor for the colors assigned to each Criticality value");
		chooseColorsBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				chooseIncidentColors();
			}
		});
		innerPanel.add(chooseColorsBtn);

		outerPanel.add(innerPanel);
		
		innerPanel = new JPanel();

		JButton resetCredentialsButton = new JButton("Set Credentials");
		resetCredentialsButton.setToolTipText("drops the stored credentials for Traffic");
		resetCredentialsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				model.validateCredentials(true);
			}
		});
		innerPanel.add(resetCredentialsButton);

		outerPanel.add(innerPanel);

				//routing options
				innerPanel = new JPanel();

				useTrafficOnRoute = new JCheckBox("Use Incidents + Flow for routing", false);
				useTrafficOnRoute.setToolTipText("Incidents and Realtime Flow will be used to modify the routing");
				useTrafficOnRoute.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						controller.registerRouteLinkModifier(useTrafficOnRoute.isSelected());
					}
				});
				innerPanel.add(useTrafficOnRoute);
		
				// Starts from the model's current flag, and the listener writes every toggle back
				// into that same field.
				usePredictiveTraffic = new JCheckBox("Use predictions for routing", model.usePredictionForRouteLinkSpeedModifier);
				usePredictiveTraffic.setToolTipText("use the predictions provided with Realtime Flow items to modify the route calculation");
				usePredictiveTraffic.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						model.usePredictionForRouteLinkSpeedModifier = usePredictiveTraffic.isSelected();
					}
				});
				innerPanel.add(usePredictiveTraffic);

				logTMCoutsideMapview = new JCheckBox("Verbose error messages", false);
				logTMCoutsideMapview.setToolTipText("<html>" +
						"<p>if checked, all TMC codes that are not found in the current map view, will be logged to the log area. When using a clipped RDF, this can quickly exceed usual memory requirements.</p>" +
						"<p>Missing TMC codes can have various reasons...</p>" +
						"</html>");
				logTMCoutsideMapview.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						model.verbose = logTMCoutsideMapview.isSelected();
					}
				});
				innerPanel.add(logTMCoutsideMapview);

				
				outerPanel.add(innerPanel);

		innerPanel = new JPanel();

		this.artPredSelectionButtonGroup = new ButtonGroup();
		optionPredictive = new JRadioButton();
		optionPredictive.setText("Load Predictive");
		optionPredictive.setSelected(true);
		this.artPredSelectionButtonGroup.add(optionPredictive);
		innerPanel.add(optionPredictive);

		optionArterial = new JRadioButton();
		optionArterial.setText("Load Arterial");
		optionArterial.setSelected(false);
		this.artPredSelectionButtonGroup.add(optionArterial);
		innerPanel.add(optionArterial);

		optionArterialPredictive = new JRadioButton();
		optionArterialPredictive.setText("Load Pred + Art");
		optionArterialPredictive.setSelected(false);
		this.artPredSelectionButtonGroup.add(optionArterialPredictive);
		innerPanel.add(optionArterialPredictive);

		outerPanel.add(innerPanel);

		innerPanel = new JPanel();

		innerPanel.add(new JLabel("Request version Incidents"));
		versionTextFieldIncident = new JTextField("2.2");
		innerPanel.add(versionTextFieldIncident);
		innerPanel.add(new JLabel("Flows"));
		versionTextFieldFlow = new JTextField("2.1");
		innerPanel.add(versionTextFieldFlow);

		outerPanel.add(innerPanel);

		configPanel.add(outerPanel, BorderLayout.NORTH);

		tabbConfig.addTab("Configuration", configPanel);

	


		//Import Tab
		JPanel importPanel = new JPanel(new BorderLayout());
		
		innerPanel = new JPanel(new BorderLayout());

		//option panel
		JPanel optionPanel = new JPanel(new GridLayout(2, 1));
		optionPanel.setBorder(new TitledBorder("Options"));

		JPanel subOptionPanel = new JPanel(new GridLayout(1, 3));

		JLabel dataImportMode = new JLabel("Data-Mode: ");
		// Replaces the buttons made by the field initializers; the ones created here are grouped,
		// added to the panel and later read by run().
		flowModeRadioButton =  new JRadioButton("Flow");
		flowModeRadioButton.setSelected(true);
		incidentModeRadioButton = new JRadioButton("Incident");

		ButtonGroup bG = new ButtonGroup();
		bG.add(flowModeRadioButton);
		bG.add(incidentModeRadioButton);
		subOptionPanel.add(dataImportMode);
		subOptionPanel.add(flowModeRadioButton);
		subOptionPanel.add(incidentModeRadioButton);

		optionPanel.add(subOptionPanel);

		JPanel subOptionPanel2 = new JPanel(new GridLayout(1, 2));
		subOptionPanel2.add(new JLabel("Select File Location (TMC Table): "));
		subOptionPanel2.setToolTipText("Please select the location of the TMC Table. \nFor example: \\\\archive-host.example\\D\\Real_Time_Traffic_Archive\\tableA2B15");
		
		JButton fileChooseButton = new JButton();
		fileChooseButton.setIcon(UIManager.getIcon("FileView.directoryIcon"));
		fileChooseButton.setPreferredSize(new Dimension(20, 20));
		fileChooseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// Cancelling the chooser returns an empty string, which clears any earlier
				// location and makes IMPORT refuse until a folder is picked again.
				importLocation = getFileLocation("Select Directory to import: ", false);
			}
		});
		subOptionPanel2.add(fileChooseButton);
		optionPanel.add(subOptionPanel2);
		importPanel.add(optionPanel, BorderLayout.NORTH);

		// Calendar Panel

		JPanel calendarPanel = new JPanel();
		calendarPanel.setBorder(new TitledBorder("Please choose start- and end-date"));
		calendarPanel.setLayout(new BoxLayout(calendarPanel, BoxLayout.Y_AXIS));

		calendarPanel.add(new JLabel("<html><b>Start Date</b><html>",JLabel.LEFT));
		calendarStart = new JCalendar();
		calendarStart.setControlsPosition(3);
		calendarPanel.add(calendarStart);

		calendarPanel.add(new JSeparator(JSeparator.HORIZONTAL));

		calendarPanel.add(new JLabel("<html><b>End Date</b><html>",JLabel.LEFT));
		calendarEnd = new JCalendar();
		calendarEnd.setControlsPosition(3);
		calendarPanel.add(calendarEnd);
		
		importPanel.add(calendarPanel, BorderLayout.CENTER);		

		JPanel prefixPanel = new JPanel(new GridLayout(1, 2));
		prefixPanel.add(new JLabel("Table Prefix: "));
		JTextField prefixField = new JTextField(importTablePrefix);
		prefixField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Text longer than 3 characters is not taken, so importTablePrefix keeps its last
				// accepted value while the field shows more; the IMPORT button refuses such text. An
				// empty field is accepted here and rejected by the IMPORT button.
				if (prefixField.getText() != null && prefixField.getText().length() <= 3) {
					importTablePrefix = prefixField.getText();
				}
			}
		});
		// Updates importTablePrefix on every edit under the same three-character rule, while the
		// ActionListener above covers the Enter key.
		prefixField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				if (prefixField.getText() != null && prefixField.getText().length() <= 3) {
					importTablePrefix = prefixField.getText();
				}
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				if (prefixField.getText() != null && prefixField.getText().length() <= 3) {
					importTablePrefix = prefixField.getText();
				}
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				if (prefixField.getText() != null && prefixField.getText().length() <= 3) {
					importTablePrefix = prefixField.getText();
				}
			}
		});
		prefixPanel.add(prefixField);
		
		JPanel subPanel = new JPanel();
		subPanel.setLayout(new GridLayout(2, 1));
		subPanel.add(prefixPanel);
		
		JButton importButton = new JButton("IMPORT");
		importButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Checks run in order: location, prefix, field length, start date, end date. The
				// first one that fails logs an error and stops, and nothing but the log entry
				// tells the user.
				if (!importLocation.isEmpty()) {
					if (!importTablePrefix.isEmpty()) {
						// The field length is checked again because importTablePrefix can hold an
						// older accepted value while the field shows four or more characters.
						if (prefixField.getText().length() <= 3) {
							if (calendarStart.getSelectedDate() != null) {
								if (calendarEnd.getSelectedDate() != null) {
									start = calendarStart.getSelectedDate().getTime();
									// Adds 86400000 ms, which is 24 hours. If the selected dates
									// carry a time of 00:00, choosing the same day for start and
									// end gives a window up to just before midnight of the next
									// day.
									end = calendarEnd.getSelectedDate().getTime() + 86400000L; // add another day
									// The import runs off the event thread, so the window stays
									// responsive while files are read and written to the database.
									importFiles();
								} else {
									log.error("No end date set!");
								}
							} else {
								log.error("No start date set!");
							}
						} else {
							log.error("Prefix to long maximum 3 Characters");
						}
					} else {
						log.error("No Table Prefix given, please specify!");
					}
				} else {
					log.error("Import Location is Empty, please specify!");
				}
			}
		});
		importButton.setBackground(Color.GREEN);
		importButton.setForeground(Color.BLACK);
		subPanel.add(importButton);

		importPanel.add(subPanel, BorderLayout.SOUTH);

		tabbConfig.addTab("Import to DB", importPanel);


		scrlUrlTextArea.setViewportBorder(BorderFactory.createEtchedBorder());

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(tabbConfig,
				GroupLayout.DEFAULT_SIZE, 191, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(tabbConfig,
				GroupLayout.DEFAULT_SIZE, 373, Short.MAX_VALUE));

	}

	/**
	 * Each call creates and starts a new named thread running this panel's run(). The name makes
	 * the thread easy to tell apart in thread listings.
	 */
	private void importFiles(){
		Thread t = new Thread(this);
		t.setName("Import Real Time XML");
		t.start();
	}

	/**
	 * JComboBox fires DESELECTED for the old item and SELECTED for the new one. Skipping the first
	 * means the model is written once per change, with the new index.
	 */
	void changeColormodel(ItemEvent e) {
		if (e.getStateChange()== ItemEvent.DESELECTED){
			return;
		}
		this.model.flowColormodel=this.colorModel.getSelectedIndex();
	}

	/**
	 * Each of the four buttons is tied to one model color field and shows that color as its text
	 * color. A chosen color is written to the model as soon as it is picked, and the result of the
	 * outer dialog is ignored, so Cancel there does not undo a pick.
	 */
	void chooseIncidentColors() {
		JPanel panel = new JPanel();

		JButton criticality0Btn = new JButton("Criticality 0");
		criticality0Btn.setForeground(model.criticality0);
		criticality0Btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Color choice = JColorChooser.showDialog(ConfigPanel.this, "Choose color for criticality 0", model.criticality0);
				// JColorChooser returns null when its dialog is cancelled, and the current color
				// is then kept.
				if (choice == null) return;
				model.criticality0 = choice;
				criticality0Btn.setForeground(model.criticality0);
				criticality0Btn.repaint();
			}
		});
		panel.add(criticality0Btn);

		JButton criticality1Btn = new JButton("Criticality 1");
		criticality1Btn.setForeground(model.criticality1);
		criticality1Btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Color choice = JColorChooser.showDialog(ConfigPanel.this, "Choose color for criticality 1", model.criticality1);
				if (choice == null) return;
				model.criticality1 = choice;
				criticality1Btn.setForeground(model.criticality1);
				criticality1Btn.repaint();
			}
		});
		panel.add(criticality1Btn);

		JButton criticality2Btn = new JButton("Criticality 2");
		criticality2Btn.setForeground(model.criticality2);
		criticality2Btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Color choice = JColorChooser.showDialog(ConfigPanel.this, "Choose color for criticality 2", model.criticality2);
				if (choice == null) return;
				model.criticality2 = choice;
				criticality2Btn.setForeground(model.criticality2);
				criticality2Btn.repaint();
			}
		});
		panel.add(criticality2Btn);

		JButton criticality3Btn = new JButton("Criticality 3");
		criticality3Btn.setForeground(model.criticality3);
		criticality3Btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Color choice = JColorChooser.showDialog(ConfigPanel.this, "Choose color for criticality 3", model.criticality3);
				if (choice == null) return;
				model.criticality3 = choice;
				criticality3Btn.setForeground(model.criticality3);
				criticality3Btn.repaint();
			}
		});
		panel.add(criticality3Btn);

		JOptionPane.showOptionDialog(this, panel, "choose Incident colors", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
	}

	/**
	 * With filter true the chooser lists .gz files; otherwise it allows directories only. Returns
	 * the absolute path of the selection, or an empty string if the dialog is not approved.
	 */
	private String getFileLocation(String title, boolean filter) {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(title);
		if (filter) {
			fc.setFileFilter(new FileNameExtensionFilter("GNU zip (*.gz)", "gz"));
		} else {
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); 
		}
		int returnVal = fc.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String ret = fc.getSelectedFile().getAbsolutePath();
			if (!filter) {
				// A last folder named "incidents" or "flow" is removed from the chosen path.
				// Picking the base folder or one of its flow/incidents subfolders then yields the
				// base that run() appends the subfolder to.
				ret = ret.replaceAll("(?<=[/\\\\])incidents$", "");
				// Example: /data/archive/flow becomes /data/archive/, and run() then builds
				// /data/archive//flow/. The lookbehind needs a / or \ right before the name, so a
				// folder such as roadflow is kept as it is.
				ret = ret.replaceAll("(?<=[/\\\\])flow$", "");
			}
			return ret;
		}
		return "";
	}

	/**
	 * Walks the path recursively and collects absolute paths of files whose modification time lies
	 * strictly between start and end. A path that does not exist gives an empty list, and a plain
	 * file gives a list of zero or one entry.
	 */
	private static ArrayList<String> getFileNamesToImport(long start, long end, String dir) {
		ArrayList<String> ret = new ArrayList<String>();

		File directory = new File(dir);
		if (!directory.exists()) return ret;
		if (directory.isDirectory()) {
			for (File f : directory.listFiles()) {
				ret.addAll( getFileNamesToImport(start, end, f.getPath()) );
			}
			return ret;
		} else {
			// Both bounds are strict. With start 1000 and end 5000, a file modified at 1000 or at
			// 5000 is skipped, and one modified at 1001 is taken.
			if (directory.lastModified() > start && directory.lastModified() < end) {
				ret.add(directory.getAbsolutePath());
			}
			return ret;
		}
	}


	@Override
	public void run() {
		try {
			ImportXml importXml;
			// Read once, so edits of the prefix field during the import do not change it.
			String prefix = importTablePrefix;
			ArrayList<String> filesToImport = null;
			String path = "";
			// The data mode picks the flow or incidents subfolder under the chosen base. The
			// trailing separator does not affect how File resolves the path.
			if(this.flowModeRadioButton.isSelected()){			
				path  = importLocation+File.separator+"flow"+File.separator;
			} else {
				path  = importLocation+File.separator+"incidents"+File.separator;
			}
			filesToImport = ConfigPanel.getFileNamesToImport(this.start, this.end, path);
			// When no file falls in the date range, the method ends without a log entry or a
			// message.
			if (filesToImport != null && filesToImport.size() > 0) {
				importXml = new ImportXml(controller.mainComponent.map, filesToImport.toArray(new String[filesToImport.size()]), log, new String[0], prefix);
				// The map's table and key information is reread after ImportXml is built, before
				// the schema plugin is told to filter on the prefix.
				controller.mainComponent.map.readTablesAndForeignKeys();
				// The trailing * in the message marks that the created tables all start with the
				// prefix.
				String message = "Finished XML import from " + path + " into tables " + prefix + "*\n";
				log.info(message);
				for (String q : importXml.getQueriesToSelectAllContent()) {
					log.info("\n\n" + q);
				}
				message += "Use the query shown in the log window to list all imported XML content.";
				controller.mainComponent.showInfoMessageBox(message);

				// opens database schema window and sets this table filter to import
				controller.mainComponent.pluginWindowShow("DB Schema");
				com.velvorix.database_schema_graph.Controller schemaPlugin = (com.velvorix.database_schema_graph.Controller) controller.mainComponent.getPluginByName("DB Schema");
				// The info dialog has already been shown at this point, so a missing plugin only
				// skips the schema view; the error goes to the log through the catch below.
				if (schemaPlugin == null) throw new Exception("Plugin " + controller.name + " requires 'DB Schema' plugin");
				schemaPlugin.setTableFilter(prefix);
				schemaPlugin.setShowAttributes(true);
			}
		} catch (Exception e) {
			log.error("Error importing Traffic XML into database: " + e.getMessage(), e);
		}
	}
}
