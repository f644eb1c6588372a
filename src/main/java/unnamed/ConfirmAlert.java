/*
 * Abstract base for confirmation alerts that adds a public detailText field and passes its two
 * strings, commands, controller and int on to TimedAlertForm.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

import pa.mobile.midlet.Controller;

public abstract class ConfirmAlert extends TimedAlertForm implements CommandListener {

    public String detailText = null;

    public ConfirmAlert(String s, String s1, AlertType alerttype, Command acommand[], Controller controller, int i) {
        super(s, s1, acommand, controller, i);
    }    
}
