/**
 * Holds a fixed, ordered list of phone model names as strings.
 */
public final class PhoneModels {
	
	public static final String[] names = {
		"N-GAGE",
		"I DON'T KNOW/OTHER",
		"3650",
		"3660",
		"6600",
		"7650",
	};

	private PhoneModels() {
	}
}
