/*
 * Base class for the app's forms. It appends a single StringItem as the first item and offers
 * subclasses three states for it: cleared, a progress label with empty text, or an "Error: " label
 * with the message as text. Subclasses that insert at index 0 place items above it.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import pa.mobile.midlet.Controller;

public abstract class StatusForm extends Form
{
	public Controller controller = null;
	public StringItem statusItem = new StringItem("", "");

	//--------------------------------------------------------------------------
	public StatusForm(String title, Controller controller)
	{
		super(title);
		this.controller = controller;  append(statusItem);
	}


	//--------------------------------------------------------------------------
	public final void clearStatus()
	{
		statusItem.setLabel("");
		statusItem.setText("");		
	}


	//--------------------------------------------------------------------------
	public final void showProgress(String label)
	{
		statusItem.setLabel(label);
		statusItem.setText("");
	}


	//--------------------------------------------------------------------------
	public final void showError(String error)
	{
		statusItem.setLabel("Error: ");
		statusItem.setText(error);
	}
}
