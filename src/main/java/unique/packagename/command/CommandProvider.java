package unique.packagename.command;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The commands the app handles, by id; -1 is the one that handles the commands of the history sync.
 */
public class CommandProvider {

    private static final SparseArray<ICommand> COMMANDS = new SparseArray<>();

    static {
        COMMANDS.put(-1, new BlockCommand());
    }

    private CommandProvider() {
    }

    public static ICommand getCommand(int id) {
        return COMMANDS.get(id);
    }

    public static List<ICommand> getCommandList() {
        List<ICommand> commands = new ArrayList<>();
        for (int i = 0; i < COMMANDS.size(); i++) {
            commands.add(COMMANDS.valueAt(i));
        }
        return commands;
    }
}
