/**
 * Holds static color-capability flags and a mode: the constructor sets both flags true and mode 1,
 * then clears each flag whose getter returns 0x00ffffff, so with these constant getters only
 * altColorSupported ends false.
 */
public class ColorSupport{
	/** カラーサポート */
	private static boolean colorSupported;

	/** 拡張カラーサポート */
	private static boolean altColorSupported;

	/** カラーモード */
	private static int mode;

	public ColorSupport() {
		colorSupported = true;
		altColorSupported = true;
		mode = 1;
		if (getMinColor() == 0x00ffffff)
			colorSupported = false;
		if (getMaxColor() == 0x00ffffff)
			altColorSupported = false;
	}

	/* 何もしない */
	public static void setAltColorFlag(boolean disableAltColor) {
	}

	public static int getMaxColor() {
		return 0x00ffffff;
	}

	/* 何もしない */
	public static void setColorFlag(boolean disableColor) {
	}

	public static int getMinColor() {
		return 0;
	}
}
