/*
 * Tests Setup.setup end to end against an in-process HTTP server on localhost:18080, which answers
 * each request with the bytes stored in served under the request path and honours a "bytes=N-"
 * Range header unless rangeIgnored is set. Each test fills served, calls Setup.setup with a
 * package name, then checks the returned message, the files left under element/ or setup/, and the
 * commands recorded in windows.log. The served map, the flag and Setup's arch and elementpath
 * fields are statics that carry over between tests, so reset clears them and the output folders
 * before every test.
 */
package com.meltevo.setup.elementsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs Setup.setup as Main calls it, against a package server on localhost:18080 (the test
 * config.ini) and the Windows stand-ins in stubs/, in the working folder target/run.
 */
public class SetupTest {

	/**
	 * Keys are request paths without their leading slash, for example "element.zip"; the server
	 * thread reads this map while each test fills it.
	 */
	static final Map<String, byte[]> served = new HashMap<String, byte[]>();
	static HttpServer server;
	static boolean rangeIgnored;

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
		server.createContext("/", exchange -> {
			byte[] body = served.get(exchange.getRequestURI().getPath().substring(1));
			String range = exchange.getRequestHeaders().getFirst("Range");
			// A missing body gives 404, a Range header that is not ignored gives 206, and any
			// other request gives 200.
			int status = (body == null) ? 404 : (range != null && !rangeIgnored) ? 206 : 200;
			if (body == null)
				body = "Bulunamadı".getBytes(StandardCharsets.UTF_8);
			// Only a 206 starts past zero: "bytes=150-" becomes "150", so a 300-byte body sends
			// its last 150 bytes; 404 and 200 answers send the whole body.
			int from = (status == 206) ? Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1")) : 0;
			exchange.sendResponseHeaders(status, body.length - from);
			exchange.getResponseBody().write(body, from, body.length - from);
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void reset() {
		// Without this cleanup, files, log lines or half downloads left by one test would change
		// what the next one sees.
		served.clear();
		rangeIgnored = false;
		FileUtils.deleteQuietly(new File("setup"));
		FileUtils.deleteQuietly(new File("element"));
		FileUtils.deleteQuietly(new File("windows.log"));
		Setup.arch = "32-bit";
		Setup.elementpath = "element";
	}

	// entries are stored with their sizes, as the packages carry them
	static byte[] zip(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			byte[] data = namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8);
			ZipEntry entry = new ZipEntry(namesAndTexts[i]);
			CRC32 crc = new CRC32();
			crc.update(data);
			// A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
			// rejects it.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(data.length);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(data);
		}
		zip.close();
		return bytes.toByteArray();
	}

	static String read(String path) throws Exception {
		return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
	}

	@Test
	public void elementPackageIsExtractedIntoItsFolder() throws Exception {
		served.put("element.zip", zip("a.txt", "bir", "alt/b.txt", "iki"));
		assertEquals("", Setup.setup("element"));
		assertEquals("bir", read("element/a.txt"));
		assertEquals("iki", read("element/alt/b.txt"));
		assertFalse(new File("windows.log").exists());
	}

	@Test
	public void partialDownloadIsResumed() throws Exception {
		byte[] zip = zip("a.txt", "bir bir bir bir bir bir bir bir", "alt/b.txt", "iki iki iki iki iki iki");
		served.put("element.zip", zip);
		// A half-written package where Setup keeps its download makes the run start from an
		// interrupted download; the assertion below needs the finished file to match the served
		// zip byte for byte.
		FileUtils.writeByteArrayToFile(new File("setup/element/element.zip"), Arrays.copyOf(zip, zip.length / 2));
		assertEquals("", Setup.setup("element"));
		assertTrue(Arrays.equals(zip, FileUtils.readFileToByteArray(new File("setup/element/element.zip"))));
		assertEquals("iki iki iki iki iki iki", read("element/alt/b.txt"));
		// a server that ignores the range sends the whole file again
		rangeIgnored = true;
		FileUtils.writeByteArrayToFile(new File("setup/element/element.zip"), Arrays.copyOf(zip, zip.length / 2));
		// Here the server answers 200 with the whole zip, so the file only equals the zip if the
		// existing half is replaced rather than added to.
		assertEquals("", Setup.setup("element"));
		assertTrue(Arrays.equals(zip, FileUtils.readFileToByteArray(new File("setup/element/element.zip"))));
	}

	@Test
	public void missingPackageIsReported() throws Exception {
		assertEquals("Dosya indirilirken hata oluştu. HTTP Response: 404", Setup.setup("element"));
	}

	@Test
	public void zipEntryOutsideTheFolderIsRefused() throws Exception {
		// The "../" entry would land in the working folder beside element/, which the last
		// assertion checks stays empty of it.
		served.put("element.zip", zip("../disarida.txt", "kötü"));
		assertEquals("İndirilen dosya Zip'ten çıkarılırken hata oluştu. Zip girdisi hedef klasörün dışında: ../disarida.txt", Setup.setup("element"));
		assertFalse(new File("disarida.txt").exists());
	}

