/*
 * Stores a key code and modifier mask and checks AWT key events against both; the modifiers must
 * match exactly, so an extra modifier held down prevents a match.
 */
package tw.com.evvelio.ikvm.bean;

import java.awt.event.KeyEvent;

public class HotKey
{
	private int keyCode;
	private int modifier;

	public HotKey(int keyCode, int modifier)
	{
		this.keyCode = keyCode;
		this.modifier = modifier;
	}

	public boolean isSameKey(KeyEvent e)
	{
		if (keyCode == e.getKeyCode() && modifier == e.getModifiers())
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean equals(Object o)
	{
		// Only a KeyEvent can compare equal, using the same test as isSameKey; any other object,
		// including another HotKey, gives false.
		if (o instanceof KeyEvent)
		{
			KeyEvent e = (KeyEvent) o;
			if (keyCode == e.getKeyCode() && modifier == e.getModifiers())
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		// Example: key code 65 with modifier 2 gives 65*47+2 = 3057.
		return keyCode * 47 + modifier;
	}

	public int getKeyCode()
	{
		return keyCode;
	}

	public int getModifier()
	{
		return modifier;
	}

	public void setKeyCode(int keyCode)
	{
		this.keyCode = keyCode;
	}

	public void setModifier(int modifier)
	{
		this.modifier = modifier;
	}

}
