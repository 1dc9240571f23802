// Plays the server's part when its database connection breaks: hands the break to the handler,
// then prints whether the connection is alive again. Run it from the home with the built classes.
import com.adventnet.management.transaction.ConnectionBreakHandler;
import com.adventnet.nms.util.NmsUtil;
import test.ConnectionBreakHandlerImpl;

/**
 * Exits once main ends and prints nothing else.
 */
public class DBConnectionLost {
    public static void main(String[] args) {
        ConnectionBreakHandler handler = new ConnectionBreakHandlerImpl();
        handler.handleConnectionFail();
        // Read after handleConnectionFail returns, so it prints the state the handler left behind.
        System.out.println("isDBConnectionAlive = " + NmsUtil.isDBConnectionAlive);
    }
}
