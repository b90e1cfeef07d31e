package unique.packagename.command;

import android.content.Context;

/**
 * A command that the server or another user sends as a message text.
 */
public interface ICommand {

    boolean matchTo(String body);

    void processCommand(Context context, String from, String body);
}
