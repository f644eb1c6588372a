package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import pa.mobile.midlet.Controller;

public final class LoginForm extends StatusForm implements CommandListener
{
	private TextField usernameField = null;
	private TextField passwordField = null;

	//--------------------------------------------------------------------------
	public LoginForm(Controller controller)
	{
		super("Login", controller);
		clearStatus();
		Image saucerLogo = ImageLoader.get("/yoober_logo_bw.png");
		insert(0, new ImageItem("", saucerLogo, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, ""));
		usernameField = new TextField("Username", "", 30, TextField.NON_PREDICTIVE);
		// The field is prefilled only when a non-empty username is stored, so a returning user
		// types just the password.
		if(controller.username != null && controller.username.length() > 0) usernameField.setString(controller.username);
		append(usernameField);
		passwordField = new TextField("Password", "", 30, TextField.NON_PREDICTIVE | TextField.PASSWORD | TextField.SENSITIVE);
		append(passwordField);
		addCommand(new Command("Login",    Command.OK, 1));
		addCommand(new Command("Register", Command.CANCEL, 2));
		setCommandListener(this);
	}


	//--------------------------------------------------------------------------
	public final void commandAction(Command cmd, Displayable dsp)
	{
		// Commands are created here without shared references, so they are told apart by label;
		// renaming a label breaks this dispatch.
		if(cmd.getLabel().equals("Login"))
		{
			clearStatus();
			if(usernameField != null && usernameField.getString().trim().length() == 0)
			{
				showError("Username required");
			}
			else if(passwordField.getString().trim().length() == 0)
			{
				showError("Password required");
			}
			else
			{
				controller.login(usernameField.getString().trim(),
						passwordField.getString().trim());
			}
		}
		else if(cmd.getLabel().equals("Register"))
		{
			String url = controller.getAppProperty("Wap.URL");
			try
			{
				String url2 = "http://" + url;
				controller.platformRequest(url2);
			}
			catch(ConnectionNotFoundException cnfe)
			{
				showError("Please visit " + url + " for registering.");
			}
		}
	}
}
