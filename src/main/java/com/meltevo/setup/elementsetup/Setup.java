/*
 * Installs one program named by a config key: it reads that key's section from the bundled
 * config.ini, downloads its URL with Download, then either runs a downloaded .exe or extracts a
 * .zip with UnZip and launches the installer inside with unattended options. Both helpers work on
 * their own threads, and setup polls their status every 10 ms until it leaves the running state.
 * The result is an empty string for success or a message; for sqlserver and sqlmanagement it is
 * taken from the exit code in the installer's log. The static title, arch and elementpath are set
 * by Main before setup is called and are read by setup and by both progress dialogs.
 */
package com.meltevo.setup.elementsetup;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.apache.commons.io.filefilter.SuffixFileFilter;

public class Setup{
	
	/**
	 * Defaults to 32-bit; Main may set it from the second argument, and setup may raise it to
	 * 64-bit from system.ini.
	 */
	static String arch = "32-bit";
	static String title = "";
    /**
     * Extraction target for element keys other than elementhastakabul.
     */
    static String elementpath = "";
	
	static String setup(String program) throws Exception{
		try{
			// arch becomes 64-bit when the bundled system.ini's OS Type contains 64; any failure
			// here keeps the current value.
			org.ini4j.Profile.Section systemIniOs = new org.ini4j.Ini(ClassLoader.getSystemResourceAsStream("system.ini")).get("OS");
			if(systemIniOs.get("Type").contains("64"))arch="64-bit";
		}catch (Exception e) {}
		
		org.ini4j.Profile.Section section = new org.ini4j.Ini(ClassLoader.getSystemResourceAsStream("config.ini")).get(program);
		// Only akis chooses path64 or path32 by arch; every other key, sqlserver and sqlmanagement
		// included, reads path.
		String path = ( program.equals("sqlserver") || program.equals("sqlmanagement") )?section.get("path"):( (program.equals("akis"))? ((arch.equals("64-bit"))?section.get("path64"):section.get("path32")) : section.get("path") );
		
		// Downloads land in ./setup/<key>, e.g. ./setup/akis.
		Download download = new Download(new URL(path),"./setup/" + program);		
		while(download.getStatus() == Download.DOWNLOADING)Thread.sleep(10);
		if(download.getStatus() == Download.ERROR)return "Dosya indirilirken hata oluştu. " + download.getErrormessage();

		try{
			String fileName = download.getFileName();
			
			// A downloaded .exe runs directly and its standard output is copied to the console
			// until the stream closes, after which success is returned.
			if(fileName.contains(".exe") ){
				Process p = Runtime.getRuntime().exec(".\\" + fileName);
                BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                while ((line = input.readLine()) != null) {
                    System.out.println(line);
                }
                input.close();
				return "";
			}

			if(fileName.contains(".zip") ){
				// Element keys except hastakabul extract into elementpath; all others into
				// setup/<key>, where the installer is looked up below.
				UnZip unzip = new UnZip(fileName,(program.contains("element")&&!program.contains("hastakabul"))?elementpath:"setup/" + program);
		    	while(unzip.getStatus() == UnZip.UNZIPPING)Thread.sleep(10);
		    	if(unzip.getStatus() == UnZip.ERROR)return "İndirilen dosya Zip'ten çıkarılırken hata oluştu. " + unzip.getErrormessage();
		        // Element packages only need to be extracted
		        if(program.contains("element")&&!program.contains("hastakabul")){
		            return "";
		        }
                StringBuilder setupsb = new StringBuilder();
				// start /wait makes cmd wait for the launched installer, so waitFor below returns
				// only after installation ends.
				setupsb.append("cmd /c start /wait ./setup/").append(program).append("/");
				if( program.equals("sqlserver") ){					
					setupsb.append( getSqlBatStr() );									
				}else if( program.equals("sqlmanagement") ){					
					setupsb.append(getSqlManagementBatStr());					
				}else{
						// 32-bit akis looks for an .msi and all others for an .exe; the name comes
						// back quoted so spaces survive the command line.
						String exe = findSetupFile( new File("setup/"+program), (program.equals("akis") && arch.equals("32-bit"))?".msi":".exe" );
						if(program.equals("arksigner")){
							setupsb.append(exe).append(" /SILENT");
						}else if(program.equals("windowsinstaller") || program.equals("akis")){
							setupsb.append(exe).append(" /passive");
						}else{
							setupsb.append(exe);
						}
				}
				
				Process p = Runtime.getRuntime().exec(setupsb.toString());
				try{
                    p.waitFor();
                }catch (Exception e) {}
				if(program.equals("sqlserver")){
					try{
						// After the server install, the SQLBrowser service is set to log on as the
						// network service account; failures are ignored.
						Process sqlbrowseraccount = Runtime.getRuntime().exec("sc.exe config \"SQLBrowser\" obj=\"NT AUTHORITY\\NETWORKSERVICE\"");
                        sqlbrowseraccount.waitFor();
					}catch (Exception e) {}
				}
				
				// These two read their result from the installer log instead of returning success.
				if(program.equals("sqlserver") || program.equals("sqlmanagement") )
                   	return sqlAfterLog();
		    }
		}catch (Exception err) {
			err.printStackTrace();
			return (err instanceof NullPointerException)?err.toString():err.getMessage();
		}

		return "";
	}

	
	
