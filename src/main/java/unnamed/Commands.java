/*
 * Shared single instances of the soft-key commands that screens add and compare against.
 * ScreenBase.commandAction matches cancelCommand by identity, so each field must stay one shared
 * object.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Shared soft-key commands. The last argument is
 * the priority, and lower values are placed first.
 */
public interface Commands {
    public static final Command exitCommand = new Command("Exit", Command.CANCEL, 1);
    public static final Command backCommand = new Command("Back", Command.CANCEL, 1);
    public static final Command dismissCommand = new Command("Dismiss", Command.CANCEL, 1);
    /**
     * Same label and type as backCommand but a separate object, so an identity check can tell the
     * two apart.
     */
    public static final Command returnCommand = new Command("Back", Command.CANCEL, 1);
    public static final Command menuCommand = new Command("Menu", Command.OK, 1);
    public static final Command deleteCommand = new Command("Delete", Command.OK, 2);
    public static final Command replyCommand = new Command("Reply", Command.OK, 1);
    public static final Command okCommand = new Command("OK", Command.OK, 1);
    public static final Command saveCommand = new Command("Save", Command.OK, 1);
    public static final Command sendCommand = new Command("Send", Command.OK, 1);
    /**
     * ScreenBase.commandAction closes an open option popup when it receives this exact object,
     * instead of forwarding it to commandTarget.
     */
    public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    public static final Command addCommand = new Command("Add", Command.OK, 1);
    public static final Command nextCommand = new Command("Next", Command.OK, 1);
    public static final Command userListCommand = new Command("User List", Command.HELP, 2);
    public static final Command inviteMoreCommand = new Command("Invite More", Command.HELP, 3);
    public static final Command closeConversationCommand = new Command("Close Conversation", Command.HELP, 4);
    /**
     * Also labelled Cancel, but a distinct HELP command, so it never triggers the popup-closing
     * branch that checks for cancelCommand.
     */
    public static final Command cancelListCommand = new Command("Cancel", Command.HELP, 2);
    /**
     * Built through createApproveCommand, which returns a new OK command with priority 1 each time
     * it is called.
     */
    public static final Command approveCommand = createApproveCommand();
    public static final Command declineCommand = new Command("Decline", Command.CANCEL, 1);
    public static final Command chatCommand = new Command("Chat", Command.OK, 1);
    public static final Command inviteCommand = new Command("Invite", Command.OK, 1);

    static Command createApproveCommand() {
        return new Command("Approve", Command.OK, 1);
    }
}
