package tw.com.evvelio.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Keyboard macros in the order given: a name for the menu and its keys, KeyEvent VK_ names
 * without the prefix joined by '+', for example CONTROL+ALT+DELETE.
 */
public class KeymacrosInfo
{
	private List<String> names = new ArrayList<String>();
	private List<String> values = new ArrayList<String>();

	/**
	 * Both lists grow together, so index i is one macro in each. Duplicates are kept, and getName
	 * or getValue throw for a bad index.
	 */
	public void add(String name, String value)
	{
		names.add(name);
		values.add(value);
	}

	public int getCount()
	{
		return names.size();
	}

	public String getName(int index)
	{
		return names.get(index);
	}

	public String getValue(int index)
	{
		return values.get(index);
	}
}