	private static String getSqlBatStr2014(){
		return "SETUP.EXE /IACCEPTSQLSERVERLICENSETERMS /ACTION=Install /INSTANCEID=\"SQLEXPRESS\" /INSTANCENAME=\"SQLEXPRESS\" " +
				"/SECURITYMODE=\"SQL\" /SAPWD=\"SA_PASSWORD_PLACEHOLDER\" " +
				"/TCPENABLED=1 "+
				"/NPENABLED=1 " +
				"/SQLSVCSTARTUPTYPE=\"Automatic\" /BROWSERSVCSTARTUPTYPE=\"Automatic\" " +
				"/SQLSVCACCOUNT=\"NT AUTHORITY\\SYSTEM\" " +
				"/SQLCOLLATION=\"Turkish_CI_AS\" /ASCOLLATION=\"Turkish_CI_AS\"" +
				" /QUIETSIMPLE=1 /HIDECONSOLE";
		
	}
	
	private static String getSqlBatStr(){
		// The command extracts the package quietly into this folder and, only if that step
		// succeeds because of &&, runs the extracted setup with SQL authentication, TCP and named
		// pipes enabled, automatic service startup and Turkish_CI_AS collation.
		String extractDir = ".\\setup\\sqlserver\\SQLEXPR_x64_ENU";
		// Extract the package first, then run its setup silently
		return "SQLEXPR_x64_ENU.exe " +
			   "/q /x:" + extractDir + " && " +
			   extractDir + "\\SETUP.EXE " +
			   "/IACCEPTSQLSERVERLICENSETERMS " +
			   "/ACTION=Install " +
			   "/INSTANCEID=\"SQLEXPRESS\" " +
			   "/INSTANCENAME=\"SQLEXPRESS\" " +
			   "/SECURITYMODE=SQL " +
			   "/SAPWD=\"SA_PASSWORD_PLACEHOLDER\" " +
			   "/TCPENABLED=1 " +
			   "/NPENABLED=1 " +
			   "/SQLSVCSTARTUPTYPE=\"Automatic\" " +
			   "/BROWSERSVCSTARTUPTYPE=\"Automatic\" " +
			   "/SQLSVCACCOUNT=\"NT AUTHORITY\\SYSTEM\" " +
			   "/SQLCOLLATION=\"Turkish_CI_AS\" " +
			   "/ASCOLLATION=\"Turkish_CI_AS\" " +
			   "/QUIETSIMPLE=1 " +
			   "/HIDECONSOLE";
	}
	private static String getSqlManagementBatStr2014(){
		return "SETUP.EXE /IACCEPTSQLSERVERLICENSETERMS /ACTION=INSTALL /QUIETSIMPLE /FEATURES=SSMS /HIDECONSOLE";		
	}
	
	private static String getSqlManagementBatStr() {
		// Installs quietly without restarting and logs to ssms_install.log, the name sqlAfterLog
		// searches for in the working folder.
		return "SSMS-Setup-ENU.exe " +
			   "/install " +
			   "/quiet " +
			   "/norestart " +
			   "/log ssms_install.log";
	}

	
	
	/**
	 * Lists the files in dir whose names end with suffix; returns null when dir cannot be listed.
	 */
	private static String findSetupFile(File dir, String suffix) {
		File[] files = dir.listFiles((FileFilter) new SuffixFileFilter(suffix));
		if (files != null) {
			return "\"" + files[0].getName() + "\"";
		}
		return null;
	}
	