	@Test
	public void installerRunsSilentlyThroughCmd() throws Exception {
		served.put("arksigner.zip", zip("ArkSignerKurulum.exe", "exe", "beniokuyun.txt", "txt"));
		assertEquals("", Setup.setup("arksigner"));
		assertEquals("cmd /c start /wait ./setup/arksigner/\"ArkSignerKurulum.exe\" /SILENT\n", read("windows.log"));
	}

	@Test
	public void bareExeIsRunDirectly() throws Exception {
		served.put("ndp48.exe", "exe".getBytes(StandardCharsets.UTF_8));
		// ".\" + "./setup/..." names on Linux a folder ".\.", where the installer is the stand-in
		File exe = new File(".\\./setup/netframework/ndp48.exe");
		exe.getParentFile().mkdirs();
		// Files.createSymbolicLink fails if the path already exists, and reset does not clear this
		// folder.
		exe.delete();
		// Running the downloaded installer then runs stubs/cmd, whose entry in windows.log the
		// test checks.
		Files.createSymbolicLink(exe.toPath(), new File(System.getProperty("basedir"), "stubs/cmd").toPath());
		assertEquals("", Setup.setup("netframework"));
		assertEquals("ndp48.exe \n", read("windows.log"));
	}

	@Test
	public void akisFollowsTheReportsOsType() throws Exception {
		// The report is written beside config.ini on the classpath and removed in the finally
		// block, so other tests never read it.
		File systemIni = new File(new File(Setup.class.getResource("/config.ini").toURI()).getParentFile(), "system.ini");
		FileUtils.writeStringToFile(systemIni, SistemGereksinim.getYazilimBilgileri(), StandardCharsets.UTF_8);
		served.put("akis32.zip", zip("AkisKurulum.msi", "msi"));
		served.put("akis64.zip", zip("AkisKurulum.exe", "exe"));
		try {
			assertEquals("", Setup.setup("akis"));
		} finally {
			systemIni.delete();
		}
		// Setup.arch is "32-bit" after reset, yet the log must show the akis64 package's exe, so
		// the choice follows the report's OS type.
		assertTrue(read("windows.log").endsWith("cmd /c start /wait ./setup/akis/\"AkisKurulum.exe\" /passive\n"));
	}

	@Test
	public void sqlManagementResultIsTheLastExitCode() throws Exception {
		served.put("sqlmanagement.zip", zip("SSMS-Setup-ENU.exe", "exe"));
		// With two exit-code lines the result is the last one, 1603; in the next run a last code
		// of 3010 yields the empty result.
		FileUtils.writeStringToFile(new File("ssms_install.log"), "Exit code: 0\nExit code: 1603\n", StandardCharsets.UTF_8);
		assertEquals("Exit code: 1603", Setup.setup("sqlmanagement"));
		FileUtils.writeStringToFile(new File("ssms_install.log"), "Exit code: 1603\nExit code: 3010\n", StandardCharsets.UTF_8);
		assertEquals("", Setup.setup("sqlmanagement"));
		assertTrue(read("windows.log").startsWith("cmd /c start /wait ./setup/sqlmanagement/SSMS-Setup-ENU.exe /install /quiet /norestart /log ssms_install.log\n"));
	}

	@Test
	public void sqlServerResultComesFromSummary() throws Exception {
		served.put("sqlserver.zip", zip("SQLEXPR_x64_ENU.exe", "exe"));
		File sqlDir = new File(System.getenv("ProgramFiles") + "\\Microsoft SQL Server");
		// The Summary.txt path mixes separators; on Linux each backslash is an ordinary character
		// in a single folder or file name.
		FileUtils.writeStringToFile(new File(sqlDir, "150/Setup Bootstrap\\Log\\Summary.txt"),
				"Overall summary:\n  Exit code (Decimal):           -2068643839\n  Exit code (Decimal):           0x80070643\n", StandardCharsets.UTF_8);
		try {
			// Only the last line counts, read as hex: 0x80070643 is 2147483648 + 460355 =
			// 2147944003, shown as an unsigned decimal.
			assertEquals("Exit code: 2147944003", Setup.setup("sqlserver"));
		} finally {
			FileUtils.deleteQuietly(sqlDir);
		}
		String log = read("windows.log");
		// The log must start with the command that extracts the installer into setup\sqlserver and
		// must end with the change to the SQLBrowser service's account.
		assertTrue(log.startsWith("cmd /c start /wait ./setup/sqlserver/SQLEXPR_x64_ENU.exe /q /x:.\\setup\\sqlserver\\SQLEXPR_x64_ENU && "));
		assertTrue(log.endsWith("\nsc.exe config \"SQLBrowser\" obj=\"NT AUTHORITY\\NETWORKSERVICE\"\n"));
	}
}
