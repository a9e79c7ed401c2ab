/*
 * Production runs that the player starts: Unit.onClick hands over a unit once it has paid and
 * set the unit's run (startedAt, remainingMs). The unit times the run itself (Unit.tick ends it
 * and pays out), so there is nothing further to schedule here.
 */
final class Scheduler
{

    private Scheduler()
    {
    }

    static void add(Unit unit)
    {
    }
}
