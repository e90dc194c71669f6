/*
 * Combo box model that keeps no selection of its own. Its items are the Mode enum constants in
 * declaration order. Reading the selection asks the scope's trigger configuration, and choosing an
 * item writes the mode straight back into it, so the combo always shows the scope's current mode.
 */
package at.lcm.x2c.gui.scope.triggerconfig;

import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.scope.TriggerConfig;
import at.lcm.x2c.scope.TriggerConfig.Mode;

import javax.swing.DefaultComboBoxModel;

public class TrgModeModel extends DefaultComboBoxModel<TriggerConfig.Mode>{

	//static 
	
	private static final long serialVersionUID=1L;
	
	//attributes
	
	private Scope scope;
	
	//construction
	
	TrgModeModel(Scope scope) {
		this.scope=scope;
	}
	
	//operations: ComboBoxModel
	
	@Override
	public int getSize() {
		return Mode.values().length;
	}
	
	@Override
	public TriggerConfig.Mode getElementAt(int index) {
		return Mode.values()[index];
	}
	
	@Override
	public Object getSelectedItem() {
		return scope.getTriggerConfig().getMode();
	}
	
	@Override
	public void setSelectedItem(Object item) {
		// Any item that is not a Mode fails this cast with a ClassCastException.
		Mode mode=(Mode)item;
		scope.getTriggerConfig().setMode(mode);
	}
	
}
