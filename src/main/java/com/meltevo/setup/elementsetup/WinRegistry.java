package com.meltevo.setup.elementsetup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the Windows registry through Windows' own "reg query". hkey is 0x80000002,
 * HKEY_LOCAL_MACHINE, the only root that is read; wow64 is 256 for the 64-bit registry view, 512
 * for the 32-bit one and 0 for the default view.
 */
class WinRegistry {

	/** The value's data, or null when the key or the value is missing. */
	static String readString(int hkey, String key, String valueName, int wow64) throws Exception {
		return values(query(key, valueName, wow64)).get(valueName);
	}

	/** The names of the key's direct subkeys, empty when the key is missing. */
	static List<String> readStringSubKeys(int hkey, String key, int wow64) throws Exception {
		List<String> subkeys = new ArrayList<String>();
		String prefix = ("HKEY_LOCAL_MACHINE\\" + trimKey(key) + "\\").toUpperCase();
		for (String line : query(key, null, wow64)) {
			if (line.toUpperCase().startsWith(prefix) && line.length() > prefix.length())
				subkeys.add(line.substring(prefix.length()));
		}
		return subkeys;
	}

	/** Every value of the key, name to data, empty when the key is missing. */
	static Map<String, String> readStringValues(int hkey, String key, int wow64) throws Exception {
		return values(query(key, null, wow64));
	}

	// value lines look like "    name    REG_SZ    data"
	private static Map<String, String> values(List<String> lines) {
		Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (String line : lines) {
			if (!line.startsWith(" "))
				continue;
			String[] parts = line.trim().split(" {4}", 3);
			if (parts.length > 1)
				values.put(parts[0], (parts.length > 2) ? parts[2] : "");
		}
		return values;
	}

	// The lines that reg prints, none when it fails
	private static List<String> query(String key, String valueName, int wow64) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add("reg");
		command.add("query");
		command.add("HKLM\\" + trimKey(key));
		if (valueName != null) {
			command.add("/v");
			command.add(valueName);
		}
		if (wow64 == 256)
			command.add("/reg:64");
		else if (wow64 == 512)
			command.add("/reg:32");
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		List<String> lines = new ArrayList<String>();
		BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = input.readLine()) != null)
			lines.add(line);
		input.close();
		if (p.waitFor() != 0)
			lines.clear();
		return lines;
	}

	// a backslash before the closing quote would escape it on the Windows command line
	private static String trimKey(String key) {
		return key.replaceAll("\\\\+$", "");
	}
}
