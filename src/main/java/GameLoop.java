/**
 * While Game.urlPending holds, retries Game.launchPendingUrl once per second, ignoring interrupts.
 */
final class GameLoop
    implements Runnable
{

    public final void run()
    {
        while(Game.urlPending)
        {
            Game.launchPendingUrl();
            try
            {
                Thread.sleep(1000L);
            }
            catch(Exception e) { }
        }
    }

}
