/*
 * Swing panel that edits a working copy of an ASProject: whether Automation Studio code is
 * generated, which .apj file is used, and that project's configuration, CPU module, task classes,
 * communication port, library use and scope size. The combos form a cascade: selecting a
 * configuration rebuilds the module list through its item listener, and selecting a module
 * rebuilds both task class lists. update() pushes the working copy's flags and numbers into the
 * controls and sets which ones are enabled, while getProject() pulls the control values back into
 * the copy. The caller's project is only read; edits go to the copy that getProject() returns.
 */
package at.lcm.x2c.external.br;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

public class ASProjectPanel extends JPanel {

	
	
	private static final long	serialVersionUID					= 1L;
	

	private JComboBox			cmbConfigs							= null;
	private JComboBox			cmbCpuModules						= null;
	private JComboBox			cmbAppTaskClass						= null;
	private JComboBox			cmbCommTaskClass					= null;

	private JLabel				lblAsProject						= null;
	private JLabel				lblConfig							= null;
	private JLabel				lblModule							= null;
	private JLabel				lblAppTaskClass						= null;
	private JLabel				lblCommTaskClass					= null;
	private JLabel				lblPortTCP							= null;
	private JLabel				lblScopeSize						= null;

	private JCheckBox			chcCreateASCode						= null;
	private JCheckBox			chcUseLibrary						= null;
	private JCheckBox			chcUseCommunication					= null;

	private JTextField			txtASProject						= null;
	
	private JButton				bttSelectASProject					= null;
	
	private JSpinner			spnPortTCP							= null;
	private JSpinner			spnScopeSize						= null;
	
	/**
	 * Working copy built in the constructor or replaced when a new .apj is chosen; null means no
	 * project is loaded, which disables the settings below the project row and makes getProject()
	 * return null.
	 */
	private ASProject			project								= null;

	
	
