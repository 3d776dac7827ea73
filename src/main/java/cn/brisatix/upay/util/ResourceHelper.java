/*
 * Resolves resource ids by type and name through reflection on the generated R classes, one lookup
 * per call with no caching.
 */
package cn.brisatix.upay.util;

/**
 * Looks up a resource's id by its name in the R class of the given package, so that the library
 * finds its resources inside the merchant app that includes it.
 */
public class ResourceHelper {

	/**
	 * Must be the package in which R was generated; the screens pass getPackageName(), so the
	 * app's package name and R's package must match.
	 */
	private final String packageName;

	public ResourceHelper(String packageName) {
		this.packageName = packageName;
	}

	public int getLayout(String name) {
		return getResource("layout", name);
	}

	public int getId(String name) {
		return getResource("id", name);
	}

	public int getDrawable(String name) {
		return getResource("drawable", name);
	}

	public int getColor(String name) {
		return getResource("color", name);
	}

	public int getString(String name) {
		return getResource("string", name);
	}

	private int getResource(String type, String name) {
		try {
			// R's nested classes have binary names such as pkg.R$id, and getInt(null) reads the
			// static field; e.g. getId("et_password") reads R.id.et_password.
			return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
		} catch (ReflectiveOperationException e) {
			// A missing class or field becomes an unchecked exception naming type and name, so a
			// wrong name fails at the lookup, not later.
			throw new IllegalStateException("No resource " + type + "/" + name + " in " + packageName, e);
		}
	}
}