    // Looks for the result of the SQL Server or SSMS installation in their log files
    private static String sqlAfterLog(){
        try {
					
			// Each base folder's version subfolders are checked for Setup
			// Bootstrap\Log\Summary.txt, and the first one found decides the result.
			String[] programDirs = {
				System.getenv("ProgramFiles") + "\\Microsoft SQL Server",
				System.getenv("ProgramFiles(x86)") + "\\Microsoft SQL Server",
				System.getenv("ProgramData") + "\\Microsoft\\SQLServer"
			};
	
			for (String dirPath : programDirs) {
				File baseDir = new File(dirPath);
				if (baseDir.exists()) {
					File[] versionDirs = baseDir.listFiles(File::isDirectory);
					if (versionDirs != null) {
						for (File versionDir : versionDirs) {
							File summaryFile = new File(versionDir, "Setup Bootstrap\\Log\\Summary.txt");							
							if (summaryFile.exists()) {
								String result = parseLogFile(summaryFile);								
								if(!result.isEmpty()){
									return result;
								}else{
									return ""; 									
								}
							}
						}
					}
					
				}
			}
			
			File exeDir = new File(System.getProperty("user.dir"));
			// Otherwise the newest ssms_install*.log in the working folder, by modification time,
			// decides the result.
			File[] ssmsLogs = exeDir.listFiles((d, name) -> 
				name.toLowerCase().startsWith("ssms_install") && 
				name.toLowerCase().endsWith(".log")
			);
			
			if(ssmsLogs != null && ssmsLogs.length > 0) {
				File ssmsLog = ssmsLogs[0];
				for (File f : ssmsLogs) {
					if (f.lastModified() > ssmsLog.lastModified()) {
						ssmsLog = f;
					}
				}
				
				String result = parseLogFile(ssmsLog);
				if(!result.isEmpty()){
					return result;
				}else{
					return ""; 									
				}
			}
			
			return "";
        }catch (Exception e) {
			e.printStackTrace();
		}
        return "";
    }
	
	/**
	 * Keeps the code after the colon on the last line mentioning exit code or error code, e.g.
	 * "Exit code (Decimal): 3010" gives 3010; with no such line it stays -1.
	 */
	private static String parseLogFile(File logFile) throws IOException {
		long lastCode = -1;
		try(BufferedReader reader = new BufferedReader(new FileReader(logFile))) {
			String line;
			while((line = reader.readLine()) != null) {
				String lowerLine = line.toLowerCase();				
				if(lowerLine.contains("exit code") || lowerLine.contains("error code")) {
					int index = line.indexOf(':');
					if(index != -1 && index < line.length() - 1) {
						String codeStr = line.substring(index + 1).trim();
						lastCode = parseExitCode(codeStr);
					}
				}
			}
		}
		return formatExitCodeResult(lastCode);
	}

	private static long parseExitCode(String codeStr) {
		codeStr = codeStr.trim().toLowerCase();		
		try {
			// Hex is read unsigned, e.g. 0xFFFFFFFF gives 4294967295 rather than a negative value;
			// unparsable text gives -1.
			if(codeStr.startsWith("0x")) {
				return Long.parseUnsignedLong(codeStr.substring(2), 16);
			} else {
				return Long.parseLong(codeStr);
			}
		} catch(NumberFormatException e) {
			return -1;
		}
	}

	private static String formatExitCodeResult(long code) {
		// These four values, -1 meaning no code was found or parsed, all count as success and give
		// an empty string.
		if(code == 0 || code == 3010 || code == 1602 || code == -1) {
			return "";
		}else{			
			return "Exit code: " + code;
		}
	}	


	
	
	/**
	 * Extracts a zip on its own thread, reading entry names as CP857; the constructor starts the
	 * thread, and setup polls getStatus until it leaves UNZIPPING.
	 */
	static class UnZip extends Observable implements Runnable { 
		static final String STATUSES[] = {"Çıkarılıyor","Tamamlandı","Hata"};
		
		static final int UNZIPPING = 0;
		static final int COMPLETED = 1;
		static final int ERROR = 2;
		final String zipFilePath;
		final String destDir;
		private volatile int status;
		private int unzipped;
		private int size;
		private String errormessage = "";
		public UnZip(String zipFilePath,String destDir){
			this.zipFilePath = zipFilePath;
			this.destDir = destDir;
			// -1 marks that the first pass has not run yet, so the dialog is added only once.
			size = -1;
			unzipped = 0;
			unzip();
		}
		
