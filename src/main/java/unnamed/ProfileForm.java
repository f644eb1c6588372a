/*
 * Profile editor that shows the username read-only, with first and last name fields seeded from
 * the controller. Save checks that both trimmed names are non-blank, copies them into the public
 * firstName and lastName fields and passes them to controller.sendNameUpdate. Back or OK sets the
 * main screen to state 8. Any other command throws a RuntimeException.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import pa.mobile.midlet.Controller;

public final class ProfileForm extends StatusForm implements CommandListener
{
	private StringItem  usernameItem = null;
	private TextField   firstNameField = null;
	private TextField   lastNameField = null;
	public  String      firstName;
	public  String      lastName;

	//--------------------------------------------------------------------------
	public ProfileForm(Controller controller)
	{
		super("Profile", controller);

		firstNameField = new TextField("First name", controller.firstName, 20, TextField.NON_PREDICTIVE);
		lastNameField  = new TextField("Last name",  controller.lastName,  20, TextField.NON_PREDICTIVE);
		usernameItem   = new StringItem("Username", controller.username);

		append(usernameItem);
		append(firstNameField); append(lastNameField);

		addCommand(Commands.saveCommand);  addCommand(Commands.backCommand);
		setCommandListener(this);
	}


	//--------------------------------------------------------------------------
	public final void commandAction(Command cmd, Displayable dsp)
	{
		clearStatus();

		if(cmd == Commands.backCommand || cmd == Commands.okCommand)
		{
			controller.mainScreen.setState(8);
			return;
		}
		else if(cmd == Commands.saveCommand)
		{
			if(firstNameField.getString().trim().length() == 0)
			{
				showError("First name required");
			}
			else if(lastNameField.getString().trim().length() == 0)
			{
				showError("Last name required");
			}
			else
			{
				// Save is removed before the request goes out, so a second press cannot send a
				// duplicate update; nothing in this class adds it back.
				this.removeCommand(Commands.saveCommand);
				showProgress("Processing...");
				// The trimmed values are stored before sending, so firstName and lastName hold
				// exactly what was sent.
				firstName = firstNameField.getString().trim();
				lastName  = lastNameField.getString().trim();
				controller.sendNameUpdate(firstName, lastName);
			}
		}
		else throw new RuntimeException("Command not supported." + cmd.getLabel());
	}
}
