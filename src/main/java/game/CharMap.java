package game;

public abstract class CharMap {
	// maps a device key code to an internal key value
	public abstract char map(int code);
}
