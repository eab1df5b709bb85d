// Stand-in for B4J's anywheresoftware.b4a.BA: only the annotations that GardeRa uses, so it compiles and loads without B4J.
package anywheresoftware.b4a;

public class BA {
	public @interface Version { float value(); }
	public @interface Author { String value(); }
	public @interface ShortName { String value(); }
}
