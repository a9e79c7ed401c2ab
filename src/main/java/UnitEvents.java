/*
 * What the game does when the player acts on a building of the map (Board calls it): a moved
 * building put down again sounds like a newly placed one (Board.confirmPlacement, sound 3).
 */
final class UnitEvents
{

    private UnitEvents()
    {
    }

    static void onDrop(Unit unit)
    {
        SoundPlayer.play(3, 1);
    }
}
