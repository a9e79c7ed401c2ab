/*
 * Timer callback that, unless IapManager.cancelled is set, flags the IapManager connection as
 * closed and then closes it. Any exception from the close is caught and ignored.
 */
import java.util.TimerTask;

import javax.microedition.io.Connection;

final class ConnectionCloseTask extends TimerTask
{

    public final void run()
    {
        if(!IapManager.cancelled)
            try
            {
                IapManager.connectionClosed = true;
                ((Connection) IapManager.connection).close();
            }
            catch(Exception e)
            {
                (new StringBuffer()).append("PaySMS.buy: Failed to close connection in timer. Exception: ").append(e.toString());
            }
    }
}
