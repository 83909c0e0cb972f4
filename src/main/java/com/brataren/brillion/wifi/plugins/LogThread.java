/*
 * Writes one log entry to a dated text file on a background thread, then keeps the log folder
 * bounded. run calls writeLog, which makes sure today's LOG-yyyy-MM-dd.txt exists and appends the
 * timestamped entry. Then it deletes the oldest files while the folder holds more than 30 files or
 * more than 10 MB. When a day's file is first created, older .txt logs are zipped and removed. The
 * path is used as a prefix by string concatenation, so it has to end with a separator.
 */
package com.brataren.brillion.wifi.plugins;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class LogThread extends Thread
{
	private final String TAG = "[PGP]FileLoggerPlugin";
	private String logText = null;
	private String path = "";
	private static final int BUFFER = 2048;

	LogThread(String log, String path)
	{
		this.path = path;
		logText = log;
	}

	public void run()
	{
		writeLog(logText);
		
	}

	private void writeLog(String logText)
	{
		createFile(); 
		saveLog(logText); 
		// Each pass lists the folder again and deletes one file. The loop ends once there are at
		// most 30 files and at most 10 MB in total.
		while(checkFileDeleteCondition()){
			deleteOldestLog(); 
		}
	}

	/**
	 * create file
	 */
	public void createFile() 
	{
		File folder = new File(path);
		if (!folder.exists())
		{
			folder.mkdir(); 
		}

		String filename = path + "LOG-" + getDateTime(true) + ".txt";  
		File logFile = new File(filename);
		if (!logFile.exists())
		{ 
			// This runs only when today's file is missing, that is on a day's first entry, so
			// earlier days are zipped once.
			compressFile();

			try
			{ 
				logFile.createNewFile();
			}
			catch (IOException e)
			{
				printError(e); 
			} 
		}
	}

	/**
	 * add log text to the log file
	 */
	public void saveLog(String logText) 
	{
		// Turns the escaped sequences \n and \/ back into a newline and a slash.
		String unescapedText = logText.replace("\\n", "\n").replace("\\/", "/");
		// Drops the first 8 and the last 2 characters, so the text must be at least 10 characters
		// long. A 20-character text keeps characters 8 to 17.
		String entryText = unescapedText.substring(8, unescapedText.length() - 2);

		String filename = path + "LOG-" + getDateTime(true) + ".txt";  
		File logFile = new File(filename); 
		if (!logFile.exists())
		{
			createFile(); 
		}

		try
		{
			BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, true));

			// Each line is "yyyy-MM-dd HH:mm:ss.SSS", two spaces, then the entry. The FileWriter
			// is opened in append mode.
			bw.append(getDateTime(false) + "  " + entryText);
			bw.newLine();
			bw.close();
		}
		catch (IOException e)
		{
			printError(e); 
		}
	}

	/**
	 * zip log files except today
	 */
	public void compressFile() 
	{
		File[] listOfFiles = getAllFiles(); 

		if(listOfFiles != null && listOfFiles.length > 0)
		{
			String todayDate = getDateTime(true);  

			for (int index=0; index < listOfFiles.length; index++) 
			{ 
				if (listOfFiles[index].isFile()) 
				{   
					String filename = listOfFiles[index].getPath();

					if (filename.endsWith(".txt") || filename.endsWith(".TXT")) 
					{
						// Skips any .txt file whose path contains today's date, so only earlier
						// logs are zipped.
						if(filename.indexOf(todayDate) < 0)
						{  
							// the log is deleted only once its zip is written
							if (zipLogFile(filename, filename.substring(0, filename.lastIndexOf('.'))+".zip"))
								listOfFiles[index].delete();
						}
					}
				}
			}   
		}
	}

	/**
	 * check delete condition 
	 */
	public boolean checkFileDeleteCondition() 
	{  
		boolean result = false;  

		File[] listOfFiles = getAllFiles();

		if (listOfFiles != null)
		{
			// More than 30 entries in the folder, zips included, is enough to trigger a deletion.
			if (listOfFiles.length > 30)
			{
				result = true;
			} 
			else
			{  
				long totalSize = 0;  

				for (File file : listOfFiles)
				{ 
					totalSize += file.length();  

					// The limit is 10 × 1024 × 1024 = 10,485,760 bytes, summed over every file in
					// the folder.
					if (totalSize > 10 * 1024 * 1024)
					{ 
						result = true;
					}
				}
			}
		} 
		return result;
	}

	/**
	 * delete oldest log
	 */
	public void deleteOldestLog()
	{ 
		File[] listOfFiles = getAllFiles();

		// File objects sort by path name. With LOG-yyyy-MM-dd names, the earliest date comes
		// first.
		Arrays.sort(listOfFiles); 

		listOfFiles[0].delete();
	}

	/**
	 * get today date/time
	 */
	private String getDateTime(boolean dateOnly)
	{
		DateFormat dateFormat;

		if (dateOnly)
			dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		else
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Date date = new Date(); 

		return dateFormat.format(date); 
	}

	/**
	 * get all files 
	 */
	private File[] getAllFiles()
	{
		File folder = new File(path);
		return folder.listFiles();
	}

	/**
	 * zip file
	 */
	private boolean zipLogFile(String filename, String zipFilename)
	{
		try
		{
			FileOutputStream dest = new FileOutputStream(zipFilename);

			// Output stream to write data to the zip
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));

			byte data[] = new byte[BUFFER];
			// Streams used to read the log file
			FileInputStream fi = new FileInputStream(filename);
			BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
			// The entry name is the text after the last '/', so the archive holds only the file
			// name.
			ZipEntry entry = new ZipEntry(filename
					.split("/")[filename.split("/").length - 1]);
			// Add entry to the output stream
			out.putNextEntry(entry);
			int count;

			// Write contents of the log files to the zip output stream in byte
			// format
			while ((count = origin.read(data, 0, BUFFER)) != -1)
			{
				out.write(data, 0, count);
			}

			origin.close();
			// Close the zip file
			out.close();
			return true;
		}
		catch (IOException e)
		{
			printError(e);
			return false;
		}
	}

	private void printError(Exception e)
	{
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
	}

}
