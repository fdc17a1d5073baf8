/*
 * Defines an LCDUI Command that carries a short numeric id next to its label. Code handling the
 * command can then tell commands apart by commandId instead of by label text.
 */
import javax.microedition.lcdui.Command;

public final class IdCommand extends Command {

	//--------------------------------------------------------------------------------------------------------------
	// Member Variables
	//--------------------------------------------------------------------------------------------------------------

	short commandId = -1;	// Command ID

	//--------------------------------------------------------------------------------------------------------------
	// Construction
	//--------------------------------------------------------------------------------------------------------------

	/** Creates a new ID Command */
	public IdCommand(String label, short id) {
		// The two-argument form uses Command.OK as the type and 1 as the priority.
		this(label, id, Command.OK, 1);
	}

	/** Creates a new ID Command */
	public IdCommand(String label, short id, int commandType, int priority) {
		super(label, commandType, priority);
		commandId = id;
	}

}