	public ASProjectPanel(ASProject project, boolean isUsed) {
		setLayout(new MigLayout("fill, wrap 1"));

		// copy project for inner working copy
		try {
			// The copy is built field by field from the caller's project; if any step throws,
			// including on a null argument, the panel starts with no project instead of failing.
			this.project = new ASProject(project.getProjectFile());
			this.project.setConfiguration(project.getConfiguration(), project.getCpuModule(), project.getApplicationTaskClass(), project.getCommunicationTaskClass());
			this.project.setLibraryUsed(project.isLibraryUsed());
			this.project.setCommunication(project.isCommunicationUsed(), project.getCommunicationPort());
			this.project.setScopeSize(project.getScopeSize());
		} catch (Exception e) {
			this.project = null;
		}
		
		
		lblAsProject = new JLabel("AS Project:");

		chcCreateASCode = new JCheckBox("Create Automation Studio (AS) code", isUsed);
		chcCreateASCode.setToolTipText("Creates additional B&R Automation Studio code on code generation");
		chcCreateASCode.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// update() also reloads the library, communication, port and scope values from the
				// working copy, so toggling this box replaces edits not yet written back through
				// getProject().
				update();
			}
		});
		
		chcUseLibrary = new JCheckBox("Use library");
		chcUseLibrary.setToolTipText("Packs X2C into AS library");
		
		chcUseCommunication = new JCheckBox("Use communication");
		chcUseCommunication.setToolTipText("Enables X2C communication");
		chcUseCommunication.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only the communication task class and port controls follow this checkbox.
				boolean enable = (e.getStateChange() == ItemEvent.SELECTED ? true : false);
				cmbCommTaskClass.setEnabled(enable);
				lblCommTaskClass.setEnabled(enable);
				lblPortTCP.setEnabled(enable);
				spnPortTCP.setEnabled(enable);
			}
		});
		
		// TCP port used for communication
		lblPortTCP = new JLabel("TCP Port:");
		
		// Default 50004 within the full TCP port range 0 to 65535; the "#####" pattern shows the
		// number without grouping separators.
		spnPortTCP = new JSpinner(new SpinnerNumberModel(50004, 0, 65535, 1));
		spnPortTCP.setEditor(new JSpinner.NumberEditor(spnPortTCP, "#####"));
		lblPortTCP.setLabelFor(spnPortTCP);
		
		lblScopeSize = new JLabel("Scope size:");
		
		// Scope size ranges from 0 to 4*1024*1024 = 4194304 with default 4096; both defaults match
		// the fallbacks update() uses when no project is loaded.
		spnScopeSize = new JSpinner(new SpinnerNumberModel(4096, 0, 4*1024*1024, 1));
		spnScopeSize.setEditor(new JSpinner.NumberEditor(spnScopeSize, "#######"));
		lblScopeSize.setLabelFor(spnScopeSize);
		
		txtASProject = new JTextField(10);
		txtASProject.setEditable(false);
		txtASProject.setHorizontalAlignment(SwingConstants.CENTER);

		bttSelectASProject = new JButton("...");
		bttSelectASProject.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File directory;
				// The chooser opens in the loaded project's folder, or in the current working
				// directory when none is loaded.
				if (ASProjectPanel.this.project == null) {
					directory = new File(".");
				} else {
					directory = ASProjectPanel.this.project.getProjectFile().getParentFile();
				}

				JFileChooser ch = new JFileChooser(directory);
				ch.setFileSelectionMode(JFileChooser.FILES_ONLY);
				// With the all-files filter removed, only .apj files can be picked.
				ch.setAcceptAllFileFilterUsed(false);
				FileFilter filter = new FileNameExtensionFilter("AS Project", "apj");
				ch.addChoosableFileFilter(filter);
				ch.setDialogTitle("Select Automation Studio Project");
				int response = ch.showOpenDialog(ASProjectPanel.this);
				if (response == JFileChooser.APPROVE_OPTION) {
					try {
						// A failing load keeps the previous project and shows the exception
						// message; on success the configuration list is rebuilt with its first
						// entry selected, which cascades into modules and task classes, and
						// update() then shows the new file name and settings.
						ASProjectPanel.this.project = new ASProject(ch.getSelectedFile());
						updateConfigurations(null);
						update();
					} catch (IOException ioe) {
						JOptionPane.showMessageDialog(ASProjectPanel.this, ioe.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}
				}

			}
		});

		lblConfig = new JLabel("Configuration:");
		lblModule = new JLabel("CPU module:");
		lblAppTaskClass = new JLabel("Application Task class:");
		lblCommTaskClass = new JLabel("Communication Task class:");

		cmbConfigs = new JComboBox();
		cmbConfigs.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED reacts; the DESELECTED event that a change also fires is ignored,
				// so the module list is rebuilt once per change.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					updateModules(null);
				}
			}
		});
		
		cmbCpuModules = new JComboBox();
		cmbCpuModules.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// A new module resets both task class combos to their first listed entry.
					updateTaskClasses(0, 0);
				}
			}
		});
		
		cmbAppTaskClass = new JComboBox();
		cmbCommTaskClass = new JComboBox();

		// Add components
		add(chcCreateASCode);
		// "split 3" keeps the label, text field and button on one row of the single-column layout.
		add(lblAsProject, "split 3, gap 3i");
		
		add(txtASProject, "growx");
		add(bttSelectASProject);

		// Two-column grid: each label sits beside its control, and the "span" rows hold checkboxes
		// across both columns.
		JPanel pnlSettings = new JPanel(new MigLayout("ins 0, wrap 2"));
		pnlSettings.setBorder(BorderFactory.createEmptyBorder());
		pnlSettings.add(lblConfig);
		pnlSettings.add(cmbConfigs);
		pnlSettings.add(lblModule);
		pnlSettings.add(cmbCpuModules);
		pnlSettings.add(lblAppTaskClass);
		pnlSettings.add(cmbAppTaskClass);
		pnlSettings.add(chcUseCommunication, "span");
		pnlSettings.add(lblCommTaskClass, "gap 3i");
		pnlSettings.add(cmbCommTaskClass);
		pnlSettings.add(lblPortTCP, "gap 3i, span, split 2");
		pnlSettings.add(spnPortTCP);
		pnlSettings.add(chcUseLibrary, "span");
		pnlSettings.add(lblScopeSize, "span, split 2");
		pnlSettings.add(spnScopeSize);
		
		
		add(pnlSettings, "gap 3i");
		
		// update gui
		update();

		
		// Here project is the constructor parameter, not the working copy. These calls run after
		// the listener cascade started by updateConfigurations, so the stored module and task
		// classes overwrite the first-entry defaults the listeners picked. For a null argument no
		// working copy exists, so the lists stay empty.
		if (project != null) {
			updateConfigurations(project.getConfiguration());
			updateModules(project.getCpuModule());
			updateTaskClasses(project.getApplicationTaskClass(), project.getCommunicationTaskClass());
		} else {
			updateConfigurations(null);
			updateModules(null);
			updateTaskClasses(0, 0);
		}

	}

	
	
	/**
	 * Reads values from the working copy, or fixed defaults when there is none, writes them into
	 * the checkboxes, spinners and text field, then sets enabled states; the combo contents are
	 * left to the update* methods.
	 */
	private void update() {
		boolean enableUse = chcCreateASCode.isSelected();

		// enable / disable panel
		txtASProject.setEnabled(enableUse);
		bttSelectASProject.setEnabled(enableUse);
		lblAsProject.setEnabled(enableUse);
		
		// get data of project
		String asProjectText;
		String asProjectToolTip;
		boolean useLibrary;
		boolean useCommunication;
		int portTCP;
		int scopeSize;
		if (project != null) {
			asProjectText = project.getProjectFile().getName();
			asProjectToolTip = project.getProjectFile().getAbsolutePath();
			useLibrary = project.isLibraryUsed();
			useCommunication = project.isCommunicationUsed();
			portTCP = project.getCommunicationPort();
			scopeSize = project.getScopeSize();
		} else {
			asProjectText = "";
			asProjectToolTip = "";
			useLibrary = false;
			useCommunication = false;
			portTCP = 50004;
			scopeSize = 4096;
		}

		
		// fill data for project
		txtASProject.setText(asProjectText);
		txtASProject.setToolTipText(asProjectToolTip);
		chcUseLibrary.setSelected(useLibrary);
		// Setting this checkbox can fire its item listener, which enables the communication
		// controls from its state alone; the setEnabled calls below must follow so the full rule
		// applies.
		chcUseCommunication.setSelected(useCommunication);
		spnPortTCP.setValue(portTCP);
		spnScopeSize.setValue(scopeSize);
		// Example: with a project loaded but AS code unchecked, every setting is disabled; the
		// communication controls additionally need useCommunication from the working copy.
		boolean enableConfigDetails = ((project != null) && (enableUse));
		
		lblConfig.setEnabled(enableConfigDetails);
		cmbConfigs.setEnabled(enableConfigDetails);
		lblModule.setEnabled(enableConfigDetails);
		cmbCpuModules.setEnabled(enableConfigDetails);
		lblAppTaskClass.setEnabled(enableConfigDetails);
		cmbAppTaskClass.setEnabled(enableConfigDetails);
		lblCommTaskClass.setEnabled(enableConfigDetails && useCommunication);
		cmbCommTaskClass.setEnabled(enableConfigDetails && useCommunication);
		chcUseLibrary.setEnabled(enableConfigDetails);
		chcUseCommunication.setEnabled(enableConfigDetails);
		lblPortTCP.setEnabled(enableConfigDetails && useCommunication);
		spnPortTCP.setEnabled(enableConfigDetails && useCommunication);
		lblScopeSize.setEnabled(enableConfigDetails);
		spnScopeSize.setEnabled(enableConfigDetails);
	}

	

	public boolean isUsed() {
		// Reports the checkbox alone, so it can be true while getProject() returns null.
		return chcCreateASCode.isSelected();
	}

	/**
	 * Writes the current UI selections into the working copy and returns it, or returns null when
	 * no project is loaded. A task class combo without a selected value is passed on as 0, the
	 * value that means no preset.
	 */
	public ASProject getProject() {
		if (project != null) {
			String config = (String) cmbConfigs.getSelectedItem();
			String cpuModule = (String) cmbCpuModules.getSelectedItem();
			Integer appSel = (Integer) cmbAppTaskClass.getSelectedItem();
			Integer commSel = (Integer) cmbCommTaskClass.getSelectedItem();
			int appTaskClass = (appSel != null) ? appSel : 0;
			int commTaskClass = (commSel != null) ? commSel : 0;
			
			project.setConfiguration(config, cpuModule, appTaskClass, commTaskClass);
			project.setLibraryUsed(chcUseLibrary.isSelected());
			// The spinner values are Integer because their models were built from int arguments.
			project.setCommunication(chcUseCommunication.isSelected(), (Integer) spnPortTCP.getValue());
			project.setScopeSize((Integer) spnScopeSize.getValue());
		}
		
		return project;
	}
	

	
	/**
	 * Any exception, including a missing working copy, leaves an empty list; a given name selects
	 * that entry, otherwise the first entry is chosen.
	 */
	private void updateConfigurations(String configuration) {
		DefaultComboBoxModel configMdl;
		List<String> configurations = new ArrayList<String>();
		
		try {
			configurations = project.getConfigurations();
			configMdl = new DefaultComboBoxModel(configurations.toArray());
		} catch (Exception e) {
			configMdl = new DefaultComboBoxModel();
		}
			
		cmbConfigs.setModel(configMdl);

		// Clearing first makes the next selection a real change, so SELECTED fires and
		// updateModules runs even when the wanted entry is the one the new model already
		// preselects.
		cmbConfigs.setSelectedItem(null);
		if (configuration != null) {
			cmbConfigs.setSelectedItem(configuration);
		} else {
			if (configurations.size() > 0) {
				cmbConfigs.setSelectedIndex(0);
			} else {
				cmbConfigs.setSelectedItem(null);
			}
		}
	}
	
	/**
	 * Same pattern for the modules of the selected configuration; with no configuration selected
	 * nothing changes and the module combo keeps its previous list.
	 */
	private void updateModules(String module) {
		String selectedConfig = (String) cmbConfigs.getSelectedItem();
		List<String> modules = new ArrayList<String>();
		DefaultComboBoxModel moduleMdl;
		
		if (selectedConfig != null) {
			try {
				modules = project.getCpuModules(selectedConfig);
				moduleMdl = new DefaultComboBoxModel(modules.toArray());
			} catch (Exception e) {
				moduleMdl = new DefaultComboBoxModel();
			}
				
			cmbCpuModules.setModel(moduleMdl);

			// Clearing first lets the module listener fire and rebuild the task classes, as in
			// updateConfigurations.
			cmbCpuModules.setSelectedItem(null);
			if (module != null) {
				cmbCpuModules.setSelectedItem(module);
			} else {
				if (modules.size() > 0) {
					cmbCpuModules.setSelectedIndex(0);
				} else {
					cmbCpuModules.setSelectedItem(null);
				}
			}
		}
	}
	
	/**
	 * Both combos list the same Integer keys of the project's task class map for the selected
	 * configuration and module, in the key set's order; 0 means no preset. Example: (0, 0) selects
	 * the first listed key in both combos, while (3, 0) selects key 3, if listed, for the
	 * application task and the first key for communication.
	 */
	private void updateTaskClasses(int appTaskClass, int commTaskClass) {
		String selectedConfig = (String) cmbConfigs.getSelectedItem();
		String selectedModule = (String) cmbCpuModules.getSelectedItem();
		DefaultComboBoxModel appTaskMdl;
		DefaultComboBoxModel commTaskMdl;
		
		if (selectedModule != null) {
			Map<Integer, String> taskClasses = new HashMap<Integer, String>();
			try {
				taskClasses = project.getTaskClassNames(selectedConfig, selectedModule);
				// Each combo gets its own model so the two selections stay independent.
				appTaskMdl = new DefaultComboBoxModel(taskClasses.keySet().toArray());
				commTaskMdl = new DefaultComboBoxModel(taskClasses.keySet().toArray());
			} catch (Exception e) {
				appTaskMdl = new DefaultComboBoxModel();
				commTaskMdl = new DefaultComboBoxModel();
			}
				
			cmbAppTaskClass.setModel(appTaskMdl);
			cmbCommTaskClass.setModel(commTaskMdl);

			// No listener is attached to the task class combos, so unlike the configuration and
			// module combos they are not cleared before selecting.
			if (appTaskClass != 0) {
				cmbAppTaskClass.setSelectedItem(appTaskClass);
			} else {
				if (taskClasses.keySet().size() > 0) {
					cmbAppTaskClass.setSelectedIndex(0);		// preselect listed task ID object
				} else {
					cmbAppTaskClass.setSelectedItem(null);
				}
			}
			
			if (commTaskClass != 0) {
				cmbCommTaskClass.setSelectedItem(commTaskClass);
			} else {
				if (taskClasses.keySet().size() > 0) {
					cmbCommTaskClass.setSelectedIndex(0);		// preselect listed task ID object
				} else {
					cmbCommTaskClass.setSelectedItem(null);
				}
			}
		}
	}

}
