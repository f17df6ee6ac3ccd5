// Kinds 2 to 4: enemies that notice, chase and shoot the hero.
public final class EnemySprite extends Sprite
{
    public static int alertCount;
}
