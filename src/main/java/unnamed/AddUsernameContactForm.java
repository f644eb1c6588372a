/*
 * Username-only add-contact screen. It checks that the trimmed username is non-blank, sends it as
 * a username search through the controller's server client and shows a progress label in the
 * inherited status line. Back sets the main screen to state 5, and the field is emptied after
 * every command.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import pa.mobile.midlet.Controller;

//------------------------------------------------------------------------------
public final class AddUsernameContactForm extends StatusForm implements CommandListener
{
	private TextField usernameField = null;

	//--------------------------------------------------------------------------
	public AddUsernameContactForm(Controller controller)
	{
		super("Add Contact(s)", controller);
		clearStatus();
		usernameField = new TextField("Username", "", 30, TextField.NON_PREDICTIVE);
		// insert(0, ...) puts the prompt above the status item that the StatusForm constructor
		// already appended, while the username field goes after it.
		insert(0, new StringItem("", "Enter your friend's username and click 'Add'"));
		append(usernameField);
		addCommand(Commands.addCommand);
		addCommand(Commands.backCommand);
		setCommandListener(this);
	}


	//--------------------------------------------------------------------------
	public final void commandAction(Command cmd, Displayable dsp)
	{
		clearStatus();

		if(cmd == Commands.addCommand)
		{
			if(	usernameField.getString().trim().length() == 0)
			{
				showError("Username is required");
			}
			else
			{
				controller.serverClient.sendUsernameSearch(usernameField.getString().trim());
				showProgress("Processing......");
			}
		}
		else if(cmd == Commands.backCommand)
		{
			controller.mainScreen.setState(5);
		}
		usernameField.setString("");
	}
}
