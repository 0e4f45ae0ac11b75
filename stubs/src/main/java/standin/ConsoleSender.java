/* Stand-in for the server's console sender: has every permission; what it is sent is printed. */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

public final class ConsoleSender implements ConsoleCommandSender {
    /** Everything the console was sent, in order. */
    public final List<String> received = new ArrayList<>();

    @Override
    public void sendMessage(String message) {
        synchronized (received) {
            received.add(message);
        }
        StandinServer.get().print("console", message);
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) sendMessage(message);
    }

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public Server getServer() { return StandinServer.get(); }

    @Override
    public boolean hasPermission(String name) { return true; }

    @Override
    public boolean isPermissionSet(String name) { return false; }

    @Override
    public boolean isOp() { return true; }
}
