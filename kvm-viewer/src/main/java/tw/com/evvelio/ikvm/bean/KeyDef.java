package tw.com.evvelio.ikvm.bean;

import java.awt.Rectangle;

/**
 * One key on the drawn keyboard, with its codes, labels and on-screen rectangle.
 */
public class KeyDef implements Cloneable {
	public int cNormal; /* ASCII code without shift */
	public int bNormalCode; /* ScanCodeSet1 form of cNormal */
	public int cShifted; /* ASCII code with shift */
	public int bShiftedCode; /* ScanCodeSet1 form of cShifted */
	public String strUp; /*surface char*/
	public String strDown; /*down char*/
	public String strThird;

	public int cWidth; /* how many keys wide it is */
	public int cHeight; /* do not use */
	public Rectangle rc;

	public int scankey;
	public int extended;/*is extended*/

	/**
	 * Set the key rectangle (x,y) , (x + width , y + height)
	 */
	public void SetRect(int i, int j, int width, int height)
	{
		// Replaces rc with a new object, so clones made earlier keep their old rectangle.
		rc = new Rectangle(i,j,width,height);
	}

	public Object clone()
	{
		KeyDef keydef = null;
		try
		{
			keydef = (KeyDef) super.clone();
			// Copies the rectangle so a clone can be moved without moving the original; rc must be
			// set first or this throws.
			keydef.rc = (Rectangle) this.rc.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Unreachable while the class implements Cloneable; callers still get null here.
			keydef = null;
		}
		return keydef;

	}

}
