/*
 * Command-line entry point that runs one step chosen by the first argument and records the outcome
 * in an ini file in the working directory. With no argument, or sistemgereksinim, it writes
 * software and hardware details to system.ini. Otherwise it sets the shared Setup fields, calls
 * Setup.setup with a fixed config key and writes a [cevap] section with sonuc=OK or sonuc=NO plus
 * mesaj. The finally block calls System.exit(0) on every path, so callers must read the result
 * file rather than the exit code.
 */
package com.meltevo.setup.elementsetup;

import java.io.FileWriter;

public class Main{

	public static void main(String[] args) {
		final String program = (args.length==0)?"sistemgereksinim":args[0];
		String resultfile = "system.ini";
		StringBuilder result = new StringBuilder();
		try{
			if(program.equals("sistemgereksinim")){
				result.append(SistemGereksinim.getYazilimBilgileri());
				result.append(SistemGereksinim.getDonanimBilgileri());
			}else{
				
				// Any name containing Element shares Elementcevap.ini; other names get their own
				// file, e.g. Akis gives Akiscevap.ini.
				resultfile = (program.contains("Element"))?"Elementcevap.ini": program + "cevap.ini";
				result.append("[cevap]\n");
				
				// A name that matches no branch leaves this empty and is therefore reported as OK.
				String message = "";
				if(program.equals("Sql Server 2019")){
					Setup.title = "Sql Server 2019";
					// For these programs the second argument is the architecture; for the Element
					// ones it is the extraction folder instead.
					if(args.length>1){
						Setup.arch = args[1];
					}
					message = Setup.setup("sqlserver");
				}
				else if(program.equals("SQL Management")){
					Setup.title = "SQL Management";
					if(args.length>1){
						Setup.arch = args[1];
					}
					message = Setup.setup("sqlmanagement");
				}
				else if(program.equals("Windows Installer")){
					Setup.title = "Windows Installer";					
					message = Setup.setup("windowsinstaller");
				}
				else if(program.equals("Net Framework")){
					Setup.title = ".Net Framework";					
					message = Setup.setup("netframework");
				}
				else if(program.equals("Ark Signer")){
					Setup.title = "Ark Signer";					
					message = Setup.setup("arksigner");
				}else if(program.equals("Akis")){
					Setup.title = "Akis";
					if(args.length>1){
						Setup.arch = args[1];
					}
					message = Setup.setup("akis");
				}if(program.equals("Element")){
					Setup.title = "Element AHBS";
					if(args.length>1){
						Setup.elementpath = args[1];
					}	
					message = Setup.setup("element");
				}else if(program.equals("Element Data")){
					Setup.title = "Element AHBS";
					if(args.length>1){
						Setup.elementpath = args[1];
					}	
					message = Setup.setup("elementdata");
				}
				else if(program.equals("Element Hasta Kabul")){
					Setup.title = "Element Hasta Kabul";
					if(args.length>1){
						Setup.elementpath = args[1];
					}	
					message = Setup.setup("elementhastakabul");
				}
				if(message.isEmpty()){
					result.append("sonuc=OK\n");
				}else{
					// mesaj carries the text Setup returned, with no trailing newline.
					result.append("sonuc=NO\n").append("mesaj=").append(message);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			result.append("sonuc=NO\nmesaj=").append(e.getMessage());
		}
		finally{
			// Runs after success or failure, so the result file is written whenever it can be
			// opened; write errors are dropped.
			try{
				FileWriter fileWriter = new FileWriter(resultfile);
				fileWriter.append(result);
				fileWriter.close();
			}catch (Exception e) {
			}
			System.exit(0);
		}
	}
	


}
