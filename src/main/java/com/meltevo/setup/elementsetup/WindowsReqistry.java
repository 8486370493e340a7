package com.meltevo.setup.elementsetup;

/**
 * Finds the installed SQL Server instances in the registry.
 */
class WindowsReqistry {

	/**
	 * The instance ids, such as "MSSQL15.SQLEXPRESS": the data of the values under
	 * Instance Names\SQL. Empty when there are none.
	 */
	static String[] readSqlInstances() {
		try {
			return WinRegistry.readStringValues(0x80000002,
					"SOFTWARE\\Microsoft\\Microsoft SQL Server\\Instance Names\\SQL", 0).values().toArray(new String[0]);
		} catch (Exception e) {
			e.printStackTrace();
			return new String[0];
		}
	}
}
