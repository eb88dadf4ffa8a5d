/**
 * GmodeBootを継承したMIDlet
 *
 */
public class kaeruten extends GmodeBoot {

	public void onPause() 
	{
	}

	public void onResume() {
	}

	public void initGame() {
		new ColorSupport();
		// Fills slot 0, the slot the canvas thread first runs.
		setScreen(new GameScreen(this), 0);
	}

}
