/*
 * Checks the system report that SistemGereksinim builds, both in-process and through Main in a
 * separate JVM. The report helper writes the given registry text to the file named by $REGISTRY,
 * then joins the software and hardware parts in the same order as Main.
 */
package com.meltevo.setup.elementsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Runs the system report as Main joins it, on the stand-in registry that stubs/reg reads from
 * $REGISTRY.
 */
public class SistemGereksinimTest {

	static String report(String registry) throws Exception {
		// This write has to come before the report calls, because stubs/reg reads this file when
		// the report queries the registry.
		FileUtils.writeStringToFile(new File(System.getenv("REGISTRY")), registry, StandardCharsets.UTF_8);
		return SistemGereksinim.getYazilimBilgileri() + SistemGereksinim.getDonanimBilgileri();
	}

	static String stubRegistry() throws Exception {
		return FileUtils.readFileToString(new File(System.getProperty("basedir"), "stubs/registry.reg"), StandardCharsets.UTF_8);
	}

	@Test
	public void reportReadsTheRegistryAndTheMachine() throws Exception {
		String report = report(stubRegistry());
		assertTrue(report, report.contains("Type=64-bit\n"));
		assertTrue(report, report.contains("[SQL]\nINSTANCE1=MSSQL15.SQLEXPRESS\nVERSION1=15.0.2000.5\nVERSIONNAME1=SQL Server 2019\n\n"));
		assertTrue(report, report.contains("[NETFR]\nInfo=4.8.09037\n\n"));
		assertTrue(report, report.contains("[WINDOWSINSTALLER]\nInfo=5.0.19041.3636\n\n"));
		assertTrue(report, report.contains("[CPU]\nInfo=Intel(R) Core(TM) i5-8250U CPU @ 1.60GHz\n\n"));
		// RAM, disk and screen values depend on the test machine, so only their shape is matched;
		// (?s) lets .* span line breaks.
		assertTrue(report, report.matches("(?s).*\\[RAM\\]\nInfo=\\S+ .B\n.*\\[DISK1\\]\nName=.*\\[EKRAN\\]\nInfo=\\d+x\\d+\n.*"));
	}

	@Test
	public void reportOnA32BitWindowsWithASpaceInTheTempPath() throws Exception {
		// Main ends with System.exit, so it runs in a JVM of its own
		File dir = new File("rapor");
		FileUtils.deleteQuietly(dir);
		File tmp = new File(dir, "geçici klasör");
		tmp.mkdirs();
		// On Linux the backslashes and colon are plain characters, so this creates one file in the
		// child's working folder under that Windows-style name, and the report is expected to show
		// [AKIS] Info=1.
		FileUtils.touch(new File(dir, "C:\\Program Files\\Akia\\Akia.exe"));
		// The temp folder's name has a space and a non-ASCII letter, and the report still has to
		// come out.
		ProcessBuilder java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.io.tmpdir=" + tmp.getAbsolutePath(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName()).directory(dir).inheritIO();
		java.environment().put("PROCESSOR_ARCHITECTURE", "x86");
		assertEquals(0, java.start().waitFor());
		String report = FileUtils.readFileToString(new File(dir, "system.ini"), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("[WINDOWSINSTALLER]\nInfo=5.0.19041.3636\n\n"));
		assertTrue(report, report.contains("[AKIS]\nInfo=1\n\n"));
	}

	@Test
	public void sqlInstancesFallBackToTheSubkeyScan() throws Exception {
		// Removes the "Instance Names\SQL" section header and the line after it, so the direct
		// value lookup finds nothing, yet the same instance and version must still be reported.
		String report = report(stubRegistry().replaceAll("\\[[^\\]\n]*Instance Names\\\\SQL\\]\r?\n[^\n]*\n", ""));
		assertTrue(report, report.contains("[SQL]\nINSTANCE1=MSSQL15.SQLEXPRESS\nVERSION1=15.0.2000.5\n"));
	}
}
