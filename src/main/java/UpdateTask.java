/**
 * When run, calls Game.loadStartupPicture and then Game.initialize, in that order.
 */
final class UpdateTask
    implements Runnable
{

    private final Game owner;

    UpdateTask(Game owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        Game.loadStartupPicture();
        Game.initialize();
    }
}
