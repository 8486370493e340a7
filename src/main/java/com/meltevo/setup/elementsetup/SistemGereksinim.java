/*
 * Builds plain-text reports about the local Windows machine, laid out as bracketed section headers
 * followed by key=value lines, each section ending in a blank line. Three package-level entry
 * points return separate reports: environment variables, hardware (RAM, CPU, disks, screen) and
 * software (OS, Java, SQL Server instances, .NET Framework, Windows Installer and two
 * installed-program checks). Registry reads go through WinRegistry and WindowsReqistry, and every
 * WinRegistry read passes the shared winkey flag. getYazilimBilgileri switches winkey to 512 on
 * 32-bit systems, so later hardware reads depend on whether it ran first. Most section writers
 * catch their own exceptions so that one failed probe does not stop the rest of a report.
 */
package com.meltevo.setup.elementsetup;

import com.sun.management.OperatingSystemMXBean;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SistemGereksinim {
	
	
	/**
	 * Lists every environment variable as "KEY = value", in the map's iteration order. Only a key
	 * spelled exactly "Path" is split on ';' with one indented line per entry, so "C:\a;C:\b"
	 * becomes two "- " lines under "Path = ".
	 */
	static String getOrtamBilesenleri() {
		StringBuilder envlist = new StringBuilder();
		
		Map<String, String> env = System.getenv();
		for (Map.Entry<String,String> entry : env.entrySet()) {
			if (entry.getKey().equals("Path")) {
				envlist.append(entry.getKey()).append(" = ").append("\n");
				String path = entry.getValue();
				for (String s : path.split(";")) {
					envlist.append("\t\t - ").append(s).append("\n");
				}
			}
			else
				envlist.append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
		}
		
		return envlist.toString();
	}
	
	static String getDonanimBilgileri() {
		StringBuilder donanim = new StringBuilder();
		// The cast to the com.sun.management interface is what exposes total physical memory,
		// which the java.lang.management interface lacks.
		OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long memorySize = operatingSystemMXBean.getTotalPhysicalMemorySize();
		donanim.append("[RAM]").append("\n")
		.append("Info=").append(getBoyutFormat(memorySize)).append("\n")
		.append("\n");
		// Any failure in the registry read skips only the CPU section, and the disk and screen
		// sections are still written.
		try {
			// 0x80000002: HKEY_LOCAL_MACHINE
			String processorNameString = WinRegistry.readString(
				    0x80000002,
				    "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
				    "ProcessorNameString", winkey);
			
			donanim.append("[CPU]").append("\n")
			.append("Info=").append(processorNameString).append("\n")
			.append("\n");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		File [] roots = File.listRoots();
		// i walks every root while j counts only the roots that are written, so disk numbers stay
		// gap-free. For example, roots C:\, D:\ (total space 0) and E:\ give DISK1 = C and DISK2 =
		// E.
		for (int i=0, j=1; i<roots.length; i++) {
			File root = roots[i];
			if (root.getTotalSpace()!=0)
			donanim.append("[DISK").append(j++).append("]").append("\n")
			.append("Name=").append(root.getAbsolutePath(), 0, 1).append("\n")
			.append("T=").append(getBoyutFormat(root.getTotalSpace())).append("\n")
			.append("F=").append(getBoyutFormat(root.getFreeSpace())).append("\n")
			.append("\n");
		}
		
		
		// This uses the AWT default toolkit, so it reports the primary screen size in pixels, cast
		// down to whole numbers.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		donanim.append("[EKRAN]").append("\n")
		.append("Info=").append((int)screenSize.getWidth()).append("x").append((int)screenSize.getHeight()).append("\n")
		.append("\n");
		
		return donanim.toString();
	}
	
	// registry view flag passed to WinRegistry
	private static int winkey = 256;
	
	static String getYazilimBilgileri() {
		StringBuilder yazilim = new StringBuilder();
		
		
		// detect OS architecture and pick the registry view accordingly
		String arch = System.getenv("PROCESSOR_ARCHITECTURE");
		// PROCESSOR_ARCHITEW6432 is set only for a 32-bit process on 64-bit Windows. Checking it
		// keeps a 32-bit JVM on a 64-bit OS reported as "64-bit".
		String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");

		String realArch   = arch.endsWith("64")
		                  || wow64Arch != null && wow64Arch.endsWith("64")
		                      ? "64-bit" : "32-bit";
		
		if (realArch.equals("32-bit"))
			winkey = 512;
		
		String osarch = System.getProperty("os.arch");
		System.out.println("OS Arch:"  + osarch + " - " + realArch);
		
		yazilim.append("[OS]").append("\n")
		.append("Info=").append(System.getProperty("os.name")).append(" ")
		.append(System.getProperty("os.version")).append("\n")
		.append("Type=").append(realArch).append("\n")
		.append("\n");
		
		yazilim.append("[JAVA]").append("\n")
		.append("Info=").append(System.getProperty("java.version")).append("\n")
		.append("\n");
		
		// Sections are appended in this order: SQL, NETFR, WINDOWSINSTALLER, AKIS, ARKSIGNER. Each
		// helper writes its own header and trailing blank line.
		sqlinfo(yazilim);
		frameworkinfo(yazilim);
		windowsinstallerinfo(yazilim);
		akisinfo(yazilim);
		arksignerinfo(yazilim);
		
		return yazilim.toString();
	}
	
	private static void sqlinfo(StringBuilder sb) {
		try {
			sb.append("[SQL]").append("\n");
			String[] instances = WindowsReqistry.readSqlInstances();
			// The registry subkey scan runs only when WindowsReqistry returns no instances. A
			// failure under one base key is swallowed so the other base key is still scanned.
			if (instances.length==0)
			try {
				List<String> instancelist = new ArrayList<String>();
				String [] baseKeys = new String[]{
						"SOFTWARE\\Microsoft\\Microsoft SQL Server",
						"SOFTWARE\\WOW6432Node\\Microsoft\\Microsoft SQL Server"
				};
				for (String baseKey : baseKeys) {
					try {
					List<String> subkeys = WinRegistry.readStringSubKeys(0x80000002, baseKey + "\\", winkey);
					for (String subkey : subkeys) {
						// Only subkeys such as "MSSQL15.NAME", with the prefix and a dot, are
						// treated as instance names.
						if (subkey.startsWith("MSSQL") && subkey.contains(".")) {
							instancelist.add(subkey);
						}
					}
					} catch (Exception e) {
					}
				}
				instances = instancelist.toArray(new String[0]);
	        }
	        catch(Exception e)
	        {
	                e.printStackTrace();
	        }
			
			System.out.println("Bulunan örnekler: " + Arrays.toString(instances));
			
			for (int i=0; i<instances.length; i++) {
				String instance = instances[i];
				String version = null;
				
				// Four registry locations are tried in turn, and each later one is read only while
				// version is still null. Exceptions are swallowed so a missing key just moves on
				// to the next location.
				try {
				version = WinRegistry.readString(
						0x80000002,
						"SOFTWARE\\Microsoft\\Microsoft SQL Server\\" + instance + "\\MSSQLServer\\CurrentVersion",
						"CurrentVersion", winkey);
				} catch(Exception e) {}

				if (version == null)
				try {
				version = WinRegistry.readString(
						0x80000002,
						"SOFTWARE\\Microsoft\\Microsoft SQL Server\\" + instance + "\\CurrentVersion",
						"CurrentVersion", winkey);
				} catch(Exception e) {}

				if (version == null)
				try {
				version = WinRegistry.readString(
						0x80000002,
						"SOFTWARE\\WOW6432Node\\Microsoft\\Microsoft SQL Server\\" + instance + "\\MSSQLServer\\CurrentVersion",
						"CurrentVersion", winkey);
				} catch(Exception e) {}
				
				if (version == null)
				try {
				version = WinRegistry.readString(
						0x80000002,
						"SOFTWARE\\Microsoft\\Microsoft SQL Server\\" + instance + "\\Setup\\Version",
						"Version", winkey);
				} catch(Exception e) {}

				
				String versionName = "Unknown";
				if (version != null) {
					// The major number is the text before the first dot, so "15.0.2000.5" gives
					// "15", which the map names "SQL Server 2019". If no location yields a
					// version, "Unknown" is kept and VERSION is written as "null".
					String major = version.split("\\.")[0];
					versionName = sqlversionmap.containsKey(major) ? sqlversionmap.get(major) : "Unknown";
				}
				
				sb
				.append("INSTANCE").append(i+1).append("=").append(instance).append("\n")
				.append("VERSION").append(i+1).append("=").append(version).append("\n")
				.append("VERSIONNAME").append(i+1).append("=").append(versionName).append("\n");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			sb.append("\n");
		}
	}
	
	
	/**
	 * Keys are SQL Server major version numbers as strings, matched against the text before the
	 * first dot of the registry version.
	 */
	private static final Map<String,String> sqlversionmap = new HashMap<>();
	static {
		sqlversionmap.put("8", "SQL Server 2000");
		sqlversionmap.put("9", "SQL Server 2005");
		sqlversionmap.put("10", "SQL Server 2008");
		sqlversionmap.put("11", "SQL Server 2012");
		sqlversionmap.put("12", "SQL Server 2014");
		sqlversionmap.put("13", "SQL Server 2016");
		sqlversionmap.put("14", "SQL Server 2017");
		sqlversionmap.put("15", "SQL Server 2019");
		sqlversionmap.put("16", "SQL Server 2022");
	}
	
	
	private static void sqlinfo2014(StringBuilder sb) {
		try {
			sb.append("[SQL]").append("\n");
			String[] instances = WindowsReqistry.readSqlInstances();
			if (instances.length==0)
			try {
				List<String> instancelist = new ArrayList<String>();
				WinRegistry.readString(0x80000002, "SOFTWARE\\Microsoft\\Microsoft SQL Server", "InstalledInstances", winkey);
				List<String> subkeys = WinRegistry.readStringSubKeys(0x80000002, "SOFTWARE\\Microsoft\\Microsoft SQL Server\\", winkey);
				for (String subkey : subkeys) {
					if (subkey.startsWith("MSSQL") && subkey.contains(".")) {
						System.out.println(subkey);
						instancelist.add(subkey);
					}
				}
				instances = instancelist.toArray(instances);
	        }
	        catch(Exception e)
	        {
	                e.printStackTrace();
	        }
			
			System.out.println(Arrays.toString(instances));
			
			for (int i=0; i<instances.length; i++) {
				String instance = instances[i];
				String version = WinRegistry.readString(
						0x80000002,
						"SOFTWARE\\Microsoft\\Microsoft SQL Server\\" + instance + "\\MSSQLServer\\CurrentVersion",
						"CurrentVersion", winkey);
				String versionname = sqlversionmap.get(version.substring(0, version.indexOf(".")));
				sb
				.append("INSTANCE").append(i+1).append("=").append(instance).append("\n")
				.append("VERSION").append(i+1).append("=").append(version).append("\n")
				.append("VERSIONNAME").append(i+1).append("=").append(versionname).append("\n");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			sb.append("\n");
		}
	}
	
	
	private static void windowsinstallerinfo(StringBuilder sb) {
		try {
			sb.append("[WINDOWSINSTALLER]").append("\n");
			
			// msi.dll dosya sürümü bir VBScript ile okunuyor
			String dllFileName = System.getenv("WINDIR") + "\\system32\\msi.dll";
	        
	        // The script and output files are temporary and are deleted in the inner finally
	        // whether or not the script succeeds.
	        File script = File.createTempFile("xxxxx", ".vbs");
	        File result = File.createTempFile("xxxxx", ".txt");
	        BufferedReader rd = null;
	        try {
	            FileWriter fwrt = new FileWriter(script);
	            fwrt
	            .append("Set objFSO = CreateObject(\"Scripting.FileSystemObject\")\r\n")
	            .append("Wscript.Echo objFSO.GetFileVersion(\"").append(dllFileName).append("\")");
	            fwrt.close();
	 
	            // The command runs through cmd.exe /c because ">" redirection is shell syntax and
	            // exec does not interpret it itself.
	            Process p = Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", "cscript", script.getAbsolutePath(), ">", result.getAbsolutePath() });
	            int ret = p.waitFor();
	            if (ret != 0) {
	                System.out.println("Error :(  Exit code = " + ret);
	            } else {
	                try {
	                    rd = new BufferedReader(new FileReader(result));
	                    String s;
	                    while (null != (s = rd.readLine())) {
	                        // cscript can print banner lines before the echoed value. Only the
	                        // first line made up entirely of digits and dots is taken as the
	                        // version, and the loop then stops. A non-zero exit code leaves the
	                        // section with no Info line.
	                        if (s.matches("^[\\d\\.]+$")) {
	                            System.out.println("DLL version of " + dllFileName + " is: " + s);
	                            sb.append("Info=").append(s).append("\n");
	                            break;
	                        }
	                    }
	                } finally {
	                    rd.close();
	                }
	            }
	 
	        } finally {
	            script.delete();
	            result.delete();
	        }
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			sb.append("\n");
		}
	}
	
	private static void frameworkinfo(StringBuilder sb) {
		try {
			sb.append("[NETFR]").append("\n");
			List<String> versions = WinRegistry.readStringSubKeys(0x80000002, "SOFTWARE\\Microsoft\\NET Framework Setup\\NDP", winkey);
			
			double max = 0;
			String maxvers = "";
			// Only subkeys starting with "v" whose remainder parses as a double are compared. For
			// example, "v2.0.50727" fails to parse and is skipped, "v3.5" gives 3.5 and "v4" gives
			// 4.0, so maxvers becomes "v4".
			for (String version : versions) {
				if (!version.startsWith("v"))
					continue;
				
				try {
					double v = Double.parseDouble(version.substring(version.indexOf("v")+1));
					if (v > max) {
						max = v;
						maxvers = version;
					}
				} catch (Exception e) {
					continue;
				}
			}
			
			String v = WinRegistry.readString(
					0x80000002,
					"SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\" + maxvers + "\\Full",
					"Version", winkey);
			if (v != null)
				sb.append("Info=").append(v).append("\n");
			
			// bulunamazsa anahtar sonuna ".0" eklenerek tekrar deneniyor.
			else {
				// If the Full key yields null, the same path is retried with ".0" added, for
				// example "v4.0\Full". If both yield null, the section has a header and no Info
				// line.
				v = WinRegistry.readString(
						0x80000002,
						"SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\" + maxvers + ".0\\Full",
						"Version", winkey);
				if (v != null)
					sb.append("Info=").append(v).append("\n");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			sb.append("\n");
		}
	}
	
	private static void arksignerinfo(StringBuilder sb) {
		try {
			String osname = System.getProperty("os.name");
			String userhome = System.getProperty("user.home");
			sb.append("[ARKSIGNER]").append("\n")
			.append("Info=");
			// An OS name containing "xp", in any case, selects the older per-user profile layout.
			// Any other OS name uses AppData\Local\Programs.
			String appdataprograms = userhome + (osname.toLowerCase().contains("xp") 
					? "\\Local Settings\\Application Data\\Programs" : "\\AppData\\Local\\Programs");
			File programsdir = new File(appdataprograms);
			// If the directory is missing, listFiles returns null, the loop throws, and the catch
			// writes "0". The early return on a match still runs the finally, so the closing blank
			// line is always written.
			for (File file : programsdir.listFiles()) {
				if (file.getName().equals("Ark")) {
					sb.append("1");
					return;
				}
			}
			sb.append("0");
		} catch (Exception e) {
			sb.append("0");
		} finally {
			sb.append("\n\n");
		}
	}
	
	private static void akisinfo(StringBuilder sb) {
		try {
			sb.append("[AKIS]").append("\n").append("Info=");
			try {
				// This checks a fixed absolute path. The section reports "1" only when it exists
				// and is a regular file, and "0" otherwise.
				File file = new File("C:\\Program Files\\Akia\\Akia.exe");
				if (file.exists() && file.isFile()) {
					sb.append("1");
				}
				else {
					sb.append("0");
				}
			} catch (Exception e) {
				sb.append("0");
			}
		} catch (Exception e) {
			sb.append("0");
		} finally {
			sb.append("\n\n");
		}
		
	}

	/**
	 * The value is divided by 1024 at most three times and printed with two decimals in the
	 * default locale. For example, 5368709120 bytes gives 5242880, then 5120, then "5.00 GB". The
	 * comparisons are strict, so exactly 1024 bytes stays "1024.00 Byte", and nothing goes above
	 * GB.
	 */
	private static String getBoyutFormat(long byteboyut) {
		String boyutFormat;
		double b = byteboyut;
		if (b > 1024) {
			b /= 1024;
			
			if (b>1024) {
				b /= 1024;
				
				if (b>1024) {
					b /= 1024;
					boyutFormat = String.format("%.2f GB",  b);
				}
				else
					boyutFormat = String.format("%.2f MB",  b);
			}
			else
				boyutFormat = String.format("%.2f KB", b );
		}
		else
			boyutFormat = String.format("%.2f Byte", b);
		
		return boyutFormat;
	}
	
	
}
