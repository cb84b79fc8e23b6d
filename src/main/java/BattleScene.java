/**
 * The game canvas: the TextMenuCanvas framework with the game's own states.
 */
public final class BattleScene extends TextMenuCanvas {

	public BattleScene(TenchuMidlet midlet) {
		super(midlet);
		titleFont = new TextFont(0, 0, 0);
	}
}
