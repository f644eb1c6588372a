/*
 * Message form with two modes. When commands are supplied, it shows them and has no timeout; when
 * commands is null, it shows an OK command and uses a 3-second timeout. startTimeout must be
 * called for the timeout to run; it schedules a one-shot task that calls mainScreen.navigate. Any
 * command cancels a pending timer before navigating, so that task cannot navigate again afterward.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import pa.mobile.midlet.Controller;

public class TimedAlertForm extends Form implements CommandListener
{
	public  Controller  controller = null;
	public  int         kind = 0;
    private long        timeoutMs;
    private Timer       timer = null;

    //--------------------------------------------------------------------------
    public TimedAlertForm(String title, String content, Command[] commands,
                          Controller controller,   int kind)
    {
        super(((title == null) ? "" : title));
        this.kind = kind;
        this.append(content);
        if (commands != null)
        {
            timeoutMs = 0;// If there are any commands, don't have a timeout
            for (int i = 0; i < commands.length; i++)
                addCommand(commands[i]);
        }

        else
        {
            // The default timeout is 3 seconds
            timeoutMs = 3000;
            this.addCommand(Commands.okCommand);
        }
        this.controller = controller;
        this.setCommandListener(this);
    }


    //--------------------------------------------------------------------------
    public final void startTimeout()
    {
        // timeoutMs is 0 whenever commands were given, so those forms close only through a
        // command.
        if (timeoutMs > 0)
        {
            timer = new Timer();

            timer.schedule(new TimerTask() 
            {
            	private final TimedAlertForm form = TimedAlertForm.this;                        
            	public final void run()
            	{
            		form.controller.mainScreen.navigate();                            
            		// Ends the timer's thread once its only task has run.
            		form.timer.cancel();
            	}
            }, timeoutMs);
        }
    }


    //--------------------------------------------------------------------------
    public void commandAction(Command cmd, Displayable dsp)
    {
        // timer is null when startTimeout was never called or there was no timeout, hence the
        // check.
        if (timer != null)  timer.cancel();
        controller.mainScreen.navigate();
    }
}
