/*
 * Registration form for a login type passed in by the caller, with a logo, an optional name
 * prefilled from controller.name, a login field and a password field. A type starting with 'W'
 * relabels the login field for an email and limits it to email input; other types get a plain
 * non-predictive login. Add checks the login and password, removes itself and sends all four
 * values through the server client's sendRegistration. Back sets the main screen to state 5.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import pa.mobile.midlet.Controller;

public final class RegisterForm extends StatusForm implements CommandListener
{
	private TextField imLoginField  = null;
	private TextField passwordField = null;
	private TextField nameField     = null;
	private String    loginType     = "";


	//--------------------------------------------------------------------------
	public RegisterForm(String title, String loginType, String logo, Controller controller)
	{
		super(title, controller);
		this.loginType = loginType;
		insert(0, new ImageItem("", ImageLoader.get(logo), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, ""));
		nameField = new TextField("Your Name (Optional):", "", 30, TextField.NON_PREDICTIVE);
		// length() is called directly, so controller.name must be non-null when the form is built.
		if(controller.name.length()>0) nameField.setString(controller.name);
		append(nameField);

		imLoginField = new TextField("Your IM Login:", "", 50, TextField.ANY);
		// charAt(0) needs a non-empty loginType, because an empty string throws
		// StringIndexOutOfBoundsException here; commandAction reads the same first character.
		if(loginType.charAt(0) == 'W') {imLoginField.setLabel("Your Email:"); imLoginField.setConstraints(TextField.EMAILADDR);}
		else                             imLoginField.setConstraints(TextField.NON_PREDICTIVE);
		append(imLoginField);
		passwordField = new TextField("Password:", "", 50, TextField.PASSWORD);
		append(passwordField);
		addCommand(Commands.addCommand);   addCommand(Commands.backCommand);
		setCommandListener(this);
	}


	//--------------------------------------------------------------------------
	public final void commandAction(Command cmd, Displayable dsp)
	{
		clearStatus();
		if(cmd == Commands.addCommand)
		{
			if(imLoginField.getString().trim().length() == 0)
			{
				// 'W' asks for the email; every other type, like the field's label, for the login.
				switch(loginType.charAt(0))
				{
					case 'W':   showError("Please enter your email.");   break;
					default:    showError("Please enter your login.");   break;
				}
			}
			else if(passwordField.getString().trim().length() == 0)
			{
				showError("Please enter your password.");
			}
			else
			{
				// Removing Add before sending keeps a second press from sending the registration
				// twice.
				removeCommand(Commands.addCommand);
				controller.serverClient.sendRegistration(loginType, nameField.getString().trim(), imLoginField.getString().trim(), passwordField.getString().trim());
				showProgress("Processing...");
			}
		}
		else if(cmd == Commands.backCommand)
		{
			controller.mainScreen.setState(5);
		}
	}
}