		private void unzip() {
			status = UNZIPPING;
			Thread thread = new Thread(this);
			thread.start();
		}
		public void run(){
			ZipInputStream zis = null;
			FileOutputStream fos = null;
			try{
				File dir = new File(destDir);   
			    if(!dir.exists()) dir.mkdirs();
				FileInputStream fis;
			    byte[] buffer = new byte[1024];	    
			    fis = new FileInputStream(zipFilePath);
			    // First pass only sums the entry sizes for the progress bar
			    if(size == -1){
			    	// The first pass only adds up the entry sizes for the dialog, then the file is
			    	// reopened for extraction.
			    	zis = new ZipInputStream(fis,Charset.forName("CP857"));
				    for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
			    		size += entry.getSize();
				        zis.closeEntry();
				    }
				    zis.closeEntry();
				    zis.close();
				    addObserver(new UnZipTrack(size));
				    stateChanged();
			    }			    
			    fis = new FileInputStream(zipFilePath);
			    zis = new ZipInputStream(fis,Charset.forName("CP857"));
			    for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
				    String fileName = ze.getName();
				   
				    // Names ending in / are folders and are only created; other entries are copied
				    // in 1024-byte chunks, each chunk notifying observers.
				    if(fileName.lastIndexOf("/")!=fileName.length()-1){
					    File newFile = entryFile(fileName);
					    System.out.println("Unzipping to "+newFile.getAbsolutePath());
					    // Parent folders are created here because a file entry can come before any
					    // entry for its folder.
					    new File(newFile.getParent()).mkdirs();					    
					    fos = new FileOutputStream(newFile);
					    int len;
					    while ((len = zis.read(buffer)) > 0) {
					    	fos.write(buffer, 0, len);
							unzipped+=len;
							stateChanged();
					    }
					    fos.close();
				    }else{
				    	entryFile(fileName).mkdirs();
				    }				   
				    zis.closeEntry();
			    }
			    zis.closeEntry();
			    status = COMPLETED;
				try{
					zis.close();
					fis.close();
				}catch (Exception e) {
					e.printStackTrace();
				}
			    stateChanged();		    
			}catch (Exception e) {
				if(fos!=null)try{fos.close();}catch (Exception ex) {}
				if(zis!=null)try{zis.close();}catch (Exception ex) {}
				error(e);
			}
		}
		/**
		 * Rejects any entry whose canonical path falls outside destDir, e.g. ../x throws; the
		 * separator added to basePath stops a sibling folder such as destDir2 from matching the
		 * prefix.
		 */
		private File entryFile(String fileName) throws IOException {
			String basePath = new File(destDir + File.separator).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) basePath += File.separator;
			File entry = new File(destDir + File.separator + fileName);
			if (!entry.getCanonicalPath().startsWith(basePath))
				throw new IOException("Zip girdisi hedef klasörün dışında: " + fileName);
			return entry;
		}
		private void stateChanged() {
			setChanged();
			notifyObservers();
		}
		private void error(Exception e){			
			e.printStackTrace();
			errormessage = e.getMessage();
			status = ERROR;
			stateChanged();
		}
		public int getStatus(){
			return status;
		}
		public int getUnzipped(){
			return unzipped;
		}
		public String getErrormessage(){
			return errormessage;
		}
		public int getSize(){
			return size;
		}
	}
	
	static class UnZipTrack implements Observer{
		final JProgressBar progressbar;
		final JDialog dlg;
		JLabel progresslabel = new JLabel("Başlatılıyor...");
		/**
		 * Same dialog as the download tracker, with the bar running from 0 to the first pass
		 * total.
		 */
		UnZipTrack(int size){
			progressbar = new JProgressBar(0, size);
			dlg = new JDialog((Frame) null,title +" paketten çıkarılıyor...");
			try{
				InputStream is = ClassLoader.getSystemResourceAsStream("zip.png");
				BufferedImage image = ImageIO.read(is);				
			    dlg.setIconImage(image);
			}catch(Exception e){
				e.printStackTrace();
			}
			dlg.add(BorderLayout.CENTER,progressbar);
			dlg.add(BorderLayout.NORTH,progresslabel);			
			dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			dlg.setSize(300, 75);
		    dlg.setLocationRelativeTo(null);
			dlg.setAlwaysOnTop(true);
			dlg.setVisible(true);			
		}
		public void update(Observable o, Object arg) {			
			UnZip unzip = ((UnZip)o);
			if(unzip.getStatus()==UnZip.ERROR)JOptionPane.showMessageDialog(dlg, "Paketten Çıkarılırken Hata!");
			else if(unzip.getStatus()==UnZip.COMPLETED)dlg.dispose();			
			else{				
				try{
					progressbar.setValue(unzip.getUnzipped());
					double prg = (double)unzip.getUnzipped()/unzip.getSize() * 100;
					// Capped so the label never shows more than %100.00 even if the written bytes
					// exceed the summed size.
					if(prg>100)prg=100;
					progresslabel.setText("%" + String.format("%.2f",prg));
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
}
