/*
 * Collects a friend's username and mobile number, checks that both are non-blank, and sends them
 * as one search through the controller's server client. The result shows as a progress label in
 * the status line inherited from StatusForm. Back sets the main screen to state 5. Both fields are
 * emptied after every command, whether the input was sent, rejected or abandoned.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import pa.mobile.midlet.Controller;

public final class AddContactForm extends StatusForm implements CommandListener
{
	private TextField   usernameField = null;
	private TextField   mobileField = null;

	//--------------------------------------------------------------------------
	public AddContactForm(Controller controller)
	{
		super("Add Contact(s)", controller);
		clearStatus();
		usernameField = new TextField("Username", "", 30, TextField.NON_PREDICTIVE);
		mobileField = new TextField("Mobile", "", 30, TextField.PHONENUMBER);
		append(new StringItem("", "Enter your friend's username and click 'Add'"));
		append(usernameField);
		append(new StringItem("", "Enter your friend's mobile number in international format and click 'Add'"));
		append(mobileField);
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
			// Trimmed, so a field holding only spaces counts as empty. The username is checked
			// first, so only one error shows at a time.
			if(usernameField.getString().trim().length() == 0)
			{
				showError("Username is required");
			}
			else if(mobileField.getString().trim().length() == 0)
			{
				showError("Mobile number is required");
			}
			else
			{
				// Username and mobile go out as a contact search; a mobile with no account gets an
				// SMS invitation.
				controller.serverClient.sendMobileSearch(usernameField.getString().trim(), mobileField.getString().trim());
				showProgress("Processing....");
			}
		}
		else if(cmd == Commands.backCommand)
		{
			controller.mainScreen.setState(5);
		}
		// Runs after every branch, so after an error both values must be typed again, not only the
		// missing one.
		usernameField.setString(""); 	mobileField.setString("");
	}
}
